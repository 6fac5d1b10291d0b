/*
 * Small text helpers for splitting, quote doubling, number parsing, joining, and converting
 * between string maps and org.json objects. The methods share no state. Bad input comes back as
 * null, 0.0 or skipped entries rather than exceptions, except in jsonToStringMap, which declares
 * JSONException.
 */
package jp.evvetro.android.util

import android.text.TextUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

internal object StringUtil {
    /**
     * Returns null when either argument is null or empty. The separator is used as a regex, so
     * characters such as '.' or '|' act as patterns. Trailing empty pieces are dropped, so "a,b,,"
     * split on "," gives [a, b].
     */
    fun splitString(caught: String?, connectChar: String): Array<String>? {
        return if (TextUtils.isEmpty(caught) || TextUtils.isEmpty(connectChar)) {
            null
        } else {
            val arr = caught!!.split(
                connectChar.toRegex()
            ).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (caught.isEmpty()) null else arr
        }
    }

    /**
     * Doubles each single quote, so it's becomes it''s.
     */
    fun escape(str: String): String {
        return str.replace("'".toRegex(), "''")
    }

    /**
     * Empty and unparsable input both give 0.0, so "abc" can't be told apart from "0".
     */
    fun parseDoubleOrZero(num: String): Double {
        if (TextUtils.isEmpty(num)) {
            return 0.0
        }
        return try {
            num.toDouble()
        } catch (unused: NumberFormatException) {
            0.0
        }
    }

    /**
     * Null and empty items are skipped, and the separator goes only between kept items: [a, null,
     * "", b] with "," gives "a,b". A list with no non-empty item gives "", while a null or empty
     * list gives null.
     */
    @JvmStatic
    fun joinNonEmpty(list: List<String?>?, str: String?): String? {
        if (list == null || list.isEmpty()) {
            return null
        }
        val output = StringBuilder("")
        for (value in list) {
            if (!TextUtils.isEmpty(value)) {
                if (!TextUtils.isEmpty(output.toString())) {
                    output.append(str)
                }
                output.append(value)
            }
        }
        return output.toString()
    }

    /**
     * Entries whose key or value is empty are left out, and a put failure only skips that entry.
     */
    @JvmStatic
    fun mapToJsonString(map: Map<String, String>): String {
        val json = JSONObject()
        for ((k, v) in map.entries) {
            if (!TextUtils.isEmpty(k) && !TextUtils.isEmpty(v)) {
                try {
                    json.put(k, v)
                } catch (e: JSONException) {
                    e.message
                }
            }
        }
        return json.toString()
    }

    /**
     * Keeps only scalar values and skips nested arrays and objects. getString turns a number such
     * as 5 into "5".
     */
    @Throws(JSONException::class)
    fun jsonToStringMap(json: JSONObject): HashMap<String, String> {
        val map = HashMap<String, String>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val v = json.get(k)
            if (v !is JSONArray && v !is JSONObject) {
                val value = json.getString(k)
                map[k] = value
            }
        }
        return map
    }
}
