package androidx.appcompat.widget;

import android.util.Log;

/** Debug log line "caller + separator + text" under the tag; callers check DebugLog.debug first. */
public final class f1_2 {
    private f1_2() {
    }

    public static void a(String caller, char separator, String text, String tag) {
        Log.d(tag, caller + separator + text);
    }
}
