/*
 * Typed read access to the notification settings kept in the private "pp_settings_data"
 * SharedPreferences file. Most keys are the name() of an enum constant, and every getter supplies
 * its own default when the key is absent, so callers get a value before anything has been stored.
 * Only the decision time is both written and checked here: setDecisionTime stores values from 1 to
 * 1800, and getDecisionTime raises anything under 60 to 60 and writes that back.
 */
package jp.evvetro.android.notification.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class ProfilePrefs {
    public static final ProfilePrefs INSTANCE = new ProfilePrefs();

    @NotNull
    public static final String PREF_NAME = "pp_settings_data";

    private ProfilePrefs() {
    }

    @NotNull
    public static final SharedPreferences getPrefs(@NotNull Context context) {
        // MODE_PRIVATE limits the file to this app; every accessor here fetches the store through
        // this method, so changing PREF_NAME moves all settings to an empty file.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(prefs, "context.getSharedPrefere\u2026ME, Context.MODE_PRIVATE)");
        return prefs;
    }

    @Nullable
    public static final String getCustomId(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Returns null when no custom id has been stored.
        return getPrefs(context).getString(PrefKey.PP_CUSTOM_ID.name(), null);
    }

    @Nullable
    public static final String getAppValue(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getString(PrefKey.PP_APP_VALUE.name(), null);
    }

    /**
     * Both visit counts default to 10 when unset.
     */
    public static final int getCreateVisitCount(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getInt(SendIntervalKey.PP_CREATE_VISIT.name(), 10);
    }

    public static final int getCreateWifiVisitCount(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getInt(SendIntervalKey.PP_CREATE_WIFI_VISIT.name(), 10);
    }


    public static final int getSendBeaconStartInterval(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The four send intervals here and the four Wi-Fi ones at the end default to 3600 * 24 =
        // 86,400 when unset.
        return getPrefs(context).getInt(SendIntervalKey.PP_SEND_BEACONSTART.name(), 3600*24);
    }

    public static final int getSendArriveInterval(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getInt(SendIntervalKey.PP_SEND_ARRIVE.name(), 3600*24);
    }

    public static final int getSendVisitInterval(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getInt(SendIntervalKey.PP_SEND_VISIT.name(), 3600*24);
    }

    public static final int getSendDepartInterval(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getInt(SendIntervalKey.PP_SEND_DEPART.name(), 3600*24);
    }

    public static final int getSendImpCount(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Impression and click counts default to 0.
        return getPrefs(context).getInt(SendIntervalKey.PP_SEND_IMP.name(), 0);
    }

    public static final int getSendClickCount(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getInt(SendIntervalKey.PP_SEND_CLICK.name(), 0);
    }


    public static final int getArriveRssi(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Both RSSI settings default to 1, and the execution and interval times below default to
        // 5.
        return getPrefs(context).getInt(TimingKey.PP_ARRIVE_RSSI.name(), 1);
    }

    public static final int getDepartRssi(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getInt(TimingKey.PP_DEPART_RSSI.name(), 1);
    }

    public static final int getExecutionTime(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getInt(TimingKey.PP_EXECUTION_TIME.name(), 5);
    }

    public static final int getIntervalTime(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getInt(TimingKey.PP_INTERVAL_TIME.name(), 5);
    }

    public static final int getDecisionTime(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        //最低値を60秒にする
        int decisionTime = getPrefs(context).getInt(TimingKey.PP_DECISION_TIME.name(), 60);
        // Example: a stored 30 is below the floor, so 60 is written back and returned, and later
        // reads find 60 directly; an unset key returns its default of 60 without any write.
        if (60 > decisionTime) {
            // A read can therefore modify the store; 60 lies inside the 1 to 1800 range that
            // setDecisionTime accepts, so this write always takes place.
            setDecisionTime(context, 60);
            return 60;
        }
        return decisionTime;
    }

    /**
     * Values outside that range, such as 0, a negative number or 1801, are dropped without error
     * and the previous value stays.
     */
    public static final void setDecisionTime(@NotNull Context context, int decisionTime) {
        Intrinsics.checkNotNullParameter(context, "context");
        //1〜1800秒の範囲のみ保存する
        if (0 < decisionTime && 1800 >= decisionTime) {
            getPrefs(context).edit().putInt(TimingKey.PP_DECISION_TIME.name(), decisionTime).apply();
        }
    }

    //個別削除
    public static final void removeKey(@NotNull Context context, @NotNull String intervalKey) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intervalKey, "key");

        // An empty key is a no-op.
        if(TextUtils.isEmpty(intervalKey)) {
            return;
        }

        SharedPreferences prefs = getPrefs(context);

        // apply() updates memory at once and writes to disk in the background, so returning does
        // not mean the removal is already on disk.
        prefs.edit().remove(intervalKey).apply();
    }

    public static final int getWifiLowScanInterval(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The low scan interval defaults to 10 * 60 = 600 and the high one to 60.
        return getPrefs(context).getInt(WifiScanKey.PP_WIFI_LOW_SCAN_INTERVAL.name(), 10*60);
    }

    public static final int getWifiHighScanInterval(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getInt(WifiScanKey.PP_WIFI_HIGH_SCAN_INTERVAL.name(), 60);
    }

    public static final boolean isActiveNotification(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getBoolean(PrefKey.PP_ACTIVE_NOTIFICATION.name(), true);
    }

    @NotNull
    public static final String getNotificationChannelName(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String app_name = "";
        // labelRes is 0 when the app label is plain text rather than a string resource, in which
        // case nonLocalizedLabel holds it.
        int stringId = context.getApplicationInfo().labelRes;
        if (stringId == 0) {
            app_name = context.getApplicationInfo().nonLocalizedLabel.toString();
        } else {
            app_name = context.getString(stringId);
        }
        // Example: an app labelled "Foo" with no stored name gets "Fooからのお知らせ"; a stored channel
        // name replaces that text entirely.
        return getPrefs(context)
                .getString(PrefKey.PP_NOTIFICATION_CHANNEL_NAME.name(), app_name+"からのお知らせ");
    }

    public static final boolean isOpenLocationPermissionSetting(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // On Android 10 (API 29, Q) and below the stored flag is ignored.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // android10以下の場合は常にtrue
            return true;
        }
        return getPrefs(context).getBoolean(PrefKey.PP_OPEN_LOCATION_PERMISSION_SETTING.name(), true);
    }

    public static final boolean isFcmCommunicationForced(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // This flag uses a literal key instead of a PrefKey name, and defaults to false.
        return getPrefs(context).getBoolean("pp_fcm_communication_forced", false);
    }

    /**
     * The stored keys are the constant names, so renaming a constant changes its key and earlier
     * saved values stop being found.
     */
    public enum PrefKey {
        PP_OPEN_LOCATION_PERMISSION_SETTING,
        PP_ACTIVE_NOTIFICATION,
        PP_NOTIFICATION_SMALL_ICON,
        PP_NOTIFICATION_LARGE_ICON,
        PP_CUSTOM_ID,
        PP_APP_VALUE,
        PP_NOTIFICATION_CHANNEL_NAME,
        PP_DETAIL_LOC_VALUE
    }

    public enum SendIntervalKey {
        PP_CREATE_VISIT,
        PP_SEND_BEACONSTART,
        PP_SEND_ARRIVE,
        PP_SEND_VISIT,
        PP_SEND_DEPART,
        PP_SEND_IMP,
        PP_SEND_CLICK,
        PP_SEND_GEOAREASTART,
        PP_SEND_GEO_AT,
        PP_SEND_GEO_LEFT,
        PP_CREATE_WIFI_VISIT,
        PP_SEND_WIFISTART,
        PP_SEND_WIFI_ARRIVE,
        PP_SEND_WIFI_VISIT,
        PP_SEND_WIFI_DEPART,
        PP_SEND_ERROR
    }

    public enum WifiScanKey {
        PP_WIFI_LOW_SCAN_INTERVAL,
        PP_WIFI_HIGH_SCAN_INTERVAL,
        PP_WIFI_CREATE_SEND_DETECT_LOG
    }

    public enum TimingKey {
        PP_ARRIVE_RSSI,
        PP_DEPART_RSSI,
        PP_EXECUTION_TIME,
        PP_INTERVAL_TIME,
        PP_DECISION_TIME
    }

    public static final int getSendWifiStartInterval(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getInt(SendIntervalKey.PP_SEND_WIFISTART.name(), 3600 * 24);
    }

    public static final int getSendWifiArriveInterval(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getInt(SendIntervalKey.PP_SEND_WIFI_ARRIVE.name(), 3600 * 24);
    }

    public static final int getSendWifiVisitInterval(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getInt(SendIntervalKey.PP_SEND_WIFI_VISIT.name(), 3600 * 24);
    }

    public static final int getSendWifiDepartInterval(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getInt(SendIntervalKey.PP_SEND_WIFI_DEPART.name(), 3600 * 24);
    }
}
