/*
 * Stand-in for the analytics connector's event rules (Firebase Analytics is not served here): an origin and an
 * event name must not be empty; nothing else is limited or rewritten.
 */
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

public final class c_2 {
    public static boolean f(String origin) {
        return origin != null && !origin.isEmpty();
    }

    public static boolean c(String name, Bundle params) {
        return name != null && !name.isEmpty();
    }

    public static boolean d(String origin, String name, Bundle params) {
        return true;
    }

    public static void b(String origin, String name, Bundle params) {
    }
}
