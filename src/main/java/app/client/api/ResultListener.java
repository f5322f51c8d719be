package app.client.api;

import java.util.Set;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.IAccountAccessor;

/**
 * Receives either the accessor with its scope set on completion, or a failure status.
 */
public interface ResultListener {

    public void onCompleted(IAccountAccessor accessor, Set scopes);

    public void onFailure(ConnectionResult status);
}
