/*
 * Converts org.json objects and arrays into flat Java string collections. flatten recurses into
 * nested objects and merges their leaves into one map under each leaf's own key, so the nesting
 * path is lost. toStringMap keeps one level and stores nested objects or arrays as their JSON
 * text, and toStringArray reads each element as a string. Each method passes any exception,
 * checked JSONException included, through rethrowUnchecked, so it reaches the caller unchanged
 * without being declared.
 */
package jp.evvetro.android.json;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class JsonUtils {
    public static final JsonUtils INSTANCE = new JsonUtils();

    private JsonUtils() {
    }

    public final HashMap<String, String> flatten(JSONObject json) {
        try {
            Intrinsics.checkNotNullParameter((Object) json, "json");
            HashMap<String, String> hashMap = new HashMap<>();
            Iterator<String> its = json.keys();
            while (its.hasNext()) {
                Object obj = its.next();
                Intrinsics.checkNotNullExpressionValue(obj, "its.next()");
                String key = (String) obj;
                obj = json.get(key);
                Intrinsics.checkNotNullExpressionValue(obj, "json.get(key)");
                if (obj instanceof JSONObject) {
                    // When a nested key matches one already in the map, whichever is put later
                    // wins, so the result depends on the iteration order of json.keys().
                    hashMap.putAll(flatten((JSONObject) obj));
                } else {
                    // getString turns a non-string leaf, such as a number, boolean or array, into
                    // its text form.
                    String string = json.getString(key);
                    Intrinsics.checkNotNullExpressionValue(string, "json.getString(key)");
                    hashMap.put(key, string);
                }
            }
            return hashMap;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static String[] toStringArray(JSONArray jsonArray) {
        try {
            Intrinsics.checkNotNullParameter((Object) jsonArray, "jsonArray");
            jsonArray.toString();
            int length = jsonArray.length();
            String[] strArr = new String[length];
            for (int i = 0; i < length; i++) {
                // Each element becomes text through getString, so a number 5 becomes "5".
                strArr[i] = jsonArray.getString(i);
            }
            return strArr;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static HashMap<String, String> toStringMap(JSONObject json) {
        try {
            Intrinsics.checkNotNullParameter((Object) json, "json");
            HashMap<String, String> hashMap = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String string;
                String key = keys.next();
                Object opt = json.get(key);
                // Nested structures are kept whole as JSON text instead of being flattened.
                if ((opt instanceof JSONObject) || (opt instanceof JSONArray)) {
                    Intrinsics.checkNotNullExpressionValue(key, "key");
                    string = opt.toString();
                } else {
                    Intrinsics.checkNotNullExpressionValue(key, "key");
                    string = json.getString(key);
                    Intrinsics.checkNotNullExpressionValue(string, "json.getString(key)");
                }
                hashMap.put(key, string);
            }
            return hashMap;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Passes checked JSON exceptions on without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The generic cast is erased at runtime, so the original Throwable is thrown with its type
        // intact. The RuntimeException return type only lets callers write "throw
        // rethrowUnchecked(...)"; the method never returns.
        throw (T) thrown;
    }
}
