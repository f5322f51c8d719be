/*
 * Pending result tied to a GoogleApiClient whose result type is Status, so a failure is delivered
 * as the failing Status itself.
 */
package app.client.api;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public class StatusPendingResult extends BasePendingResult {
    public StatusPendingResult(com.google.android.gms.common.api.GoogleApiClient client) {
        super(client);
    }

    protected final com.google.android.gms.common.api.Result createFailedResult(Status status) {
        return status;
    }
}
