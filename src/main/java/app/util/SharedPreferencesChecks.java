package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Utils for {@link android.content.SharedPreferences}.
 */
public abstract class SharedPreferencesChecks {

  /**
   * Always throws an {@link IllegalStateException}: world-readable shared preferences are not
   * supported here.
   *
   * @param context caller context
   * @param key caller key for shared preferences
   */
  public static void checkWorldReadable(
      Context context, SharedPreferences.Editor editor, String key) {
    // No argument is read. Code after a call to this method is never reached.
    throw new IllegalStateException("world-readable shared preferences should only be used by apk");
  }
}
