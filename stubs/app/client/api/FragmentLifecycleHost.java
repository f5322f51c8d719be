/*
 * Stand-in for play-services-basement's lifecycle fragment of a fragment activity: it holds the lifecycle state
 * (0 none, 1 created, 2 started, 3 resumed, 4 stopped, 5 destroyed) and the saved state that a callback added
 * late is replayed with.
 */
package app.client.api;

import android.os.Bundle;

final class FragmentLifecycleHost {
    int lifecycleState;
    Bundle savedInstanceState;

    static int getFragmentLifecycleState(FragmentLifecycleHost host) {
        return host.lifecycleState;
    }

    static Bundle getFragmentSavedInstanceState(FragmentLifecycleHost host) {
        return host.savedInstanceState;
    }
}
