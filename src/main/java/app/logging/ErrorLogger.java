/*
 * Thin wrapper over Log.e that joins caller, separator and message into one line before logging.
 */
package app.logging;

import android.util.Log;

/** Logs an error line "caller + separator + message" under the tag, whatever the debug flag. */
public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void log(String caller, char separator, String message, String tag) {
        Log.e(tag, caller + separator + message);
    }
}
