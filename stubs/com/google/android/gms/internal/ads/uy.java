/* Stand-in for an internal type of the Google Mobile Ads SDK, which no registry here serves: it only takes its parts. */
package com.google.android.gms.internal.ads;

import com.google.android.gms.common.util.Clock;

import java.util.concurrent.Executor;

public final class uy {
    public uy(Executor executor, gy source, Clock clock) {
    }
}
