/* Stand-in for an internal type of the Google Mobile Ads SDK, which no registry here serves: it only takes its parts. */
package com.google.android.gms.internal.ads;

import java.util.concurrent.ScheduledExecutorService;

public final class m20 {
    public m20(w00 value, long delay, ScheduledExecutorService service) {
    }
}
