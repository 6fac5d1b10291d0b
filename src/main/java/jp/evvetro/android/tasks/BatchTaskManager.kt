package jp.evvetro.android.tasks

import android.annotation.SuppressLint
import android.content.Context
import android.os.PowerManager
import java.io.Serializable
import java.util.Date
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.notification.store.AppConfigPrefs
import jp.evvetro.android.notification.store.BatchPrefs
import jp.evvetro.android.notification.store.PermissionFlags
import jp.evvetro.android.util.WakeLockManager

/**
 * バッチ系の処理を管理するクラス
 */
internal class BatchTaskManager private constructor(private var context: Context) {

    private val taskRunner = TaskExecutor()

    /**
     * シングルトンの実装をする
     */
    companion object {
        private val initLock = Any()
        // 初回インスタンス生成を行うロック

        @SuppressLint("StaticFieldLeak")
        // シングルトンインスタンス
        private var instance: BatchTaskManager? = null
        @JvmStatic
        fun setInstance(s: BatchTaskManager?) {
            instance = s
        }

        // ロック用オブジェクト
        val batchLock = Any()

        // 設定ファイルのバッチ実行時間キー一覧
        private val batchKeys = arrayOf(
            "batch.feedback",
            "batch.date",
            "batch.three.hour"
        )


        // バッチ実行のタスクキー一覧
        private val taskKeys = arrayOf(
            "prepare.send.feedback.task",
            "prepare.user.authentication.task",
            "prepare.three.hour.batch.task"
        )

        // タスクキーに対して永続化をするかの設定
        private val taskPersistFlags = booleanArrayOf(
            false,
            false,
            false
        )

        // タスクのクラスを指定する一覧
        private val taskClasses = arrayOf<Class<*>>(
            SendFeedbackTask::class.java,
            PrepareUserAuthenticationTask ::class.java,
            ThreeHourBatchTask::class.java
        )


        /**
         * 静的プロパティのBatchTaskManagerを取得する
         * また、BatchTaskManagerのインスタンスに対してコンテキストを更新する
         * 初回は静的プロパティのBatchTaskManagerを生成する
         */
        fun obtain(context: Context): BatchTaskManager {
            // The first call constructs the manager, whose init runs recordBatchTimes. Later calls
            // only replace the stored context with the newest one.
            synchronized(batchLock) {
                instance?.let {
                    updateContext(it, context)
                } ?: run {
                    setInstance(BatchTaskManager(context))
                }
            }
            return instance!!
        }

        /**
         * BatchTaskManagerに対してコンテキストを更新する
         */
        private fun updateContext(batchTaskManager: BatchTaskManager, context: Context) {
            batchTaskManager.context = context
        }

        /**
         * BatchTaskManager内部の実行時間タイムスタンプをセットし、実行対象のタスクを登録する
         * @param context コンテキスト
         * @param now 現在日時
         */
        @Synchronized
        fun recordBatchTimes(context: Context, now: Date) {
            var feedbackTime: Long?
            var activityTime: Long?
            var threeHourTime: Long?

            // 保存されたバッチの実行日付をセットする
            try {
                feedbackTime = BatchPrefs.getPrefs(context).getLong("batch.feedback", 0)
                activityTime = BatchPrefs.getPrefs(context).getLong("batch.date", 0)
                threeHourTime = BatchPrefs.getPrefs(context).getLong("batch.three.hour", 0)
            } catch (e: Exception) {
                // If the preferences cannot be read, every time falls back to 0 and every batch is
                // treated as due.
                feedbackTime = 0L
                activityTime = 0L
                threeHourTime = 0L
                EventSender.reportError(context, ExceptionWrapper.wrap(e))
            }
            // ジョブファイルが存在するかチェックする
            // ジョブファイルが存在しない場合、すべてのバッチを実行する
            var jobFileExists: Boolean = false
            PPTaskScheduler.getInstance(context).apply {
                if(loadJobs()) {
                    jobFileExists = true
                } else {
                    hasJobFile()
                    jobFileExists = false
                }
            }

            // Entry i must describe the same batch as batchKeys[i] and taskClasses[i]. 86400000 ms
            // is one day and 10800000 ms is three hours.
            val intervals = longArrayOf(
                AppConfigPrefs.getSendLogInterval(context).toLong(),
                86400000L,
                10800000L
            )

            // バッチ処理起動時間のチェック
            for (i in batchKeys.indices) {
                val key = batchKeys[i]

                // While the remote stop flag is set, only the three-hour batch is checked and
                // registered.
                if (PermissionFlags.isRemoteStopPpsdkFlag(context)
                    && key != "batch.three.hour"
                ) {
                    continue
                }
                val prevTime: Long? = when (key) {
                    "batch.feedback" -> feedbackTime
                    "batch.date" -> activityTime
                    "batch.three.hour" -> threeHourTime
                    else -> null
                }
                val interval = intervals[i]
                var ok = true
                // A time of 0 (never run, reset, or read failed) leaves ok true, so the batch
                // runs.
                if (prevTime != null && prevTime != 0L) {
                    // A saved time later than now means the device clock moved back, so the batch
                    // runs. Otherwise it runs only after interval plus one extra day: for the
                    // three-hour batch, 10800000 + 86400000 ms means the next run comes 27 hours
                    // after the previous one.
                    ok = if (now.time < prevTime) {
                        // 端末の日付が変更された場合(バッチ実行日付 > 現在日付)
                        true
                    } else if (prevTime + interval + 86400000L >= now.time) {
                        // 前回とインターバル +1日以内なら実行しない
                        false
                    } else {
                        // 上記以外はバッチを実行するようにする
                        true
                    }
                }

                // バッチ実行時間の保存
                if (ok) {
                    // The time is saved before the task is created. If registration below fails,
                    // the batch still waits a full interval before retrying.
                    BatchPrefs.setBatchTime(context, key, Date().time)
                }

                // ジョブファイルが存在しない場合は、実行時間を保存してバッチを実行する
                if (!jobFileExists && !ok) {
                    BatchPrefs.setBatchTime(context, key, Date().time)
                    ok = true
                }

                if (ok) {
                    var wakeLock: PowerManager.WakeLock? = null
                    var taskKey: String? = null
                    try {
                        // タスククラスの生成
                        val clazz = taskClasses[i]
                        // Each entry needs a public no-argument constructor and must implement
                        // ScheduledTask. Any failure is caught and reported below.
                        val task = clazz.newInstance() as ScheduledTask

                        val persistTask = taskPersistFlags[i]

                        if(persistTask){
                            // 最初の実行タスクを永続化する
                            val scheduler = PPTaskScheduler.getInstance(context)
                            if(task is Serializable) {
                                synchronized(PPTaskScheduler.lock) {
                                    scheduler.addTask("first_" + task.name, task, 0, 0)
                                }
                            } else {
                                task.toString()
                            }
                        }

                        taskKey = task.name
                        // The wake lock covers only the registration. The finally block releases
                        // it even when task creation fails, in which case taskKey is still null.
                        wakeLock = WakeLockManager.acquireWakeLock(context, taskKey)

                        task.defaultIntervalMillis
                        task.getIntervalMillis(context)

                        // タスクの実行スケジュールを登録する
                        val scheduler = PPTaskScheduler.getInstance(context)
                        val defaultIntervalMillis = task.defaultIntervalMillis
                        val intervalMillis = task.getIntervalMillis(context)
                        // Only Serializable tasks are added to the scheduler; other tasks are not
                        // registered.
                        if(task is Serializable) {
                            // Scheduler changes are made under PPTaskScheduler.lock.
                            synchronized(PPTaskScheduler.lock) {
                                scheduler.addTask(task.name,
                                    task,
                                    defaultIntervalMillis,
                                    intervalMillis)
                            }
                        } else {
                            task.toString()
                        }

                    } catch (e: Exception) {
                        EventSender.reportError(context, ExceptionWrapper.wrap(e))
                    } finally {
                        WakeLockManager.releaseWakeLock(taskKey, wakeLock)
                    }
                }

            }
        }

        /**
         * 各タスクをバッチタスク実行スケジュールから削除し、実行時間タイムスタンプをリセットする
         * @param context コンテキスト
         */
        @Synchronized
        fun resetBatchTimes(context: Context) {
            for (key in taskKeys) {
                // Under the remote stop flag, the three-hour task keeps its schedule and time,
                // matching recordBatchTimes, which still runs it.
                if (PermissionFlags.isRemoteStopPpsdkFlag(context)
                    && key == "prepare.three.hour.batch.task"
                ) {
                    continue
                }

                // 対象のタスクキーをバッチタスク実行スケジュールから削除する
                var scheduler = PPTaskScheduler.getInstance(context)
                synchronized(PPTaskScheduler.lock) {
                    val scheduledTaskInfo = PPTaskScheduler.ScheduledTaskInfo()
                    scheduledTaskInfo.taskKey = key
                    // Removal uses a fresh info holding only the task key. saveJobs follows so the
                    // removal also reaches the job file.
                    scheduler.scheduleList.remove(scheduledTaskInfo)
                    scheduler.saveJobs()
                }

                // A time of 0 makes the next recordBatchTimes treat this batch as never run.
                when (key) {
                    "prepare.send.feedback.task" ->
                        BatchPrefs.setBatchTime(context, "batch.feedback", 0)
                    "prepare.user.authentication.task" ->
                        BatchPrefs.setBatchTime(context, "batch.date", 0)
                    "prepare.three.hour.batch.task" ->
                        BatchPrefs.setBatchTime(context, "batch.three.hour", 0)
                }


            }
        }
    }

