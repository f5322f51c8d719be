/* Stand-in for a Google Mobile Ads SDK flag table (the SDK is not served here): the flag starts off. */
package com.google.android.gms.internal.ads;

public final class Tf {
    public static final Oe j = new Oe(Boolean.FALSE);
}
