package playservices;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

/** Asks Google Play services whether they can be used on this device: 0 means they can. */
public final class PlayServicesChecker {
    private static final PlayServicesChecker INSTANCE = new PlayServicesChecker();

    public static PlayServicesChecker getInstance() {
        return INSTANCE;
    }

    public int checkAvailability(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    public boolean isUserResolvableError(int resultCode) {
        return GoogleApiAvailability.getInstance().isUserResolvableError(resultCode);
    }
}
