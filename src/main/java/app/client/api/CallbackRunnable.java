package app.client.api;

import service.ServiceResponse;

/**
 * Defers ClientManager.dispatchCallback for this owner and callback until run is called.
 */
final class CallbackRunnable implements Runnable {
    final ClientManager owner;
    final ServiceResponse callback;

    CallbackRunnable(ClientManager owner, ServiceResponse callback) {
        this.owner = owner;
        this.callback = callback;
    }

    public final void run() {
        ClientManager.dispatchCallback(this.owner, this.callback);
    }
}
