/* Stand-in for the Google Mobile Ads SDK's query-info generator (the SDK is not served here): with no ads SDK,
 * every generation reports its failure to the callback. */
package com.google.android.gms.internal.ads;

import adsapi.RequestFormat;

import adsinternal.RequestData;

import android.content.Context;

import ads.LoadCallback;

public final class rn {
    public rn(Context context, RequestFormat format, RequestData requestData, String adUnitId) {
    }

    public void b(LoadCallback callback) {
        callback.onFailure("Ads SDK not available");
    }
}
