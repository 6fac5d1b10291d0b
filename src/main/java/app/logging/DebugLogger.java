/*
 * Thin wrapper over Log.d; it joins caller, separator and text itself and makes no level check.
 */
package app.logging;

import android.util.Log;

/** Debug log line "caller + separator + text" under the tag; callers check DebugLog.debug first. */
public final class DebugLogger {
    private DebugLogger() {
    }

    public static void log(String caller, char separator, String text, String tag) {
        Log.d(tag, caller + separator + text);
    }
}
