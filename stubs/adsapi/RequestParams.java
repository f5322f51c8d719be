package adsapi;

import adsinternal.RequestData;

/** Stand-in for the Google Mobile Ads SDK's ad request (the SDK is not served here): it holds its request data. */
public final class RequestParams {
    private final RequestData requestData;

    public RequestParams(RequestData requestData) {
        this.requestData = requestData;
    }

    public RequestData getRequestData() {
        return requestData;
    }
}
