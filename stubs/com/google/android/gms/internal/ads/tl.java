/* Stand-in for an internal type of the Google Mobile Ads SDK, which no registry here serves: type only. */
package com.google.android.gms.internal.ads;

public interface tl {
}
