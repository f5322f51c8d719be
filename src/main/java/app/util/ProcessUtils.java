package app.util;

import android.app.Application;
import android.os.Build;
import android.os.StrictMode;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.IOUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Util to get the information about the running process.
 */
public abstract class ProcessUtils {

  /**
   * A value of 0 means the pid has not been read yet. Once read, it is cached for later calls.
   */
  private static int pid = 0;
  private static String processName = null;

  /**
   * Return the current process name. If failed to retrieve, return null.
   */
  public static String getProcessName() {
    // Only a successful lookup is cached, so a null result is tried again on the next call.
    if (processName == null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        processName = Application.getProcessName();
      } else {
        if (pid == 0) {
          pid = android.os.Process.myPid();
        }
        if (pid <= 0) {
          return null;
        }

        BufferedReader reader = null;
        try {
          // Allow the disk read of "/proc/pid/cmdline" on this thread.
          StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
          try {
            reader =
                new BufferedReader(
                    new FileReader("/proc/" + pid + "/cmdline"));
          } finally {
            // Restored in finally, so an exception while opening cannot leave disk reads allowed
            // on this thread.
            StrictMode.setThreadPolicy(policy);
          }
          String cmdline = reader.readLine();
          Preconditions.checkNotNull(cmdline);
          // trim strips leading and trailing characters up to space, including NUL padding from
          // cmdline.
          processName = cmdline.trim();
        } catch (IOException ioException) {
          // No op.
        } finally {
          IOUtils.closeQuietly(reader);
        }
      }
    }

    return processName;
  }
}
