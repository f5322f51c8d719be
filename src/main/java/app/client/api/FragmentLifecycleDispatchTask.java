/*
 * Brings a LifecycleCallback that joins a fragment-based host late up to the host's current stage,
 * calling in order each callback method for the stages already passed. The stage and saved state
 * come from the host's static accessors, and the stage is re-read before every step.
 */
package app.client.api;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class FragmentLifecycleDispatchTask implements Runnable {
    final FragmentLifecycleHost host;
    final LifecycleCallback callback;
    final String tag;

    FragmentLifecycleDispatchTask(FragmentLifecycleHost host, LifecycleCallback callback, String tag) {
        this.host = host;
        this.callback = callback;
        this.tag = tag;
    }

    public final void run() {
        // Any state above 0 replays onCreate with the bundle stored under tag, or null when there is no
        // saved state.
        if (FragmentLifecycleHost.getFragmentLifecycleState(this.host) > 0) {
            Bundle savedState;
            if (FragmentLifecycleHost.getFragmentSavedInstanceState(this.host) != null) {
                savedState = FragmentLifecycleHost.getFragmentSavedInstanceState(this.host).getBundle(this.tag);
            } else {
                savedState = null;
            }

            this.callback.onCreate(savedState);
        }

        // Stages are cumulative: a stage of 3 calls onCreate, onStart and onResume in that order,
        // and 5 calls all five. No onPause is replayed, so stage 4 goes from onResume straight to
        // onStop.
        if (FragmentLifecycleHost.getFragmentLifecycleState(this.host) >= 2) {
            this.callback.onStart();
        }

        if (FragmentLifecycleHost.getFragmentLifecycleState(this.host) >= 3) {
            this.callback.onResume();
        }

        if (FragmentLifecycleHost.getFragmentLifecycleState(this.host) >= 4) {
            this.callback.onStop();
        }

        if (FragmentLifecycleHost.getFragmentLifecycleState(this.host) >= 5) {
            this.callback.onDestroy();
        }

    }
}
