/*
 * Connectionless client that wraps a GoogleApi and adds getLooper, which returns the wrapped
 * GoogleApi's looper; every connection method still throws as inherited.
 */
package app.client.api;

import android.os.Looper;

public final class ConnectionlessLooperClient extends ConnectionlessClientCall {
    private final com.google.android.gms.common.api.GoogleApi client;

    public ConnectionlessLooperClient(com.google.android.gms.common.api.GoogleApi api) {
        super("Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.");
        this.client = api;
    }

    public final Looper getLooper() {
        return this.client.getLooper();
    }
}
