/*
 * Schedules and cancels the exact wake-up alarms that deliver the "beacon_detect_alarm" and
 * "beacon_interval_alarm" broadcasts to PPScheduleReceiver. A single shared instance, reached
 * through the companion's synchronized getter, caches the system AlarmManager on first use. Every
 * call rebuilds its PendingIntent through createPendingIntent, which gives each alarm its identity
 * from its action alone. scheduleIntervalAlarm clears both actions before arming the interval one,
 * so at most one of these alarms is left pending after it runs.
 */
package jp.evvetro.android.beacon.schedule

import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import jp.evvetro.android.tasks.PPScheduleReceiver

/**
 * Beaconチエック予約処理用の AlarmManager を取得します。
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
class BeaconDetectAlarmManager private constructor() {
    /**
     * Filled lazily by getAlarmManager from the first Context passed in, then reused for later
     * calls.
     */
    private var alarmManager: AlarmManager? = null

    /**
     * Beaconチエック用の AlarmManager に登録された アラーム(PPScheduleReceiver が動作する PendingIntent) を削除します。
     *
     * @param context [Context]コンテキスト
     */
    fun cancelAlarms(context: Context) {
        val alarmManager = getAlarmManager(context)
        // The two PendingIntents share request code 0 and target class, so only the action string
        // tells them apart; cancelling each clears whichever of the two alarms is set.
        alarmManager.cancel(createPendingIntent(context, "beacon_detect_alarm"))
        alarmManager.cancel(createPendingIntent(context, "beacon_interval_alarm"))
    }

    /**
     * Beaconチエック用の AlarmManager に アラーム(PPScheduleReceiver が動作する PendingIntent) を登録します。
     *
     * @param context [Context]コンテキスト
     * @param time    アラーム開始時間(ミリ秒)
     */
    fun scheduleIntervalAlarm(context: Context, time: Long) {
        val alarmManager = getAlarmManager(context)
        // Both actions are cleared first, so a pending detect alarm cannot fire alongside the new
        // interval alarm.
        alarmManager.cancel(createPendingIntent(context, "beacon_detect_alarm"))
        alarmManager.cancel(createPendingIntent(context, "beacon_interval_alarm"))
        // RTC_WAKEUP reads time as wall-clock milliseconds since the epoch and wakes the device
        // when it fires; setExact asks for delivery at that moment rather than a batched window.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, createPendingIntent(context, "beacon_interval_alarm"))
    }

    /**
     * Beaconチエック用の AlarmManager を取得します。
     *
     * @param context [Context]コンテキスト
     * @return AlarmManager
     */
    @Synchronized
    fun getAlarmManager(context: Context): AlarmManager {
        // Synchronized, so concurrent first calls still store one AlarmManager.
        if (alarmManager == null) {
            alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        }
        return alarmManager!!
    }

    companion object {
        private var currentInstance: BeaconDetectAlarmManager? = null

        /**
         * シングルトンインスタンスを取得します。
         */
        @get:Synchronized
        val instance: BeaconDetectAlarmManager
            get() {
                // Lazy creation under the synchronized getter yields one shared instance per
                // process.
                if (currentInstance == null) {
                    currentInstance = BeaconDetectAlarmManager()
                }
                return currentInstance
                        ?: throw TypeCastException("null cannot be cast to non-null type jp.evvetro.android.beacon.schedule.PPBeaconDetectAlarmManager")
            }

        /**
         * 内部クラス(PPScheduleReceiver)が動作する PendingIntent を作成します。
         *
         * @param context [Context]コンテキスト
         * @param action  Intent に設定するアクション
         * @return PendingIntent
         */
        @JvmStatic
        fun createPendingIntent(context: Context, action: String): PendingIntent {
            val intent = Intent(context, PPScheduleReceiver::class.java)
            intent.action = action
            // Request code 0 is the same for every action, so two intents that differ only in
            // action still map to separate PendingIntents; FLAG_IMMUTABLE keeps the intent
            // contents fixed once created.
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }
}
