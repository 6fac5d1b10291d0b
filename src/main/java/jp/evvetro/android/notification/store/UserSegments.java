/*
 * Stores user segments as string key-value pairs in a preference file named "pp_user_segments",
 * apart from the settings file. Every method delegates to PrefsHelper with that same name, so
 * single reads, bulk reads, writes and removals all act on one store.
 */
package jp.evvetro.android.notification.store;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class UserSegments {
    public static final UserSegments INSTANCE = new UserSegments();

    private UserSegments() {
    }

    /**
     * セグメントの取得
     * @param context
     * @param key
     * @return String
     */
    @NotNull
    public static String getSegment(@NotNull Context context, @NotNull String key) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(key, "key");
        // The result is declared non-null, so callers need no null check.
        return PrefsHelper.getPrefString(context, PREF_NAME, key);
    }

    /**
     * セグメント全情報の取得
     * @param context
     * @return HashmapString
     */
    @NotNull
    public static HashMap<String, String> getSegments(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Returns every entry of the segment file as one map.
        return PrefsHelper.getAllPrefs(context, PREF_NAME);
    }

    /**
     * セグメントの登録
     * @param context
     * @param key
     * @param value
     */
    public static void putSegment(@NotNull Context context, @NotNull String key, @NotNull String value) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        PrefsHelper.setPrefString(context, PREF_NAME, key, value);
    }

    /**
     * セグメントの削除
     * @param context
     */
    public static void clearSegments(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Removes every segment at once, while removeSegment below drops a single key.
        PrefsHelper.clearPrefs(context, PREF_NAME);
    }

    /**
     * セグメントの削除
     * @param context
     * @param key
     */
    public static void removeSegment(@NotNull Context context, @NotNull String key) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(key, "key");
        PrefsHelper.removePref(context, PREF_NAME, key);
    }

    /**
     * The file name shared by all methods above; changing it leaves earlier segments behind in the
     * old file.
     */
    private static final String PREF_NAME = "pp_user_segments";
}
