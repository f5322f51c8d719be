/*
 * Keeps one process-wide connector that passes checked analytics events to a measurement client
 * and holds at most one listener wrapper per origin. getInstance must run first: it builds the
 * instance once under double-checked locking, and for the default app it also subscribes to
 * data-collection changes and switches measurement on the shared client. registerListener and
 * logEvent then use that client, with listeners kept in a concurrent map.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.a1_2;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.internal.c_2;
import com.google.firebase.events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import measurement.MeasurementClient;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    private final MeasurementClient appMeasurement;
    /**
     * Volatile so that, with double-checked locking, a thread that reads a non-null reference
     * outside the lock also sees a fully built object.
     */
    private static volatile AnalyticsConnector instance;
    /**
     * Keyed by origin, holding the wrapper built for that origin.
     */
    final Map<String, Object> listeners;

    public static AnalyticsConnector getInstance(FirebaseApp firebaseApp, final Context applicationContext,
                                  final Subscriber subscriber) {
        // All four arguments are checked even when the instance already exists, though after the
        // first call the app and subscriber are otherwise ignored.
        Preconditions.checkNotNull(firebaseApp);
        Preconditions.checkNotNull(applicationContext);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(applicationContext.getApplicationContext());

        // The outer check skips the lock once built; the inner one stops a second thread that
        // waited on the lock from building again.
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    // The subscriber is registered and the data collection flag goes into the
                    // bundle only for the default app. Otherwise the bundle stays empty.
                    if (firebaseApp.isDefaultApp()) {
                        // Runnable::run runs the handler on the thread that publishes the event;
                        // the handler reads instance when the event arrives, not when it
                        // subscribes.
                        subscriber.subscribe(DataCollectionDefaultChange.class, Runnable::run,
                                event -> ((AnalyticsConnectorImpl) instance).appMeasurement
                                        .setMeasurementEnabled(event.getPayload().enabled));
                        bundle.putBoolean("dataCollectionDefaultEnabled",
                                firebaseApp.isDataCollectionDefaultEnabled());
                    }
                    // The bundle, empty or holding the flag, goes to a1_2.g, and the client from
                    // w() is checked non-null by the constructor.
                    instance = new AnalyticsConnectorImpl(a1_2.g(
                            applicationContext, null, null, null, bundle).w());
                }
            }
        }
        return instance;
    }

    private AnalyticsConnectorImpl(MeasurementClient appMeasurement) {
        Preconditions.checkNotNull(appMeasurement);
        this.appMeasurement = appMeasurement;
        this.listeners = new ConcurrentHashMap<>();
    }

    @Override
    public ListenerHandle registerListener(
            String origin, Listener listener) {
        Preconditions.checkNotNull(listener);
        // An origin for which c_2.f returns false gets null and nothing is stored.
        if (!c_2.f(origin)) {
            return null;
        }
        // Only one wrapper per origin: a second registration returns null and the first wrapper
        // stays.
        if (hasListener(origin)) {
            return null;
        }
        Object listenerWrapper = null;
        // Only "fiam" and "clx" get wrappers; any other origin that passed the check still returns
        // null.
        if ("fiam".equals(origin)) {
            listenerWrapper =
                    new com.google.firebase.analytics.connector.internal.b_2(appMeasurement, listener);
        } else if ("clx".equals(origin)) {
            listenerWrapper =
                    new com.google.firebase.analytics.connector.internal.d_2(appMeasurement, listener);
        }
        if (listenerWrapper != null) {
            listeners.put(origin, listenerWrapper);
            // The handle has no members; a non-null return only signals that the listener was
            // stored.
            return new ListenerHandle() {
            };
        }
        return null;
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
        // A null bundle becomes an empty one, so the checks and the client never receive null
        // params.
        if (params == null) {
            params = new Bundle();
        }
        // The event is dropped silently unless all three c_2 checks return true; c_2.b then runs
        // on the same arguments before the client logs.
        if (c_2.f(origin)
                && c_2.c(name, params)
                && c_2.d(origin, name, params)) {
            c_2.b(origin, name, params);
            appMeasurement.logEvent(origin, name, params);
        }
    }

    /**
     * True only for a non-empty origin whose map entry exists and is non-null.
     */
    private boolean hasListener(String origin) {
        return !origin.isEmpty() && listeners.containsKey(origin) && listeners.get(origin) != null;
    }
}
