package jp.evvetro.android.logger.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import v.d_2;

/**
 * Wraps one SharedPreferences file. prefs stays null when prefName is empty; then getters return
 * null and setters do nothing.
 */
abstract public class PrefsStore {
    public SharedPreferences prefs;

    public PrefsStore(final Context context, final String prefName) {
        d_2.g(context, "context");
        d_2.g(prefName, "prefName");
        if (TextUtils.isEmpty(prefName)) {
            return;
        }
        // Mode 0 is Context.MODE_PRIVATE.
        PrefsStore.this.prefs = context.getSharedPreferences(prefName, 0);
    }

    public final boolean isPrefsAvailable() {
        return PrefsStore.this.prefs != null;
    }

    public final String getStringPref(final String prefKey) {
        d_2.g(prefKey, "prefKey");
        if (!PrefsStore.this.isPrefsAvailable()) {
            return null;
        }

        final SharedPreferences sharedPreferences = PrefsStore.this.prefs;
        if (sharedPreferences == null) {
            d_2.m();
        }

        // null both when prefs are unavailable and when the key was never stored.
        return sharedPreferences.getString(prefKey, null);
    }

    public final void putStringPref(final String prefKey, final String prefValue) {
        d_2.g(prefKey, "prefKey");
        d_2.g(prefValue, "prefValue");
        if (!PrefsStore.this.isPrefsAvailable()) {
            return;
        }

        final SharedPreferences sharedPreferences = PrefsStore.this.prefs;
        if (sharedPreferences == null) {
            d_2.m();
        }

        // apply() writes asynchronously; the in-memory value is visible immediately.
        sharedPreferences.edit().putString(prefKey, prefValue).apply();
    }

    public final void putBooleanPref(final String prefKey, final boolean prefValue) {
        d_2.g(prefKey, "prefKey");
        if (!PrefsStore.this.isPrefsAvailable()) {
            return;
        }

        final SharedPreferences sharedPreferences = PrefsStore.this.prefs;
        if (sharedPreferences == null) {
            d_2.m();
        }

        sharedPreferences.edit().putBoolean(prefKey, prefValue).apply();
    }
}
