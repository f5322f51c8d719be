package app.client.api;

import com.google.android.gms.common.ConnectionResult;

final class CancelRunnable implements Runnable {
    final ClientManager owner;

    CancelRunnable(ClientManager owner) {
        this.owner = owner;
    }

    /**
     * Reports a failure with ConnectionResult code SIGN_IN_REQUIRED to the owner's handler.
     */
    public final void run() {
        ClientManager.getHandler(this.owner).onFailure(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
    }
}
