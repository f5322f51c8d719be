/* Stand-in for an internal type of the Google Mobile Ads SDK, which no registry here serves: it only takes its parts. */
package com.google.android.gms.internal.ads;

public final class n00 {
    public n00(m60 value) {
    }
}
