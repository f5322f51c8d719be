package app.client.api;

import android.os.Looper;

public final class ConnectionlessLooperClient extends ConnectionlessClientCall {
    private final com.google.android.gms.common.api.c_2 client;

    public ConnectionlessLooperClient(com.google.android.gms.common.api.c_2 api) {
        super("Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.");
        this.client = api;
    }

    /**
     * The looper comes from the wrapped client, not from this wrapper, so both share the same
     * looper.
     */
    public final Looper a() {
        return this.client.k();
    }
}
