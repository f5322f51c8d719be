/* Stand-in for the analytics connector's listener wrapper of origin "fiam" (Firebase Analytics is not served here). */
package com.google.firebase.analytics.connector.internal;

import analytics.AnalyticsConnector;

import measurement.MeasurementClient;

public final class b_2 {
    public b_2(MeasurementClient client, AnalyticsConnector.Listener listener) {
    }
}
