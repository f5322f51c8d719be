package permissions;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

/**
 * Caches one answer per application context. A call with a different application context
 * recomputes and replaces the answer, and synchronized keeps the two static fields consistent.
 */
public abstract class InstantApps {
    private static Context cachedContext;
    private static Boolean cachedInstantApp;

    /**
     * Indicates whether this application is running as an instant application.
     *
     * @param context the context to perform the check with
     *
     * @return {@code true} if this application is running as an instant application, {@code false}
     * otherwise
     */
    public static synchronized boolean isInstantApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        if ((cachedContext != null) && (cachedInstantApp != null) && (cachedContext == applicationContext)) {
            return cachedInstantApp;
        }

        cachedInstantApp = null;
        if (PlatformVersion.isAtLeastO()) {
            cachedInstantApp = applicationContext.getPackageManager()
                                      .isInstantApp();
        } else {
            try {
                // Before Oreo there is no platform query, so the presence of the instant apps
                // runtime class on this context's class loader stands in for it.
                context.getClassLoader()
                       .loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedInstantApp = Boolean.TRUE;
            } catch (ClassNotFoundException e) {
                cachedInstantApp = Boolean.FALSE;
            }
        }
        cachedContext = applicationContext;
        return cachedInstantApp;
    }
}
