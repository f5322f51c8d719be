package app.client.api;

import com.google.android.gms.common.api.internal.n_2;

import connection.ApiFeature;

/**
 * Keyed call that reports, for a given connection, availability and its ApiFeature entries.
 */
public abstract class FeatureCheckCall extends com.google.android.gms.common.api.internal.y_2 {
    public FeatureCheckCall(int key) {
        super(key);
    }

    public abstract boolean isAvailable(n_2 connection);

    public abstract ApiFeature[] getAvailableFeatures(n_2 connection);
}
