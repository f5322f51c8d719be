package theme;

import androidx.appcompat.app.AppCompatDelegate;

/** Sets the app-wide night mode: 2 forces night, -1 follows the system. */
public final class NightMode {
    private NightMode() {
    }

    public static void setDefaultNightMode(int mode) {
        AppCompatDelegate.setDefaultNightMode(mode);
    }
}
