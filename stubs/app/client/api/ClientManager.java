/*
 * Stand-in for play-services-base's sign-in connection helper (sign-in is not rebuilt): it hands a sign-in
 * response on to its listener, the account accessor and scopes on success, the failure otherwise.
 */
package app.client.api;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.signin.internal.zak;

import java.util.Set;

final class ClientManager {
    private final ResultListener handler;
    private final Set scopes;

    ClientManager(ResultListener handler, Set scopes) {
        this.handler = handler;
        this.scopes = scopes;
    }

    static ResultListener getHandler(ClientManager owner) {
        return owner.handler;
    }

    static void dispatchCallback(ClientManager owner, zak response) {
        ConnectionResult result = response.zaa();
        if (result.isSuccess() && response.zab() != null) {
            owner.handler.onCompleted(response.zab().zab(), owner.scopes);
        } else {
            owner.handler.onFailure(result);
        }
    }
}
