/*
 * Stores the beacon-departure alarm flag and reads the send-log alarm list in the "pp_alarm"
 * preferences file, delegating all storage to PrefsHelper.
 */
package jp.evvetro.android.notification.store;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class AlarmPrefs {
    public static final AlarmPrefs INSTANCE = new AlarmPrefs();

    private AlarmPrefs() {}

    /**
     * ビーコン離脱アラームフラグを設定します
     * @param context context
     * @param on ON/OFF
     */
    public static void setBeaconDepartAlarm(Context context, boolean on) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        PrefsHelper.setPrefBoolean(context, "pp_alarm", "pp_beacon_depart_alarm_flag", on);
    }

    /**
     * ビーコン離脱アラームフラグを取得します
     * @param context context
     * @return フラグの値
     */
    public static boolean isBeaconDepartAlarm(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return PrefsHelper.getPrefBoolean(context, "pp_alarm", "pp_beacon_depart_alarm_flag");
    }

    /**
     * Unlike the flag accessors, this reader does not null-check context before passing it to
     * PrefsHelper.
     */
    public static String getSendLogAlarmList(final Context context) {
        return PrefsHelper.getPrefString(context, "pp_alarm", "pp_send_log_alarm_list");
    }
}
