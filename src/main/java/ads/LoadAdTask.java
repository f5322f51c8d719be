package ads;

import adsapi.RequestFormat;

import adsinternal.RequestData;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

import com.google.android.gms.internal.ads.rn;

/**
 * Deferred form of the direct load in AdLoader.loadAd, run on the background executor when both
 * flags are on.
 */
public final class LoadAdTask implements Runnable {

    public final Context context;
    public final RequestFormat format;
    public final AdRequest adRequest;
    public final String adUnitId;
    public final LoadCallback callback;

    public LoadAdTask(Context context, RequestFormat format, AdRequest adRequest, String adUnitId, LoadCallback callback) {
        this.context = context;
        this.format = format;
        this.adRequest = adRequest;
        this.adUnitId = adUnitId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // The request data is read when the task runs on the executor, not when it is created. A
        // null request gives null data.
        RequestData requestData = adRequest == null ? null : adRequest.getRequestData();

        new rn(context, format, requestData, adUnitId).b(callback);
    }
}
