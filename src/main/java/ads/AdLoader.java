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

    public static void load(final Context ctx, final RequestFormat request,
        AdRequest params, LoadCallback listener) {
        // The ad unit id is always null on this path, and loadAd forwards it unchanged.
        loadAd(ctx, request, params, null, listener);
    }

    private static void loadAd(final Context ctx, final RequestFormat request,
        AdRequest params, String adUnitId, LoadCallback listener) {
        Xe.a(ctx);
        // With both flags on, the load runs on the background executor
        if ((Boolean) Tf.j.e() && (Boolean) AdFlags.getReader().read(Xe.ma)) {
            AdExecutors.background.execute(new LoadAdTask(ctx, request, params, adUnitId, listener));
        } else {
            // Otherwise the load starts on the calling thread. A null params object becomes null
            // request data, as in LoadAdTask.
            new rn(ctx, request, params == null ? null : params.getRequestData(), adUnitId).b(listener);
        }
    }
}
