/*
 * Keeps a periodic sync, one-off log-sending jobs and several wake-up alarms on JobScheduler and
 * AlarmManager. The two sync jobs are periodic, and their last start time is stored through
 * BatchPrefs. checkAlarms compares that time with an 8-hour window and re-creates the jobs once it
 * has passed. Each log job's ID is recorded in SendLogJobStore so cancelAllJobs and cancelTask can
 * remove it later. Every alarm is a broadcast to PPScheduleReceiver, told apart by its action and
 * request code. All jobs run in the service named by string, PPJobService.
 */
package jp.evvetro.android.schedule

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PersistableBundle
import java.util.Date
import jp.evvetro.android.util.DateUtils2
import jp.evvetro.android.notification.store.AppConfigPrefs
import jp.evvetro.android.notification.store.BatchPrefs
import jp.evvetro.android.notification.store.PermissionFlags
import jp.evvetro.android.notification.store.SendLogJobStore
import jp.evvetro.android.tasks.PPScheduleReceiver

/**
 * The singleton keeps the Context from the first getInstance call, and later calls reuse it
 * whatever context they pass.
 */
class PPScheduleManager private constructor(private val context: Context) {
    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: PPScheduleManager? = null

        @Synchronized
        fun getInstance(context: Context): PPScheduleManager {
            if (null == instance) {
                instance = PPScheduleManager(context)
            }
            return instance as PPScheduleManager
        }
    }

    // More than 8 hours have passed since the given time
    private fun isExpired(time: Long, now: Long): Boolean {
        // A cleared time of 0 always counts as expired, because 0 + 28800000 is far below any
        // current clock.
        return time + 28800000L < now
    }

    /**
     * The delay is relative, so timeMills is a latency in milliseconds and not a wall-clock time.
     * The job persists across reboots and needs some network.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun scheduleJob(jobId: Int, timeMills: Long, extras: PersistableBundle): Int {
        try {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return JobScheduler.RESULT_FAILURE

            val builder = JobInfo.Builder(jobId, ComponentName(context, "jp.evvetro.android.schedule.PPJobService"))

            builder.setPersisted(true)
            builder.setMinimumLatency(timeMills)
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            builder.setExtras(extras)

            return scheduler.schedule(builder.build())
        } catch (ex: Exception) {
            ex.message
        }
        return JobScheduler.RESULT_FAILURE
    }

    /**
     * The job repeats every 15 minutes (900000 ms), and from Android N on it may run within a
     * 5-minute (300000 ms) flex window at the end of each period.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun schedulePeriodicJob(jobId: Int, requiredNetworkOnly: Boolean, extras: PersistableBundle): Int {
        try {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return JobScheduler.RESULT_FAILURE

            val builder = JobInfo.Builder(jobId, ComponentName(context, "jp.evvetro.android.schedule.PPJobService"))
            builder.setPersisted(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setPeriodic(900000L, 300000L)
            } else {
                builder.setPeriodic(900000L)
            }
            // Passing true means any network is required, and false means no network is required.
            if (requiredNetworkOnly) {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            } else {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
            }
            builder.setExtras(extras)

            return scheduler.schedule(builder.build())
        } catch (ex: Exception) {
            ex.message
        }
        return JobScheduler.RESULT_FAILURE
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun cancelJob(jobId: Int) {
        try {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return

            scheduler.cancel(jobId)
        } catch (ex: Exception) {
            ex.message
        }
    }

    /**
     * Formats the time but discards the result, then sets a one-shot exact-clock wake-up. Setting
     * the same pending intent again replaces the earlier alarm.
     */
    private fun scheduleUpdateAlarm(timeMills: Long) {
        DateUtils2.formatDate(Date(timeMills), "yyyy/MM/dd HH:mm:ss")
        try {
            val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val intent = Intent(context, PPScheduleReceiver::class.java!!)
            intent.action = "jp.pp.android.schedulemanager.update.time"
            intent.setPackage(context.packageName)
            val pendingIntent = PendingIntent.getBroadcast(context, -334, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            alarm.set(AlarmManager.RTC_WAKEUP, timeMills, pendingIntent)
        } catch (ex: Exception) {
            ex.message
        }
    }

    /**
     * Sets a one-shot alarm one hour (3600000 ms) from now, which replaces any pending batch-check
     * alarm.
     */
    private fun scheduleBatchCheck() {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent(context, PPScheduleReceiver::class.java!!)
        intent.action = "jp.pp.android.schedulemanager.batch.job.check"
        intent.setPackage(context.packageName)
        val pendingIntent = PendingIntent.getBroadcast(context, -324, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val started = Date().time
        alarm.set(AlarmManager.RTC_WAKEUP, started + 3600000L, pendingIntent)
    }

    // ***** API *****
    @Synchronized
    fun start() {
        // The periodic jobs and stored times are cleared only when the start-permission flag is
        // false, but stored log jobs are cancelled in every case.
        if (!PermissionFlags.isStartPermissionsPpsdkFlag(context)) {
            resetAlarms()
        }
        cancelAllJobs()
    }

    @Synchronized
    fun cancelTask(jobId: Int) {
        // Cancels the job in the system and also removes its stored record.
        cancelJob(jobId)
        SendLogJobStore.INSTANCE.removeJob(context, jobId)
    }

    @Synchronized
    fun scheduleSync(time: Long) {
        val curRealAlarmBatch = BatchPrefs.getDoTime(context, false)
        // The current time is taken here; the argument is not used
        val now = Date().time

        // 現在時刻が、被っていたら何もせず終了
        if (0L != curRealAlarmBatch && curRealAlarmBatch + 28800000L >= now && curRealAlarmBatch <= now) {
            return
        }
        // Real のみ
        val extras = PersistableBundle()
        // Job 3585 gets flag 0 and needs a network. Job 3586 gets flag 1 and runs without a
        // network.
        extras.putInt("BUNDLE_JOB_TASK_NETWORK_FLAG", 0)
        var resultReal = schedulePeriodicJob(3585, true, extras)
        // Both
        val extrasBoth = PersistableBundle()
        extrasBoth.putInt("BUNDLE_JOB_TASK_NETWORK_FLAG", 1)
        val resultBoth = schedulePeriodicJob(3586, false, extrasBoth)

        // The start time is written to both keys only when both jobs schedule. If either fails,
        // the stored times stay as they were, so the next call tries again.
        if (JobScheduler.RESULT_SUCCESS == resultReal && JobScheduler.RESULT_SUCCESS == resultBoth) {
            scheduleUpdateAlarm(Date().time + 60000L)
            scheduleBatchCheck()
            BatchPrefs.setDoTime(context, now, true)
            BatchPrefs.setDoTime(context, now, false)
        }
    }

    @Synchronized
    fun scheduleLog(type: String, time: Long) {
        // Any type other than "IMP" shares job ID 3589, so a new log of that kind replaces the
        // previous one.
        val jobId = if ("IMP" == type) 3588 else 3589
        // A target time 5 minutes ahead gives a latency of 300000 ms.
        val timeMills = time - Date().time
        val extras = PersistableBundle()
        extras.putString("intent_key_send_log_type", type)
        val result = scheduleJob(jobId, timeMills, extras)
        // The job is recorded only after the scheduler accepts it, so cancelAllJobs sees only jobs
        // that were scheduled.
        if (JobScheduler.RESULT_SUCCESS == result) {
            SendLogJobStore.INSTANCE.addJob(context, jobId, time, type)
        }
    }

    @Synchronized
    fun cancelAllJobs() {
        val sendLogJobIds = SendLogJobStore.INSTANCE.getJobIds(context)
        sendLogJobIds.size
        for (jobId in sendLogJobIds) {
            cancelJob(jobId!!)
        }
        SendLogJobStore.clearSendLogJobs(context)
    }

    /**
     * Returns false only if looking up the alarm service or setting the alarm throws.
     */
    fun scheduleResetAlarm(time: Long): Boolean {
        try {
            val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, PPScheduleReceiver::class.java!!)
            intent.action = "detect_reset_alarm"
            intent.setPackage(context.packageName)
            val pendingIntent = PendingIntent.getBroadcast(context, -344, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            alarm.set(AlarmManager.RTC_WAKEUP, time, pendingIntent)
        } catch (ex: Exception) {
            ex.message
            return false
        }
        return true
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Synchronized
    fun checkAlarms() {
        try {
            val now = Date().time
            val curRealAlarmBoth = BatchPrefs.getDoTime(context, true)
            val curRealAlarmBatch = BatchPrefs.getDoTime(context, false)

            DateUtils2.formatMillis(curRealAlarmBoth, "yyyy/MM/dd HH:mm:ss.SSS")
            DateUtils2.formatMillis(curRealAlarmBatch, "yyyy/MM/dd HH:mm:ss.SSS")

            // If either stored start time is more than 8 hours old, both jobs are torn down and
            // scheduled again. Because resetAlarms zeroes both times first, the early-return guard
            // in scheduleSync cannot skip this.
            if (isExpired(curRealAlarmBoth, now) || isExpired(curRealAlarmBatch, now)) {
                resetAlarms()
                scheduleSync(now)
            }
            // Re-arms the one-hour check on every call, even when nothing had expired.
            scheduleBatchCheck()
        } catch (ex: Exception) {
            ex.message
        }
    }

    fun scheduleS3ListAlarm(): Boolean {
        try {
            val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, PPScheduleReceiver::class.java!!)
            intent.action = "get_s3_list_alarm"
            intent.setPackage(context.packageName)
            val pendingIntent = PendingIntent.getBroadcast(context, -364, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val lastRequestTime = BatchPrefs.getS3ListRequestTime(context)
            // The next request is the last request time plus the configured interval. With a last
            // time of 0, the target is already past, and AlarmManager delivers an alarm set in the
            // past right away.
            val nextRequestTime = lastRequestTime + AppConfigPrefs.getS3ListUpdateInterval(context)
            DateUtils2.formatMillis(nextRequestTime, "yyyy/MM/dd HH:mm:ss.SSS")
            alarm.set(AlarmManager.RTC_WAKEUP, nextRequestTime, pendingIntent)
        } catch (ex: java.lang.Exception) {
            ex.message
            return false
        }
        return true
    }

    @Synchronized
    private fun resetAlarms() {
        cancelJob(3586)
        cancelJob(3585)
        BatchPrefs.setDoTime(context, 0L, false)
        BatchPrefs.setDoTime(context, 0L, true)
    }
}
