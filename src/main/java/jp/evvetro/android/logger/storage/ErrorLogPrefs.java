/*
 * Stores two boolean flags, "error_log" and "vl_log_reset", in the "tccm.cfg" preferences file
 * through PrefsStore.
 */
package jp.evvetro.android.logger.storage;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorLogPrefs extends PrefsStore {
    @SuppressWarnings("unused")
    public static final Companion Companion = new Companion((byte) 0);

    public ErrorLogPrefs(Context context) {
        super(context, "tccm.cfg");

        Intrinsics.checkNotNullParameter(context, "context");
    }

    /**
     * The write is asynchronous and silently skipped if the file is unavailable.
     */
    public final void setErrorLog(boolean b) {
        super.putBooleanPref("error_log", b);
    }

    /**
     * Defaults to true both when the key was never written and when the file is unavailable, so it
     * reads true until resetVlLog has stored false.
     */
    public final boolean isVlLogReset() {
        if (!super.isPrefsAvailable()) {
            return true;
        }

        final SharedPreferences sharedPreferences = this.prefs;
        if (sharedPreferences == null) {
            Intrinsics.throwNpe();
        }
        return sharedPreferences.getBoolean("vl_log_reset", true);
    }

    public final void resetVlLog() {
        super.putBooleanPref("vl_log_reset", false);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }
}
