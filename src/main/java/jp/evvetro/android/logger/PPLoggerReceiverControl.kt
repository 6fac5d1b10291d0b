/*
 * Schedules and cancels wall-clock wake-up alarms that broadcast ACTION_NAME to this app's own
 * package only. Two independent PendingIntent slots are kept apart by request code: a job-check
 * alarm carrying the extra job_check_alarm, and a scheduled-run alarm with no extras. Registering
 * a slot again replaces its pending alarm rather than adding a second one, and cancelSendIntent
 * rebuilds the same action, package and request code so that it matches only the scheduled-run
 * slot.
 */
package jp.evvetro.android.logger

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar
import java.util.Locale

/**
 * 定時実行タイミング管理
 */
internal object PPLoggerReceiverControl {
    // ロガー用ブロードキャストのアクション名
    private const val ACTION_NAME = "jp.evvetro.android.logger.action.PP_LOGGER_ACTION"
    // ジョブチェックアラーム RequestCode
    private const val REQUEST_CODE_JOB_CHECK = -4360
    // 定時実行アラーム RequestCode
    private const val REQUEST_CODE_JOB = -3250

    /**
     * ジョブチェックアラームを登録
     * 1時間後に登録
     *
     * @param context Context
     */
    @JvmStatic
    fun registerJobCheckAlarm(context: Context) {
        val calendar = Calendar.getInstance(Locale.ENGLISH)
        // Adding to HOUR_OF_DAY rolls the date over, so 23:30 becomes 00:30 on the next day.
        calendar.add(Calendar.HOUR_OF_DAY, 1)
        val date = calendar.time
        val intent = Intent(ACTION_NAME)
        intent.setPackage(context.packageName)
        intent.putExtra("job_check_alarm", true)
        val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_JOB_CHECK,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // set() is inexact on current Android, so the broadcast may arrive somewhat after the
        // requested time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.time, pendingIntent)
    }

    /**
     * アラームを登録し定時実行
     *
     * @param context          Context
     * @param triggerAtMillis  定時実行日時
     */
    @JvmStatic
    fun sendIntent(context: Context, triggerAtMillis: Long) {
        val intent = Intent(ACTION_NAME)
        intent.setPackage(context.packageName)

        val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_JOB,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // RTC_WAKEUP reads triggerAtMillis as epoch milliseconds and wakes the device, and a time
        // already in the past fires immediately.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
    }

    /**
     * アラームを登録し定時実行
     *
     * @param context          Context
     */
    @JvmStatic
    fun sendIntentNow(context: Context) {
        val calendar = Calendar.getInstance(Locale.ENGLISH)
        val date = calendar.time
        // Passing the current instant makes the run fire right away through the same slot, which
        // replaces any scheduled run still pending.
        sendIntent(context, date.time)
    }


    /**
     * 既存の定時実行アラームを削除
     *
     * @param context          Context
     */
    @JvmStatic
    fun cancelSendIntent(context: Context) {
        val intent = Intent(ACTION_NAME)
        intent.setPackage(context.getPackageName())
        // Extras are ignored when PendingIntents are matched, so this finds the alarm set by
        // sendIntent, while the job-check alarm uses another request code and is left alone.
        val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_JOB,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }
}
