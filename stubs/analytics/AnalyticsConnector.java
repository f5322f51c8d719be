/*
 * Stand-in for Firebase's analytics connector interface (Firebase Analytics is not served here), with the two
 * calls that AnalyticsConnectorImpl offers.
 */
package analytics;

import android.os.Bundle;

public interface AnalyticsConnector {
    ListenerHandle registerListener(String origin, Listener listener);

    void logEvent(String origin, String name, Bundle params);

    interface Listener {
    }

    interface ListenerHandle {
    }
}
