package app.client.api;

import java.util.Set;

import connection.ConnectionStatus;
import support.ServiceAccessor;

/**
 * Receives either the accessor with its item set on completion, or a failure status.
 */
public interface ResultListener {

    public void onCompleted(ServiceAccessor accessor, Set items);

    public void onFailure(ConnectionStatus status);
}
