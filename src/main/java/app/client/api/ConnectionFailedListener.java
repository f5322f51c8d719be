package app.client.api;

import com.google.android.gms.common.ConnectionResult;

/**
 * Receives the ConnectionResult describing why a connection attempt failed.
 */
public interface ConnectionFailedListener {
    public void onConnectionFailed(ConnectionResult connectionResult);
}
