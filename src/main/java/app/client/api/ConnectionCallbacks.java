/*
 * Receives connection-opened events with a hint bundle and suspension events with a cause code.
 */
package app.client.api;

import android.os.Bundle;

public interface ConnectionCallbacks {
    public void onConnected(Bundle connectionHint);

    public void onConnectionSuspended(int cause);
}
