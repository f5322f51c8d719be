/*
 * Checks AnalyticsConnectorImpl under Robolectric on a FirebaseApp initialised in the test. Events
 * are counted by the log lines under the MeasurementClient tag. The checks are that getInstance
 * returns one shared connector, that an event is logged only with a non-empty name while data
 * collection is enabled, and that listener registration accepts only the fiam and clx origins,
 * once each.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.events.Subscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsConnectorImplTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** One shared connector: events are logged while data collection is on, listeners only for fiam and clx, once. */
    @Test
    public void connectorLogsEventsAndRegistersListenersForAllowedOriginsOnce() {
        FirebaseApp firebase = FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("project").build());
        AnalyticsConnector connector = AnalyticsConnectorImpl.getInstance(firebase, app, firebase.get(Subscriber.class));
        // A second getInstance call must return the very same connector object.
        assertSame(connector, AnalyticsConnectorImpl.getInstance(firebase, app, firebase.get(Subscriber.class)));

        connector.logEvent("fiam", "first_open", null);
        connector.logEvent("fiam", "", null);
        // One line for two calls: the event with an empty name added no log line.
        assertEquals(1, ShadowLog.getLogsForTag("MeasurementClient").size());
        firebase.setDataCollectionDefaultEnabled(false);
        connector.logEvent("fiam", "second_open", null);
        // After data collection is disabled, the count stays at one.
        assertEquals(1, ShadowLog.getLogsForTag("MeasurementClient").size());

        AnalyticsConnector.Listener listener = new AnalyticsConnector.Listener() { };
        assertNotNull(connector.registerListener("fiam", listener));
        // A second registration for the same origin returns null.
        assertNull(connector.registerListener("fiam", listener));
        assertNotNull(connector.registerListener("clx", listener));
        // Any other origin, including the empty one below, is refused with null.
        assertNull(connector.registerListener("other", listener));
        assertNull(connector.registerListener("", listener));
    }
}
