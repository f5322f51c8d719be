package app.client.api;

import connection.ConnectionStatus;

/**
 * Receives the ConnectionStatus describing why a connection attempt failed.
 */
public interface ConnectionFailedListener {
    public void onConnectionFailed(ConnectionStatus connectionResult);
}