    /**
     * Creating the manager records batch times and registers due tasks right away.
     */
    init {
        synchronized(initLock) {
            // BatchTaskManagerの初期化を行う
            recordBatchTimes(context, Date())
        }
    }

    /**
     * バッチのタスクを実行する
     */
    @Synchronized
    fun runPendingTasks() {

        // When the service start flag is off, scheduled batch tasks are removed and their times
        // reset before due tasks are taken.
        if (!PermissionFlags.isServiceStartFlag(context)) {
            resetBatchTimes(context)
        }

        var pendingTasks = ArrayList<ScheduledTask>()
        // Tasks are taken from the scheduler as of the current time.
        var scheduledTasks = PPTaskScheduler.getInstance(context).popDueTasks(Date())
        scheduledTasks.size.let {
            for (v in scheduledTasks) {
                v.name
                pendingTasks.add(v)
            }
        }
        taskRunner.runAll(context, pendingTasks)
    }

    /**
     * バッチのタスクを実行する
     * @param taskKeyList 実行するタスクのキーリスト (タスクスケジュールから該当タスクだけ実行させたい場合に設定する)
     */
    @Synchronized
    fun runTasks(taskKeyList: List<String>): Boolean {
        taskKeyList.toString()

        // Only tasks whose keys are listed are taken from the schedule.
        var scheduledTasks = PPTaskScheduler.getInstance(context).popTasksByKeys(taskKeyList, Date())

        scheduledTasks.toString()

        taskRunner.runAll(context, scheduledTasks)

        return true
    }

}
