package app.client.api;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.zabq;

/**
 * Keyed call that reports, for a given connection, availability and its Feature entries.
 */
public abstract class FeatureCheckCall extends com.google.android.gms.common.api.internal.zai {
    public FeatureCheckCall(int key) {
        super(key);
    }

    public abstract boolean isAvailable(zabq connection);

    public abstract Feature[] getAvailableFeatures(zabq connection);
}
