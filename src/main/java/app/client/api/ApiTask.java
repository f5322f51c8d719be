/*
 * Holds an API operation with an integer feature id and the GoogleApi client it belongs to; all
 * three fields are public and final.
 */
package app.client.api;

public final class ApiTask {
    public final com.google.android.gms.common.api.internal.zai operation;
    public final int featureId;
    public final com.google.android.gms.common.api.GoogleApi client;

    public ApiTask(com.google.android.gms.common.api.internal.zai operation, int featureId,
            com.google.android.gms.common.api.GoogleApi client) {
        this.operation = operation;
        this.featureId = featureId;
        this.client = client;
    }
}
