/* Stand-in for the analytics connector's listener wrapper of origin "clx" (Firebase Analytics is not served here). */
package com.google.firebase.analytics.connector.internal;

import analytics.AnalyticsConnector;

import measurement.MeasurementClient;

public final class d_2 {
    public d_2(MeasurementClient client, AnalyticsConnector.Listener listener) {
    }
}
