package ads;

import adsapi.RequestFormat;

import adsinternal.AdConfig;
import adsinternal.AdFlags;

import adsutil.AdExecutors;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

import com.google.android.gms.internal.ads.Tf;
import com.google.android.gms.internal.ads.Xe;
import com.google.android.gms.internal.ads.rn;

public class AdLoader {
    private final AdConfig adConfig;

    public AdLoader(AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    public String getResponseInfo() {
        return adConfig.getResponseInfo();
    }

    public static void load(final Context context, final RequestFormat format,
        AdRequest adRequest, LoadCallback callback) {
        // The ad unit id is always null on this path, and loadAd forwards it unchanged.
        loadAd(context, format, adRequest, null, callback);
    }

    private static void loadAd(final Context context, final RequestFormat format,
        AdRequest adRequest, String adUnitId, LoadCallback callback) {
        Xe.a(context);
        // With both flags on, the load runs on the background executor
        if ((Boolean) Tf.j.e() && (Boolean) AdFlags.getReader().read(Xe.ma)) {
            AdExecutors.background.execute(new LoadAdTask(context, format, adRequest, adUnitId, callback));
        } else {
            // Otherwise the load starts on the calling thread. A null adRequest object becomes null
            // request data, as in LoadAdTask.
            new rn(context, format, adRequest == null ? null : adRequest.getRequestData(), adUnitId).b(callback);
        }
    }
}
