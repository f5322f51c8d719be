/*
 * Stand-in for the measurement SDK's entry point (Firebase Analytics is not served here): it makes a client that
 * measures unless the bundle turns data collection off.
 */
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

import measurement.MeasurementClient;

public final class a1_2 {
    private final MeasurementClient client;

    private a1_2(MeasurementClient client) {
        this.client = client;
    }

    public static a1_2 g(Context context, String origin, String appId, String instance, Bundle bundle) {
        return new a1_2(new MeasurementClient(bundle.getBoolean("dataCollectionDefaultEnabled", true)));
    }

    public MeasurementClient w() {
        return client;
    }
}
