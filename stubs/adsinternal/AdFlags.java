/* Stand-in for the Google Mobile Ads SDK's flag reader (the SDK is not served here): it reads a flag's value. */
package adsinternal;

import com.google.android.gms.internal.ads.Oe;

public final class AdFlags {
    private static final AdFlags READER = new AdFlags();

    public static AdFlags getReader() {
        return READER;
    }

    public Object read(Oe flag) {
        return flag.e();
    }
}
