package analytics;

import android.content.Context;
import android.os.Bundle;

import checks.Checks;

import com.google.android.gms.internal.measurement.a1_2;
import com.google.firebase.analytics.connector.internal.c_2;
import com.google.firebase.f_2;

import events.EventSubscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import measurement.MeasurementClient;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    private final MeasurementClient appMeasurement;
    /**
     * Volatile so that the unsynchronized first check sees only a fully constructed connector.
     */
    private static volatile AnalyticsConnector instance;
    final Map<String, Object> listeners;

    /**
     * Creates one shared connector with double-checked locking. Later calls return that connector,
     * and their arguments matter only for the null checks.
     */
    public static AnalyticsConnector getInstance(f_2 firebaseApp, final Context applicationContext,
                                  final EventSubscriber subscriber) {
        Checks.checkNotNull(firebaseApp);
        Checks.checkNotNull(applicationContext);
        Checks.checkNotNull(subscriber);
        // The context must also return a non-null application context.
        Checks.checkNotNull(applicationContext.getApplicationContext());

        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    // The subscriber is registered and the data collection flag goes into the
                    // bundle only when firebaseApp.u() is true. Otherwise the bundle stays empty.
                    if (firebaseApp.u()) {
                        subscriber.subscribe(com.google.firebase.b_2.class, Runnable::run,
                                event -> {
                                    throw null;
                                });
                        bundle.putBoolean("dataCollectionDefaultEnabled",
                                firebaseApp.t());
                    }
                    instance = new AnalyticsConnectorImpl(a1_2.g(
                            applicationContext, null, null, null, bundle).w());
                }
            }
        }
        return instance;
    }

    private AnalyticsConnectorImpl(MeasurementClient appMeasurement) {
        Checks.checkNotNull(appMeasurement);
        this.appMeasurement = appMeasurement;
        this.listeners = new ConcurrentHashMap<>();
    }

    @Override
    public ListenerHandle registerListener(
            String origin, Listener listener) {
        Checks.checkNotNull(listener);
        // Returns null and registers nothing when c_2.f rejects the origin or a listener already
        // exists for it.
        if (!c_2.f(origin)) {
            return null;
        }
        if (hasListener(origin)) {
            return null;
        }
        MeasurementClient appMeasurement = this.appMeasurement;
        Object listenerWrapper = null;
        if ("fiam".equals(origin)) {
            listenerWrapper =
                    new com.google.firebase.analytics.connector.internal.b_2(appMeasurement, listener);
        } else if ("clx".equals(origin)) {
            listenerWrapper =
                    new com.google.firebase.analytics.connector.internal.d_2(appMeasurement, listener);
        }
        // Only the origins "fiam" and "clx" get a wrapper. Any other origin returns null without
        // being stored.
        if (listenerWrapper != null) {
            listeners.put(origin, listenerWrapper);
            return new ListenerHandle() {
            };
        }
        return null;
    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {
        // A null bundle is replaced by an empty one, so the checks and the logger never receive
        // null.
        if (params == null) {
            params = new Bundle();
        }
        // The event is logged only when all three checks pass. Otherwise it is dropped without any
        // signal to the caller.
        if (c_2.f(origin)
                && c_2.c(name, params)
                && c_2.d(origin, name, params)) {
            c_2.b(origin, name, params);
            appMeasurement.logEvent(origin, name, params);
        }
    }

    private boolean hasListener(String origin) {
        // An empty origin never counts as registered.
        return !origin.isEmpty() && listeners.containsKey(origin) && listeners.get(origin) != null;
    }
}
