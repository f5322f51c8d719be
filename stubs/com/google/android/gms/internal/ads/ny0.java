/* Stand-in for the Google Mobile Ads SDK's factory type, a provider (the SDK is not served here). */
package com.google.android.gms.internal.ads;

public interface ny0 extends Dy0 {
}
