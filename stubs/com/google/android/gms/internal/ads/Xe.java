/* Stand-in for the Google Mobile Ads SDK's flag table (the SDK is not served here): flags start off and keep the
 * values set in this process. */
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class Xe {
    public static final Oe ma = new Oe(Boolean.FALSE);
    public static final Oe xb = new Oe(0);

    public static void a(Context context) {
        // No flag source to load: the flags keep their values.
    }
}
