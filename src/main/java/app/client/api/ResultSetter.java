package app.client.api;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

import tasks.ResultSource;

public abstract class ResultSetter {

    /**
     * When status.n0() is true the source gets result; otherwise it fails with an ApiException
     * carrying the status.
     */
    public static void setResultOrApiException(Status status, Object result, ResultSource source) {
        if (status.n0()) {
            source.setResult(result);
        } else {
            source.setException(new ApiException(status));
        }

    }
}
