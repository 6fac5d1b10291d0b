/*
 * Static helpers that read, write and remove single string entries in private-mode
 * SharedPreferences files. Each one first rejects a null or empty file name or key.
 */
package jp.evvetro.android.logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class SharedPrefs {
    public static final SharedPrefs INSTANCE = new SharedPrefs();

    private SharedPrefs() {
    }

    public static String getString(Context context, String prefName, String key) {
        // A null or empty name or key returns null, which is the same result as a missing entry.
        if (TextUtils.isEmpty(prefName) || TextUtils.isEmpty(key)) {
            return null;
        }
        return context.getSharedPreferences(prefName, 0).getString(key, null);
    }

    public static void putString(Context context, String prefName, String key, String value) {
        if (!TextUtils.isEmpty(prefName) && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor editor = context.getSharedPreferences(prefName, 0).edit();
            editor.putString(key, value);
            // apply() updates the in-memory values at once and writes them to disk in the
            // background, so this call does not block.
            editor.apply();
        }
    }

    public static void removeKey(Context context, String prefName, String key) {
        if (!TextUtils.isEmpty(prefName) && !TextUtils.isEmpty(key)) {
            context.getSharedPreferences(prefName, 0).edit().remove(key).apply();
        }
    }
}
