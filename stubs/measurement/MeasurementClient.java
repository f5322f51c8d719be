/*
 * Stand-in for the measurement service client (Firebase Analytics is not served here): while measurement is
 * enabled, each event goes to the log.
 */
package measurement;

import android.os.Bundle;
import android.util.Log;

public final class MeasurementClient {
    private volatile boolean enabled;

    public MeasurementClient(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMeasurementEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void logEvent(String origin, String name, Bundle params) {
        if (enabled) {
            Log.i("MeasurementClient", origin + " " + name + " " + params);
        }
    }
}
