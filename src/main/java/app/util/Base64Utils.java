package app.util;

import android.util.Base64;

/** A Base64 utility class. */
public abstract class Base64Utils {

  /**
   * Encodes a byte array into a regular base64 representation.
   *
   * @param bytes - A byte array to be Base64 encoded
   * @return A Base64 encoded string representing the input byte array Or null if the byte array is
   *     null
   */
  public static String encode(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    // DEFAULT pads with '=' and adds line breaks, including one at the end of the output.
    return Base64.encodeToString(bytes, Base64.DEFAULT);
  }

  /**
   * Encodes a byte array into a URL and Filename safe base64 representation
   *
   * @param bytes - A byte array to be Base64 encoded
   * @return A Base64 encoded string representing the input byte array. Or null if the byte array
   *     is null
   */
  public static String encodeUrlSafe(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    // Uses '-' and '_', with no padding and no line breaks. For example, 20 bytes give 27
    // characters.
    return Base64.encodeToString(
        bytes, Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP);
  }
}
