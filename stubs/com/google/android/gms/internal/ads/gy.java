/* Stand-in for an internal type of the Google Mobile Ads SDK, which no registry here serves: it only takes its parts. */
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class gy {
    public gy(Context context, gb value) {
    }
}
