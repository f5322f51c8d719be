/*
 * Catches a LifecycleCallback added to an activity-based host up with the host's lifecycle so far,
 * calling onCreate, onStart, onResume, onStop and onDestroy for each stage the host has reached.
 * The stage is fetched from the host anew before each step.
 */
package app.client.api;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class LifecycleDispatchTask implements Runnable {
    final LifecycleHost host;
    final LifecycleCallback callback;
    final String tag;

    LifecycleDispatchTask(LifecycleHost host, LifecycleCallback callback, String tag) {
        this.host = host;
        this.callback = callback;
        this.tag = tag;
    }

    public final void run() {
        // Any state above 0 replays onCreate, passing this callback's own bundle looked up by tag, or
        // null when the host has no saved state.
        if (LifecycleHost.getLifecycleState(this.host) > 0) {
            Bundle savedState;
            if (LifecycleHost.getSavedInstanceState(this.host) != null) {
                // Bundle.getBundle returns null when no entry exists under tag, so onCreate may
                // still receive null even though the host has saved state.
                savedState = LifecycleHost.getSavedInstanceState(this.host).getBundle(this.tag);
            } else {
                savedState = null;
            }

            this.callback.onCreate(savedState);
        }

        if (LifecycleHost.getLifecycleState(this.host) >= 2) {
            this.callback.onStart();
        }

        if (LifecycleHost.getLifecycleState(this.host) >= 3) {
            this.callback.onResume();
        }

        // Stage 4 leads from onResume directly to onStop; onPause is never replayed.
        if (LifecycleHost.getLifecycleState(this.host) >= 4) {
            this.callback.onStop();
        }

        if (LifecycleHost.getLifecycleState(this.host) >= 5) {
            this.callback.onDestroy();
        }

    }
}
