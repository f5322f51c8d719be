package app.client.api;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class ResultSetter {

    /**
     * When the status is a success the source gets result; otherwise it fails with an ApiException
     * carrying the status.
     */
    public static void setResultOrApiException(Status status, Object result, TaskCompletionSource source) {
        if (status.isSuccess()) {
            source.setResult(result);
        } else {
            source.setException(new ApiException(status));
        }

    }
}
