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
    public final RequestFormat adRequest;
    public final AdRequest requestHolder;
    public final String adUnitId;
    public final LoadCallback callback;

    public LoadAdTask(Context context, RequestFormat adRequest, AdRequest requestHolder, String adUnitId, LoadCallback callback) {
        this.context = context;
        this.adRequest = adRequest;
        this.requestHolder = requestHolder;
        this.adUnitId = adUnitId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // The request data is read when the task runs on the executor, not when it is created. A
        // null holder gives null data.
        RequestData requestInfo = requestHolder == null ? null : requestHolder.getRequestData();
        LoadCallback callback = this.callback;
        String adUnitId = this.adUnitId;

        new rn(context, adRequest, requestInfo, adUnitId).b(callback);
    }
}
