/*
 * Runnable that, when run, hands its stored callback and owner to the static
 * ClientManager.dispatchCallback, so that call can be queued and executed later.
 */
package app.client.api;

import com.google.android.gms.signin.internal.zak;

final class CallbackRunnable implements Runnable {
    final ClientManager owner;
    final zak callback;

    CallbackRunnable(ClientManager owner, zak callback) {
        this.owner = owner;
        this.callback = callback;
    }

    public final void run() {
        ClientManager.dispatchCallback(this.owner, this.callback);
    }
}
