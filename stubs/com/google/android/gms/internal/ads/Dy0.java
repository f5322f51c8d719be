/* Stand-in for the Google Mobile Ads SDK's provider type (the SDK is not served here). */
package com.google.android.gms.internal.ads;

public interface Dy0 {
    Object a();
}
