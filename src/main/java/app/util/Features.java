package app.util;

/**
 * Feature flag.
 */
public abstract class Features {
    /**
     * Returns whether the feature is enabled.
     *
     * @return always {@code false}.
     */
    public static boolean isEnabled() {
        // This is a constant, so every path guarded by this flag stays off.
        return false;
    }
}
