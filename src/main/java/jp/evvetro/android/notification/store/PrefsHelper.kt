/*
 * Wraps SharedPreferences so callers name a file and a key and get typed reads and writes. Every
 * file is opened with Context.MODE_PRIVATE. Most methods treat an empty file name or key as a
 * no-op: setters return without writing and getters return their fallback. Writes use edit() then
 * apply(), which updates the in-memory values at once and saves to disk in the background, so a
 * read right after a write sees the new value. Stored values are never converted between types.
 */
package jp.evvetro.android.notification.store

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import java.util.HashMap

object PrefsHelper {
    // Java callers reach the object as PrefsHelper.instance
    @JvmField
    val instance: PrefsHelper = this

    @JvmStatic
    fun getPrefs(context: Context, prefName: String): SharedPreferences? {
        // An empty name gives null instead of an opened file, which is why the return type is
        // nullable.
        if (TextUtils.isEmpty(prefName)) {
            return null
        }
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun clearPrefs(context: Context, prefName: String) {
        // No name check here: every key in the named file is removed.
        val editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
        editor.clear()
        editor.apply()
    }

    @JvmStatic
    fun removePref(context: Context, prefName: String, prefKey: String) {
        // Only the key is checked. Removing a key that is not present leaves the file unchanged.
        if (TextUtils.isEmpty(prefKey)) {
            return
        }
        val editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
        editor.remove(prefKey)
        editor.apply()
    }

    @JvmStatic
    fun setPrefInt(context: Context, prefName: String, prefKey: String, value: Int) {
        if (TextUtils.isEmpty(prefName) || TextUtils.isEmpty(prefKey)) {
            return
        }
        val editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
        editor.putInt(prefKey, value)
        editor.apply()
    }

    /**
     * Returns null both for empty names and for a key that was never set or was removed.
     */
    @JvmStatic
    fun getPrefString(context: Context, prefName: String, prefKey: String): String? {
        var result: String? = null
        if (!TextUtils.isEmpty(prefName) && !TextUtils.isEmpty(prefKey)) {
            result = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(prefKey, null)
        }
        return result
    }

    @JvmStatic
    fun setPrefString(context: Context, prefName: String, prefKey: String, value: String?) {
        if (TextUtils.isEmpty(prefName) || TextUtils.isEmpty(prefKey)) {
            return
        }
        val editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
        // Per SharedPreferences.Editor.putString, a null value removes the key.
        editor.putString(prefKey, value)
        editor.apply()
    }

    /**
     * Builds a new map on each call, so edits to the result do not touch the stored file. An empty
     * name gives an empty map.
     */
    @JvmStatic
    fun getAllPrefs(context: Context, prefName: String): HashMap<String, String> {
        val result = HashMap<String, String>()
        if (!TextUtils.isEmpty(prefName)) {
            val settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
            val allSettings = settings.all
            for ((key, value) in allSettings) {
                // An Int, Long or Boolean stored by the other setters is returned in its text form.
                result[key] = value.toString()
            }
        }
        return result
    }

    @JvmStatic
    fun getPrefIntOrDefault(context: Context, prefName: String, prefKey: String, defaultValue: Int): Int {
        var result = defaultValue
        if (!TextUtils.isEmpty(prefName) && !TextUtils.isEmpty(prefKey)) {
            // getInt throws ClassCastException if the key holds a non-Int value, such as a String
            // written by setPrefString under the same key.
            result = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getInt(prefKey, result)
        }
        return result
    }

    @JvmStatic
    fun setPrefBoolean(context: Context, prefName: String, prefKey: String, value: Boolean) {
        if (TextUtils.isEmpty(prefName) || TextUtils.isEmpty(prefKey)) {
            return
        }
        val editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
        editor.putBoolean(prefKey, value)
        editor.apply()
    }

    @JvmStatic
    fun getPrefBoolean(context: Context, prefName: String, prefKey: String): Boolean {
        // A missing key or empty names read as false. getPrefBooleanOrDefault lets the caller
        // choose the fallback instead.
        var result = false
        if (!TextUtils.isEmpty(prefName) && !TextUtils.isEmpty(prefKey)) {
            result = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getBoolean(prefKey, result)
        }
        return result
    }

    @JvmStatic
    fun getPrefBooleanOrDefault(
        context: Context,
        prefName: String,
        prefKey: String,
        defaultValue: Boolean,
    ): Boolean {
        var value = defaultValue
        if (!TextUtils.isEmpty(prefName) && !TextUtils.isEmpty(prefKey)) {
            value = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getBoolean(prefKey, value)
        }
        return value
    }

    @JvmStatic
    fun setPrefLong(context: Context, prefName: String, prefKey: String, value: Long) {
        if (TextUtils.isEmpty(prefName) || TextUtils.isEmpty(prefKey)) {
            return
        }
        val editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
        editor.putLong(prefKey, value)
        editor.apply()
    }

    @JvmStatic
    fun getPrefLong(context: Context, prefName: String, prefKey: String): Long {
        // A missing key or empty names read as 0L.
        var result = 0L
        if (!TextUtils.isEmpty(prefName) && !TextUtils.isEmpty(prefKey)) {
            result = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getLong(prefKey, result)
        }
        return result
    }

    @JvmStatic
    fun getPrefLongOrDefault(
        context: Context,
        prefName: String,
        prefKey: String,
        defaultValue: Long,
    ): Long {
        var value = 0L
        // When both names are non-empty, a missing key yields defaultValue.
        if (!TextUtils.isEmpty(prefName) && !TextUtils.isEmpty(prefKey)) {
            value = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getLong(prefKey, defaultValue)
        }
        return value
    }
}
