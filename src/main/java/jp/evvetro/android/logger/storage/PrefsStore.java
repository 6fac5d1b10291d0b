/*
 * Base for the logger's preference stores: the constructor opens one named SharedPreferences file,
 * and the helpers read or write single keys in it. When the name is empty, prefs stays null and
 * every helper quietly does nothing or returns null, so subclasses that read the public prefs
 * field directly check isPrefsAvailable first.
 */
package jp.evvetro.android.logger.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import kotlin.jvm.internal.Intrinsics;

abstract public class PrefsStore {
    public SharedPreferences prefs;

    public PrefsStore(final Context context, final String prefName) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(prefName, "prefName");
        // An empty name leaves prefs null rather than opening a file with an empty name.
        if (TextUtils.isEmpty(prefName)) {
            return;
        }
        PrefsStore.this.prefs = context.getSharedPreferences(prefName, 0);
    }

    public final boolean isPrefsAvailable() {
        return PrefsStore.this.prefs != null;
    }

    public final String getStringPref(final String prefKey) {
        Intrinsics.checkNotNullParameter(prefKey, "prefKey");
        if (!PrefsStore.this.isPrefsAvailable()) {
            return null;
        }

        final SharedPreferences sharedPreferences = PrefsStore.this.prefs;
        if (sharedPreferences == null) {
            Intrinsics.throwNpe();
        }

        // Returns null both for a missing key and for an unavailable file, so callers cannot tell
        // these apart.
        return sharedPreferences.getString(prefKey, null);
    }

    public final void putStringPref(final String prefKey, final String prefValue) {
        Intrinsics.checkNotNullParameter(prefKey, "prefKey");
        Intrinsics.checkNotNullParameter(prefValue, "prefValue");
        if (!PrefsStore.this.isPrefsAvailable()) {
            return;
        }

        final SharedPreferences sharedPreferences = PrefsStore.this.prefs;
        if (sharedPreferences == null) {
            Intrinsics.throwNpe();
        }

        // apply() updates memory at once and writes to disk in the background without reporting
        // errors.
        sharedPreferences.edit().putString(prefKey, prefValue).apply();
    }

    public final void putBooleanPref(final String prefKey, final boolean prefValue) {
        Intrinsics.checkNotNullParameter(prefKey, "prefKey");
        if (!PrefsStore.this.isPrefsAvailable()) {
            return;
        }

        final SharedPreferences sharedPreferences = PrefsStore.this.prefs;
        if (sharedPreferences == null) {
            Intrinsics.throwNpe();
        }

        sharedPreferences.edit().putBoolean(prefKey, prefValue).apply();
    }
}
