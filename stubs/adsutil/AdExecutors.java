/* Stand-in for the Google Mobile Ads SDK's executors (the SDK is not served here): a background pool. */
package adsutil;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class AdExecutors {
    public static final Executor background = Executors.newCachedThreadPool();
}
