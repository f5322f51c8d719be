/*
 * Stands in for a GoogleApiClient that never connects. Every method about connecting,
 * disconnecting, registering connection listeners, dumping state or querying connection status is
 * declared final and throws UnsupportedOperationException, so subclasses cannot bring any of them
 * back. What stays open to subclasses is the rest of the GoogleApiClient contract, such as
 * getLooper, which ConnectionlessLooperClient supplies.
 */
package app.client.api;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

/**
 * Base for clients without a connection: every connection method throws with the stored message.
 */
public abstract class ConnectionlessClientCall extends GoogleApiClient {
    /**
     * Message attached to each UnsupportedOperationException thrown by the methods below.
     */
    private final String message;

    public ConnectionlessClientCall(String message) {
        this.message = "Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.";
    }

    /**
     * Both connect variants throw, including the timed overload, so no ConnectionResult is ever
     * produced and callers must not use blocking connects on this client.
     */
    public final ConnectionResult blockingConnect() { throw new UnsupportedOperationException(message); }
    public final ConnectionResult blockingConnect(long timeout, TimeUnit unit) { throw new UnsupportedOperationException(message); }
    public final ConnectionResult getConnectionResult(Api<?> api) { throw new UnsupportedOperationException(message); }
    public final PendingResult<Status> clearDefaultAccountAndReconnect() { throw new UnsupportedOperationException(message); }
    public final void connect() { throw new UnsupportedOperationException(message); }
    public final void disconnect() { throw new UnsupportedOperationException(message); }
    /**
     * Even dump throws, so including this client in a diagnostic dump fails rather than printing
     * nothing.
     */
    public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { throw new UnsupportedOperationException(message); }
    public final void reconnect() { throw new UnsupportedOperationException(message); }
    /**
     * Registering or unregistering callbacks and failure listeners throws as well, so no
     * connection event can be observed through this client.
     */
    public final void registerConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callbacks) { throw new UnsupportedOperationException(message); }
    public final void registerConnectionFailedListener(OnConnectionFailedListener listener) { throw new UnsupportedOperationException(message); }
    public final void stopAutoManage(FragmentActivity activity) { throw new UnsupportedOperationException(message); }
    public final void unregisterConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callbacks) { throw new UnsupportedOperationException(message); }
    public final void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { throw new UnsupportedOperationException(message); }
    /**
     * The status queries throw instead of returning false, so code that merely checks isConnected
     * or isConnecting on this client fails too.
     */
    public final boolean hasConnectedApi(Api<?> api) { throw new UnsupportedOperationException(message); }
    public final boolean isConnected() { throw new UnsupportedOperationException(message); }
    public final boolean isConnecting() { throw new UnsupportedOperationException(message); }
    public final boolean isConnectionCallbacksRegistered(GoogleApiClient.ConnectionCallbacks callbacks) { throw new UnsupportedOperationException(message); }
    public final boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { throw new UnsupportedOperationException(message); }
}
