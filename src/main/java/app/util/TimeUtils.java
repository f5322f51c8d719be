package app.util;

/**
 * Utility class for manipulating time.
 */
public abstract class TimeUtils {

  /**
   * Convert input milliseconds to seconds. A value of -1 is returned unchanged.
   */
  public static int toSeconds(int millis) {
    if (millis == -1) { return -1; }
    // Truncates toward zero: 1999 gives 1, and -1500 gives -1, the same as the passthrough value.
    return millis / 1000;
  }
}
