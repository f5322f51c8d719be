package app.util;

/**
 * Provides useful tools for threads.
 */
public abstract class ThreadUtils {

  /**
   * Checks whether code is currently running on the main thread.
   *
   * @return true if running on the main thread.
   */
  public static boolean isMainThread() {
    // A thread without a Looper has a null myLooper(), so it returns false.
    return android.os.Looper.getMainLooper() == android.os.Looper.myLooper();
  }
}
