/*
 * Reads and writes the "pp_app_config" preferences through PrefsHelper: typed getters with per-key
 * fallbacks, geoarea and beacon detection counters, and config request bookkeeping. The
 * apply*Config methods turn a server-supplied map of ServerSettings.ValueState per key into either
 * a write or a removal of that key. Durations are stored as seconds and returned as milliseconds
 * by the interval and lifetime getters. migrateLegacyKeys moves values from pp_-prefixed keys to
 * unprefixed names, so it must run before the getters that read those names if migrated values are
 * to be seen. The increment, reset and count methods share one stored counter per detection type.
 */
package jp.evvetro.android.notification.store;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

import jp.evvetro.android.config.ServerSettings;
import jp.evvetro.android.util.DateUtils2;

public final class AppConfigPrefs {
    public static final AppConfigPrefs INSTANCE = new AppConfigPrefs();

    private AppConfigPrefs() {}

    /**
     * コンフィグStatusCode
     * @param context context
     * @return デフォルトでは -1
     */
    public static int getStatusCode(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefIntOrDefault(context, "pp_app_config", "status_code", -1);
    }

    /**
     * Each stop flag below falls back to false, so a feature counts as running until the config
     * explicitly stores true.
     */
    public static boolean isBeaconStopped(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", "beacon_stop", false);
    }

    public static boolean isGeoareaStopped(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", "geoarea_stop", false);
    }

    public static boolean isWifiStopped(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", "wifi_stop", false);
    }

    public static boolean isTimePushStopped(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", "time_push_stop", false);
    }

    public static boolean isStopped(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", "stop", false);
    }

    public static boolean isVlAreaUpdate(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", "vl_area_update", false);
    }

    /**
     * Unlike the stop flags, this flag falls back to true when no value is stored.
     */
    public static boolean isPpm2Error(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", "ppm2_error", true);
    }

