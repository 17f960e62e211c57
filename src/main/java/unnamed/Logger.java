/*
 * Writes errors to the Android log under the tag Logger; errorWith appends the string form of the
 * value to the message, and fail logs a fixed line about a back stack change listener.
 */
package unnamed;

import android.util.Log;

/** Reports states that should not happen. */
public final class Logger {
   private static final String TAG = "Logger";

   public static void error(String message) {
      Log.e(TAG, message);
   }

   public static void errorWith(String message, Object value) {
      Log.e(TAG, message + value);
   }

   public static void fail() {
      Log.e(TAG, "Back stack change listener was not called");
   }
}
