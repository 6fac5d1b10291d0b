/*
 * Reads and writes boolean switches kept in the pp_permission_data preference file through
 * PrefsHelper, with one key per switch. The switches come in groups per feature. ppsdk, beacon,
 * geoarea and wifi each have a start-permissions flag, and ppsdk, beacon, geoarea, wifi and time
 * push each have a remote-stop flag. Beacon, geoarea and wifi also have a start flag toggled by
 * enable and disable methods. Every method first rejects a null context, and a getter and its
 * setter agree only while they use the identical key string.
 */
package jp.evvetro.android.notification.store;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionFlags {

    public static final PermissionFlags INSTANCE = new PermissionFlags();

    private PermissionFlags() {
    }

    /**
     * Tracks the background permission request under its own key. What an unset key reads as is
     * decided by PrefsHelper.getPrefBoolean, not here.
     */
    public static boolean isBackgroundPermissionRequestFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return PrefsHelper.getPrefBoolean(context, "pp_permission_data", "pp_background_permission_request_flag");
    }

    /**
     * Overwrites the stored value. The write goes through PrefsHelper.setPrefBoolean, so when it
     * reaches disk is decided there.
     */
    public static void setBackgroundPermissionRequestFlag(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.setPrefBoolean(context, "pp_permission_data", "pp_background_permission_request_flag", flag);
    }

    /**
     * Error logging is switched by a plain boolean stored under pp_error_log, next to the
     * permission flags.
     */
    public static boolean isErrorLog(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return PrefsHelper.getPrefBoolean(context, "pp_permission_data", "pp_error_log");
    }

    public static void setErrorLog(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.setPrefBoolean(context, "pp_permission_data", "pp_error_log", flag);
    }

    /**
     * The start-permissions flags for ppsdk, beacon, geoarea and wifi are stored under separate
     * keys, so setting one does not change another.
     */
    public static boolean isStartPermissionsPpsdkFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return PrefsHelper.getPrefBoolean(context, "pp_permission_data", "pp_start_permissions_ppsdk_flag");
    }

    public static void setStartPermissionsPpsdkFlag(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.setPrefBoolean(context, "pp_permission_data", "pp_start_permissions_ppsdk_flag", flag);
    }

    /**
     * Remote-stop flags are kept apart from start flags, so a feature can have both its start flag
     * and its remote-stop flag set to true at once. Any precedence between them is left to the
     * callers.
     */
    public static boolean isRemoteStopPpsdkFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return PrefsHelper.getPrefBoolean(context, "pp_permission_data", "pp_remote_stop_ppsdk_flag");
    }

    public static void setRemoteStopPpsdkFlag(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.setPrefBoolean(context, "pp_permission_data", "pp_remote_stop_ppsdk_flag", flag);
    }

    /**
     * Beacon remote stop and beacon start permissions sit under separate keys and are read and
     * written independently.
     */
    public static boolean isRemoteStopBeaconFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return PrefsHelper.getPrefBoolean(context, "pp_permission_data", "pp_remote_stop_beacon_flag");
    }

    public static void setRemoteStopBeaconFlag(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.setPrefBoolean(context, "pp_permission_data", "pp_remote_stop_beacon_flag", flag);
    }

    public static boolean isStartPermissionsBeaconFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return PrefsHelper.getPrefBoolean(context, "pp_permission_data", "pp_start_permissions_beacon_flag");
    }

    public static void setStartPermissionsBeaconFlag(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.setPrefBoolean(context, "pp_permission_data", "pp_start_permissions_beacon_flag", flag);
    }

    /**
     * enable and disable fix the value to true or false, so together the pair acts as a setter for
     * pp_beacon_start_flag, which isBeaconStartFlag reads back.
     */
    public static void enableBeaconStartFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.setPrefBoolean(context, "pp_permission_data", "pp_beacon_start_flag", true);
    }

    public static void disableBeaconStartFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.setPrefBoolean(context, "pp_permission_data", "pp_beacon_start_flag", false);
    }

    public static boolean isBeaconStartFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return PrefsHelper.getPrefBoolean(context, "pp_permission_data", "pp_beacon_start_flag");
    }

    /**
     * The geoarea group repeats the beacon layout with geoarea keys. A copied key that still named
     * beacon would silently merge the two features' flags.
     */
    public static boolean isRemoteStopGeoareaFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return PrefsHelper.getPrefBoolean(context, "pp_permission_data", "pp_remote_stop_geoarea_flag");
    }

    public static void setRemoteStopGeoareaFlag(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.setPrefBoolean(context, "pp_permission_data", "pp_remote_stop_geoarea_flag", flag);
    }

    public static boolean isStartPermissionsGeoareaFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return PrefsHelper.getPrefBoolean(context, "pp_permission_data", "pp_start_permissions_geoarea_flag");
    }

    public static void setStartPermissionsGeoareaFlag(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.setPrefBoolean(context, "pp_permission_data", "pp_start_permissions_geoarea_flag", flag);
    }

    /**
     * Writes true under pp_geoarea_start_flag, the key isGeoareaStartFlag reads.
     */
    public static void enableGeoareaStartFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.setPrefBoolean(context, "pp_permission_data", "pp_geoarea_start_flag", true);
    }

    public static void disableGeoareaStartFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.setPrefBoolean(context, "pp_permission_data", "pp_geoarea_start_flag", false);
    }

    public static boolean isGeoareaStartFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return PrefsHelper.getPrefBoolean(context, "pp_permission_data", "pp_geoarea_start_flag");
    }

    public static boolean isRemoteStopWifiFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return PrefsHelper.getPrefBoolean(context, "pp_permission_data", "pp_remote_stop_wifi_flag");
    }

    public static void setRemoteStopWifiFlag(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.setPrefBoolean(context, "pp_permission_data", "pp_remote_stop_wifi_flag", flag);
    }

    /**
     * Time push is switched only by this remote-stop flag; no other key here refers to it.
     */
    public static boolean isRemoteStopTimePushFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return PrefsHelper.getPrefBoolean(context, "pp_permission_data", "pp_remote_stop_time_push_flag");
    }

    public static void setRemoteStopTimePushFlag(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.setPrefBoolean(context, "pp_permission_data", "pp_remote_stop_time_push_flag", flag);
    }

    /**
     * Wifi follows the same three-flag layout as beacon and geoarea, alongside its own remote-stop
     * key above.
     */
    public static boolean isStartPermissionsWifiFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return PrefsHelper.getPrefBoolean(context, "pp_permission_data", "pp_start_permissions_wifi_flag");
    }

    public static void setStartPermissionsWifiFlag(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.setPrefBoolean(context, "pp_permission_data", "pp_start_permissions_wifi_flag", flag);
    }

    /**
     * Fixed-value writer, paired with disableWifiStartFlag and read by isWifiStartFlag.
     */
    public static void enableWifiStartFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.setPrefBoolean(context, "pp_permission_data", "pp_wifi_start_flag", true);
    }

    public static void disableWifiStartFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.setPrefBoolean(context, "pp_permission_data", "pp_wifi_start_flag", false);
    }

    public static boolean isWifiStartFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return PrefsHelper.getPrefBoolean(context, "pp_permission_data", "pp_wifi_start_flag");
    }

    /**
     * Unlike the per-feature start flags, the service start flag takes its value as a parameter
     * rather than through enable and disable methods.
     */
    public static void setServiceStartFlag(Context context, boolean value) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.setPrefBoolean(context, "pp_permission_data", "pp_service_start_flag", value);
    }

    public static boolean isServiceStartFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return PrefsHelper.getPrefBoolean(context, "pp_permission_data", "pp_service_start_flag");
    }

    /**
     * The paused state is written under pp_paused_flag in the same file as the other switches.
     */
    public static void setPausedFlag(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.setPrefBoolean(context, "pp_permission_data", "pp_paused_flag", flag);
    }
}
