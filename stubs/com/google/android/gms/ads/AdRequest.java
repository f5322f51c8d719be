// Stand-in for Google Mobile Ads (play-services-ads), which is not served here: no ad ever loads.
package com.google.android.gms.ads;

public class AdRequest {
    private final adsinternal.RequestData requestData = new adsinternal.RequestData();

    public adsinternal.RequestData getRequestData() {
        return requestData;
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
