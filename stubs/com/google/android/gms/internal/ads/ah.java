package com.google.android.gms.internal.ads;

/* Stand-in for an internal type of the Google Mobile Ads SDK, which no registry here serves: type only. */
public interface ah {
}
