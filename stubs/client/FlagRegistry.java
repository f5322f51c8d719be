/* Stand-in for the Google Mobile Ads SDK's flag registry (the SDK is not served here): it reads a flag's value. */
package client;

import com.google.android.gms.internal.ads.Oe;

public final class FlagRegistry {
    private static final FlagRegistry INSTANCE = new FlagRegistry();

    public static FlagRegistry instance() {
        return INSTANCE;
    }

    public Object a(Oe flag) {
        return flag.e();
    }
}
