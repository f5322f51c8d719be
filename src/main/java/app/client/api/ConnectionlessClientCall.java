package app.client.api;

/**
 * Base for clients without a connection. The stored message is fixed text for unsupported methods.
 */
public abstract class ConnectionlessClientCall extends com.google.android.gms.common.api.d_2 {
    private final String message;

    public ConnectionlessClientCall(String message) {
        this.message = "Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.";
    }
}
