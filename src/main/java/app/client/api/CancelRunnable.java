package app.client.api;

import connection.ConnectionStatus;

final class CancelRunnable implements Runnable {
    final ClientManager owner;

    CancelRunnable(ClientManager owner) {
        this.owner = owner;
    }

    /**
     * Reports a failure with ConnectionStatus code 4 to the owner's handler.
     */
    public final void run() {
        ClientManager.getHandler(this.owner).onFailure(new ConnectionStatus(4));
    }
}