    /**
     * The preference key is supplied by the caller, so any log key with no stored value counts as
     * enabled.
     */
    public static boolean isLogKeyEnabled(final Context context, final String vlLogKeys) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(vlLogKeys, "vlLogKeys");
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", vlLogKeys, true);
    }

    /**
     * コンフィグジオエリア取得位置情報の精度
     * 値が指定されなかった場合のデフォルトは 60 です。
     */
    public static int getLocAccuracy(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        int serverSettingLocAccuracyDefault = 60;
        return PrefsHelper.getPrefIntOrDefault(context, "pp_app_config", "loc_accuracy", serverSettingLocAccuracyDefault);
    }

    /**
     * コンフィグジオエリア取得位置情報の取得時刻と現在時刻の差
     * 秒数で保存された値をミリ秒で返します。
     * @return 未設定時は 60（秒）= 60000 ms
     */
    public static long getLocTimestamp(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        int serverSettingLocTimestampDefault = 60;
        // The stored seconds are multiplied by 1000L, so the product is computed as a long and
        // cannot wrap an int.
        return PrefsHelper.getPrefIntOrDefault(context, "pp_app_config", "loc_timestamp", serverSettingLocTimestampDefault) * 1000L;
    }

    /**
     * to_be_location : 有効化フラグ（false：無効, true：有効）
     * @param context context
     * @return true:有効（未設定時 true）
     */
    public static boolean isToBeLocation(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", "to_be_location", true);
    }

    /**
     * to_be_location_log_wifi_rssi_threshold : WiFi検出子の電波強度の閾値
     * @param context context
     * @return ワイファイ検出子の電波強度閾値（未設定時 -85）
     */
    public static int getToBeLocationWifiRssiThreshold(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // The -85 fallback applies only when no threshold has been stored.
        int serverSettingToBeLocationLogWifiRssiThresholdDefault = -85;
        return PrefsHelper.getPrefIntOrDefault(context, "pp_app_config", "to_be_location_log_wifi_rssi_threshold", serverSettingToBeLocationLogWifiRssiThresholdDefault);
    }

    /**
     * コンフィグジオエリア検出上限数の取得
     */
    public static int getGeoareaDetectLimit(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // Falls back to 0 when unset. The on/off switch for this limit is read separately by
        // isGeoareaDetectLimitEnabled.
        return PrefsHelper.getPrefIntOrDefault(context, "pp_app_config", "geoarea_detect_limit", 0);
    }

    /**
     * Beacon counterpart of getGeoareaDetectLimit, also falling back to 0; its switch is
     * isBeaconDetectLimitEnabled.
     */
    public static int getBeaconDetectLimit(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefIntOrDefault(context, "pp_app_config", "beacon_detect_limit", 0);
    }

    /**
     * コンフィグジオエリアポリゴンの有効無効チェック
     * @return true:有効, false:無効
     */
    public static boolean isPolygonEnabled(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", "polygon_enable", true);
    }

    /**
     * Falls back to false, so the geoarea limit is off unless this key has been stored as true.
     */
    public static boolean isGeoareaDetectLimitEnabled(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", "pp_geoarea_detect_limit_enable", false);
    }

    /**
     * ジオエリア検出数のカウントアップ
     */
    public static void incrementGeoareaDetectCount(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // Reads the current count, falling back to 0, so the first increment on a fresh install
        // stores 1.
        int current = getGeoareaDetectCount(context);
        PrefsHelper.setPrefInt(context, "pp_app_config", "pp_geoarea_detect_count", current + 1);
    }

    /**
     * ジオエリア検出数のカウントリセット
     */
    public static void resetGeoareaDetectCount(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // Writes 0 explicitly rather than removing the key; getGeoareaDetectCount returns 0 either
        // way.
        PrefsHelper.setPrefInt(context, "pp_app_config", "pp_geoarea_detect_count", 0);
    }

    /**
     * ジオエリア検出数のカウント取得
     */
    public static int getGeoareaDetectCount(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefIntOrDefault(context, "pp_app_config", "pp_geoarea_detect_count", 0);
    }

    /**
     * Beacon counterpart of the geoarea limit switch, falling back to false.
     */
    public static boolean isBeaconDetectLimitEnabled(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", "pp_beacon_detect_limit_enable", false);
    }

    /**
     * Beacon counter: reads the current count, falling back to 0, then stores it plus one.
     */
    public static void incrementBeaconDetectCount(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        int current = getBeaconDetectCount(context);
        PrefsHelper.setPrefInt(context, "pp_app_config", "pp_beacon_detect_count", current + 1);
    }

    public static void resetBeaconDetectCount(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        PrefsHelper.setPrefInt(context, "pp_app_config", "pp_beacon_detect_count", 0);
    }

    public static int getBeaconDetectCount(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefIntOrDefault(context, "pp_app_config", "pp_beacon_detect_count", 0);
    }

    /**
     * S3リスト更新間隔（ミリ秒）
     */
    public static long getS3ListUpdateInterval(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        long defaultValue = 10800L;
        // The fallback is 10800 seconds, so an unset value yields 10800 × 1000 = 10,800,000 ms.
        // The long fallback is narrowed to int only to fit the int getter.
        return PrefsHelper.getPrefIntOrDefault(context, "pp_app_config", "s3_list_update_interval", (int) defaultValue) * 1000L;
    }

    // --- Ppmチェック系 ---

    /**
     * iBeacon 来訪の Ppm 機能の有効フラグ
     * 未設定（初期値）: 有効（true）
     */
    public static boolean isPpm2IbeaconVisit(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", "ppm2_ibeacon_visit", true);
    }

    /**
     * Like the other iBeacon and PpBeacon Ppm flags, this falls back to true when unset.
     */
    public static boolean isPpm2IbeaconTagVisit(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", "ppm2_ibeacon_tag_visit", true);
    }

    /**
     * PpBeacon 来訪の Ppm 機能の有効フラグ
     * 未設定（初期値）: 有効（true）
     */
    public static boolean isPpm2PpbeaconVisit(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", "ppm2_ppbeacon_visit", true);
    }

    public static boolean isPpm2PpbeaconTagVisit(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", "ppm2_ppbeacon_tag_visit", true);
    }

    /**
     * WiFi 来訪の Ppm 機能の有効フラグ（未設定時 false）
     */
    public static boolean isPpm2WifiVisit(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", "ppm2_wifi_visit", false);
    }

    /**
     * The WiFi Ppm flags, this one included, fall back to false, the opposite of the beacon flags.
     */
    public static boolean isPpm2WifiTagVisit(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", "ppm2_wifi_tag_visit", false);
    }

    public static boolean isPpm2WifiDetect(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", "ppm2_wifi_detect", false);
    }

    /**
     * Location Ppm support falls back to true when unset.
     */
    public static boolean isPpm2LocationEnabled(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", "ppm2_location", true);
    }

    // --- 送信系 ---

    /**
     * キャッシュログの有効期間（ミリ秒）
     * 未設定時は 2592000 秒（= 30日間）です。
     */
    public static long getCacheLogLifetime(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        int defaultValue = 2592000;
        // The long operand matters here: 2,592,000 × 1000 = 2,592,000,000 exceeds
        // Integer.MAX_VALUE, so int multiplication would wrap to a negative value.
        return PrefsHelper.getPrefIntOrDefault(context, "pp_app_config", "cache_log_lifetime", defaultValue) * 1000L;
    }

    public static long getSendLogInterval(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        int defaultValue = 86400;
        // The fallback is 86400 seconds, returned as 86,400,000 ms.
        return PrefsHelper.getPrefIntOrDefault(context, "pp_app_config", "send_log_interval", defaultValue) * 1000L;
    }

    // ------- SDK Config 処理関連 -------

    /**
     * コンフィグリクエスト情報の保存
     *   pp_config_request_time : リクエスト時刻
     *   pp_config_request_path : リクエストパス
     *   pp_config_request_last_modified : リクエスト取得時のLastModified
     */
    public static void saveConfigRequestInfo(final Context context, final String path, final String lastModified) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(path, "path");
        Intrinsics.checkParameterIsNotNull(lastModified, "lastModified");
        try {
            // The timestamp is formatted first, so a failure here skips all three writes. A
            // failure partway through leaves the earlier writes in place.
            String currentTime = DateUtils2.formatMillis(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS");
            PrefsHelper.setPrefString(context, "pp_app_config", "pp_config_request_time", currentTime);
            PrefsHelper.setPrefString(context, "pp_app_config", "pp_config_request_path", path);
            PrefsHelper.setPrefString(context, "pp_app_config", "pp_config_request_last_modified", lastModified);
        } catch (final Exception e) {
            // Any exception is swallowed and the method simply returns.
            e.getMessage();
        }
    }

    public static boolean isPpsdk1AppendNoSend(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");

        boolean defaultValue = true;
        // Falls back to true when no value has been stored under this hyphenated key.
        return PrefsHelper.getPrefBooleanOrDefault(context, "pp_app_config", "ppsdk1-24_appenddata_no_send_flag", defaultValue);
    }


   // ------- SDK Config 処理関連 -------

    /**
     * コンフィグの生データの保存
     */
    public static void saveRawConfigData(final Context context, final String rawData) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(rawData, "rawData");
        try {
            PrefsHelper instance20 = PrefsHelper.instance;
            PrefsHelper.setPrefString(context, "pp_app_config", "pp_config_raw_data", rawData);
        } catch (final Exception e) {
            e.getMessage();
        }
    }

    /**
     * コンフィグの生データの削除
     */
    public static void clearRawConfigData(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        try {
            PrefsHelper instance24 = PrefsHelper.instance;
            PrefsHelper.removePref(context, "pp_app_config", "pp_config_raw_data");
        } catch (final Exception e) {
            e.getMessage();
        }
    }

    /**
     * コンフィグ呼び出しの制限リセット日時を取得
     */
    public static long getConfigLimitResetTime(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        PrefsHelper prefsHelper = PrefsHelper.instance;
        return PrefsHelper.getPrefLong(context, "pp_app_config", "pp_config_limit_reset_date_time");
    }

    /**
     * コンフィグ呼び出し制限日時の更新
     */
    public static void setConfigLimitResetTime(Context context, final long dateTime) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        PrefsHelper prefsHelper = PrefsHelper.instance;
        PrefsHelper.setPrefLong(context, "pp_app_config", "pp_config_limit_reset_date_time", dateTime);
    }

    /**
     * SET_VALUE writes the value only when isSettingEnabled is true. NULL_VALUE removes the key, so
     * the getter falls back to its default. A key absent from configMaps, or with any other state,
     * leaves the stored value untouched.
     */
    public static void applyIntConfig(final Context context, final Map<String, ServerSettings.ValueState> configMaps, final String key, final int value, final boolean isSettingEnabled) {
        ServerSettings.ValueState state2 = configMaps.get(key);
        // The null check matters because configMaps.get returns null for an absent key, and
        // switching on a null enum throws NullPointerException.
        if (state2 != null) switch (state2) {
            case SET_VALUE:
                // When the gate is false, SET_VALUE leaves the stored value as it was instead of
                // removing it.
                if (isSettingEnabled) {
                    PrefsHelper instance32 = PrefsHelper.instance;
                    PrefsHelper.setPrefInt(context, "pp_app_config", key, value);
                }
                return;
            case NULL_VALUE:
                PrefsHelper instance = PrefsHelper.instance;
                PrefsHelper.removePref(context, "pp_app_config", key);
                return;
        }
    }

    /**
     * Follows the same rules as applyIntConfig but stores a long, so readers of these keys must
     * use PrefsHelper's long getters, as getIntervalOrDefault does.
     */
    public static void applyLongConfig(final Context context, final Map<String, ServerSettings.ValueState> configMaps, final String key, final long value, final boolean isSettingEnabled) {
        ServerSettings.ValueState state2 = configMaps.get(key);
        if (state2 != null) switch (state2) {
            case SET_VALUE:
                if (isSettingEnabled) {
                    PrefsHelper instance28 = PrefsHelper.instance;
                    PrefsHelper.setPrefLong(context, "pp_app_config", key, value);
                }
                return;
            case NULL_VALUE:
                PrefsHelper instance = PrefsHelper.instance;
                PrefsHelper.removePref(context, "pp_app_config", key);
                return;
        }
    }

    /**
     * Unlike the int and long variants, SET_VALUE always writes and there is no enable gate.
     */
    public static void applyStringConfig(final Context context, final Map<String, ServerSettings.ValueState> configMaps, final String key, final String value) {
        ServerSettings.ValueState state2 = configMaps.get(key);
        if (state2 != null) switch (state2) {
            case SET_VALUE:
                PrefsHelper instance36 = PrefsHelper.instance;
                PrefsHelper.setPrefString(context, "pp_app_config", key, value);
                return;
            case NULL_VALUE:
                PrefsHelper instance = PrefsHelper.instance;
                PrefsHelper.removePref(context, "pp_app_config", key);
                return;
        }
    }

    /**
     * Like applyStringConfig, SET_VALUE always writes here, because there is no enable gate.
     */
    public static void applyBooleanConfig(final Context context, final Map<String, ServerSettings.ValueState> configMaps, final String key, final boolean valueBool) {
        ServerSettings.ValueState state2 = configMaps.get(key);
        if (state2 != null) switch (state2) {
            case SET_VALUE:
                PrefsHelper instance60 = PrefsHelper.instance;
                PrefsHelper.setPrefBoolean(context, "pp_app_config", key, valueBool);
                return;
            case NULL_VALUE:
                PrefsHelper instance = PrefsHelper.instance;
                PrefsHelper.removePref(context, "pp_app_config", key);
                return;
        }
    }

    /**
     * Looks up the state under configKey but writes or removes prefKey, so a server key can drive
     * a preference stored under a different name. Any other state, or an absent configKey, changes
     * nothing.
     */
    public static void applyBooleanConfigWithAlias(final Context context, final Map<String, ServerSettings.ValueState> configMaps, final String configKey, final String prefKey, final boolean valueBool) {
        ServerSettings.ValueState state2 = configMaps.get(configKey);
        if (state2 != null) switch (state2) {
            case SET_VALUE:
                PrefsHelper instance68 = PrefsHelper.instance;
                PrefsHelper.setPrefBoolean(context, "pp_app_config", prefKey, valueBool);
                return;
            case NULL_VALUE:
                PrefsHelper instance = PrefsHelper.instance;
                PrefsHelper.removePref(context, "pp_app_config", prefKey);
                return;
        }
    }

    /**
     * 旧キー（pp_ 接頭辞付き）の値を新キーへ移行します
     */
    public static void migrateLegacyKeys(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");

        PrefsHelper prefsHelper = PrefsHelper.instance;
        SharedPreferences configPrefs = PrefsHelper.getPrefs(context, "pp_app_config");
        // If PrefsHelper gives no preferences object, nothing is migrated.
        if (configPrefs == null) {
            return;
        }

        // 旧キーが残っていれば、その値を接頭辞なしのキーへ書き込み、旧キーを削除します
        SharedPreferences.Editor editor = configPrefs.edit();
        // Each move runs only when the legacy key exists, so the fallback values passed to the
        // legacy reads are never stored. A key already migrated is skipped on later runs.
        if (configPrefs.contains("pp_status_code")) {
            editor.putInt("status_code", configPrefs.getInt("pp_status_code", -1));
            editor.remove("pp_status_code");
        }
        if (configPrefs.contains("pp_created")) {
            editor.putString("created", configPrefs.getString("pp_created", null));
            editor.remove("pp_created");
        }
        if (configPrefs.contains("pp_geoarea_detect_limit")) {
            editor.putInt("geoarea_detect_limit", configPrefs.getInt("pp_geoarea_detect_limit", -1));
            editor.remove("pp_geoarea_detect_limit");
        }
        if (configPrefs.contains("pp_geoarea_polygon_enable")) {
            // The legacy key pp_geoarea_polygon_enable maps to polygon_enable, the key
            // isPolygonEnabled reads.
            editor.putBoolean("polygon_enable", configPrefs.getBoolean("pp_geoarea_polygon_enable", true));
            editor.remove("pp_geoarea_polygon_enable");
        }
        if (configPrefs.contains("pp_beacon_detect_limit")) {
            editor.putInt("beacon_detect_limit", configPrefs.getInt("pp_beacon_detect_limit", -1));
            editor.remove("pp_beacon_detect_limit");
        }
        // 変更を反映
        editor.apply();
    }

    /**
     * Send Log Task 関連のコンフィグ設定
     * VL Area Update 関連のコンフィグ設定
     */
    public static long getIntervalOrDefault(final Context context, final String key, final long defaultValue) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(key, "key");

        String valueKey = null;

        // The hash comparison only pre-selects a branch; equals makes the final decision. Two keys
        // are mapped: send_log_task_interval reads vl_log_send_interval, and vl_area_interval
        // reads vl_area_get_interval.
        int hashCode10 = key.hashCode();
        if (hashCode10 != -179339666) {
            if (hashCode10 == 665295757 && key.equals("send_log_task_interval")) {
                valueKey = "vl_log_send_interval";
            }
        } else {
            if (key.equals("vl_area_interval")) {
                valueKey = "vl_area_get_interval";
            }
        }
        // Any other key returns defaultValue without touching preferences; for example, key "foo"
        // with default 5000 returns 5000. Mapped values are returned as stored, with no
        // seconds-to-milliseconds conversion.
        return valueKey == null ? defaultValue : PrefsHelper.getPrefLongOrDefault(context, "pp_app_config", valueKey, defaultValue);
    }
}
