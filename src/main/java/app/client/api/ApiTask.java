package app.client.api;

/**
 * Holder with final fields that pairs an operation with its featureId and a client.
 */
public final class ApiTask {
    public final com.google.android.gms.common.api.internal.y_2 operation;
    public final int featureId;
    public final com.google.android.gms.common.api.c_2 client;

    public ApiTask(com.google.android.gms.common.api.internal.y_2 operation, int featureId,
            com.google.android.gms.common.api.c_2 client) {
        this.operation = operation;
        this.featureId = featureId;
        this.client = client;
    }
}
