/*
 * Keeps a persisted, time-ordered queue of repeating background tasks and hands back the ones that
 * are due. addTask sorts each entry into place with a binary-search insert, and every change is
 * written to jobs.obj under the app files directory. The constructor reloads that file and asks
 * PPScheduleManager to wake at the earliest trigger time. popDueTasks and popTasksByKeys remove
 * entries that are due, return their tasks and move repeating entries forward by their interval.
 * Mutations run under the shared companion lock, and getInstance keeps a single instance whose
 * Context it swaps on later calls.
 */
package jp.evvetro.android.tasks

import android.annotation.SuppressLint
import android.content.Context
import jp.evvetro.android.schedule.PPScheduleManager
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtils2
import jp.evvetro.android.util.LocalFileStore
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.LinkedList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * バックグラウンドタスクのスケジューラ。
 * 同一アプリ内で一つのインスタンスが使用される。
 */
class PPTaskScheduler private constructor(
    private var context: Context
) {

    /** スケジュールしたタスク一覧（ソート済み）*/
    var scheduleList: LinkedList<ScheduledTaskInfo> = LinkedList()

    /**
     * Orders entries by triggerTime, earliest first; entries with equal times compare as 0, so
     * binarySearch may land on any one of them.
     */
    class TaskTimeComparator : Comparator<ScheduledTaskInfo> {
        /**
         * Comparing by scheduled time.
         *
         * This comparator can sort the tasks by the time when
         * this is to be scheduled.
         *
         * @param object1 Left argument of the two compared arguments.
         * @param object2 Right argument of the two compared arguments.
         * @return
         * Positive integer if object1 is greater than object2, negative if object1 is
         * less than object2. Zero if object1 is equal to object2.
         */
        override fun compare(object1: ScheduledTaskInfo, object2: ScheduledTaskInfo): Int {
            // Compares the Long values directly, so the sign is right for any pair of times; for
            // example, 5000 against 2000 gives 1.
            val left: Long = object1.triggerTime
            val right: Long = object2.triggerTime
            return if (left == right){
                0
            }else if (left > right){
                1
            }else{
                -1
            }
        }
    }

    /** タイムコンパレータ */
    private val timeComparator = TaskTimeComparator()

    /**
     * 固定サイズ(3)のスレッドプール。
     */
    private var executor: ExecutorService

    /**
     * Property initializers run first, so scheduleList and timeComparator already exist here;
     * executor is assigned only in this block.
     */
    init {
        executor = Executors.newFixedThreadPool(3)
        // loadJobs must run before scheduleList is read; if it fails it returns false and the
        // empty list from the initializer stays.
        loadJobs()

        // 先頭タスクの時刻でスケジュールする
        if (scheduleList.size > 0) {
            val sz = scheduleList.size
            // Index 0 holds the earliest trigger because every insert keeps the list sorted.
            val firstTask: ScheduledTaskInfo = scheduleList.get(0)
            PPScheduleManager.getInstance(context).scheduleSync(firstTask.triggerTime)
        }
    }

    /**
     * Inserts the tasks in the queue.
     *
     * This inserts the task in the queue and returns the inserted index.
     * This function assumes that the queue is already sorted by the schedule time.
     * This function does not hold any locks internally.
     *
     * @param scheduleTask
     * Task information to be inserted.
     * @return
     * The index where the task is inserted.
     */
    private fun insertTask(scheduleTask: ScheduledTaskInfo): Int {
        // まず2分検索する
        val key = scheduleTask.taskKey
        // binarySearch returns a match index or -(insertionPoint)-1; with times [100, 300] and a
        // new 200 it returns -2, so idx becomes 1. On an equal time the new entry goes before the
        // match it found.
        var idx = Collections.binarySearch(scheduleList, scheduleTask, timeComparator)
        if (idx < 0) {
            // 適切なindexを返す
            idx = -1 - idx
        }
        scheduleList.add(idx, scheduleTask)
        // A result of 0 means the new entry is now the earliest, which callers use to decide
        // whether to reschedule the wake-up.
        return idx
    }

    /**
     * 実行時刻が到来したタスクをリストから取り出して返す。
     * 繰り返し間隔が設定されたタスクは次回の時刻で再登録し、
     * 先頭のタスクの時刻でスケジュールし直す。
     *
     * @param date
     * the current time.
     * @return
     * 実行するタスクの一覧
     */
    fun popDueTasks(date: Date): MutableList<ScheduledTask> {
        val strTime = DateUtils2.formatDate(date, "yyyy/MM/dd HH:mm:ss")
        // ロックをかける
        synchronized(PPTaskScheduler.lock) {
            val sz = scheduleList.size
            val tList = ArrayList<ScheduledTask>()
            val intervalTaskList = ArrayList<ScheduledTaskInfo>()
            val nowTime = date.time
            if (AppMeta.isSdkDevelop(context)) {
                for (t in scheduleList) {
                    val key = t.taskKey
                    val triggerText = DateUtils2.formatMillis(t.triggerTime, "yyyy/MM/dd HH:mm:ss")
                    val taskText = t.scheduleTask.toString()
                }
            }
            // 実行タイムが到来したタスクを取得
            while (scheduleList.size > 0) {
                val t = scheduleList.first
                if (t == null || t.triggerTime > nowTime) {
                    // タイム未達成
                    break
                }

                val taskText = t.scheduleTask.toString()
                scheduleList.removeAt(0)
                intervalTaskList.add(t)
            }
            val sz2 = intervalTaskList.size
            for (i in 0 until sz2) {
                val t = intervalTaskList[i]
                val p = t.scheduleTask!!
                tList.add(p)

                // 次のスケジュール
                t.triggerTime = t.intervalMillis + nowTime
            }
            var maxT: ScheduledTaskInfo? = null
            for (i in intervalTaskList) {
                val inval = i.intervalMillis
                // An interval of 0 marks a one-shot entry: it is returned but not put back.
                if (0L != inval) {
                    val ins = insertTask(i)
                    // If several re-added entries land at index 0, the last one wins, and it is
                    // the current head.
                    if (ins == 0) {
                        // 時刻が一番先
                        maxT = i
                    }
                }
            }
            // When nothing re-added became the head, the wake-up follows the existing head; if the
            // list is empty, no wake-up is requested.
            if (maxT == null && scheduleList.size > 0) {
                maxT = scheduleList.first
            }
            if (maxT != null) {
                PPScheduleManager.getInstance(context)
                    .scheduleSync(maxT.triggerTime)
            }
            // Saved while still holding the lock, so the file matches the list this call leaves
            // behind.
            saveJobs()
            return tList
        }
    }

    /**
     * 指定キーのタスクのうち、5分以内に実行予定のものを取り出し、次回の時刻で再登録する
     */
    fun popTasksByKeys(taskKeyList: List<String>, date: Date): MutableList<ScheduledTask> {
        val ks = taskKeyList.toString()
        val strTime = DateUtils2.formatDate(date, "yyyy/MM/dd HH:mm:ss")
        // ロックをかける
        synchronized(PPTaskScheduler.lock) {
            val sz = scheduleList.size
            val tList = ArrayList<ScheduledTask>()
            val nowTime = date.time
            if (AppMeta.isSdkDevelop(context)) {
                for (t in scheduleList) {
                    val key = t.taskKey
                    val triggerText = DateUtils2.formatMillis(t.triggerTime, "yyyy/MM/dd HH:mm:ss")
                    val taskText = t.scheduleTask.toString()
                }
            }
            // Counts matched keys so the scan can end once every requested key has been found
            // once.
            var hitCount = 0
            val work = LinkedList<ScheduledTaskInfo>()
            // Iterates a copy because scheduleList is changed inside the loop; iterating it
            // directly would throw ConcurrentModificationException.
            work.addAll(scheduleList)
            for (ti in work) {
                val key = ti.taskKey
                for (k in taskKeyList) {
                    if (ti.taskKey == k) {
                        // ヒット(処理対象)
                        // 5分以内に実行予定のものは前倒しで実施
                        if (ti.triggerTime - 300000 <= nowTime) {
                            val sd: ScheduledTask = ti.scheduleTask!!
                            tList.add(sd)
                            // 次回の時刻で再登録する
                            scheduleList.remove(ti)
                            ti.triggerTime = ti.intervalMillis + nowTime
                            // The insert index is ignored, so this path does not ask
                            // PPScheduleManager for a new wake-up.
                            insertTask(ti)
                        }
                        hitCount++
                        break
                    }
                }
                if (taskKeyList.size == hitCount) {
                    // 処理完了
                    break
                }
            }
            saveJobs()
            return tList
        }
    }

    /**
     * スケジュール一覧をファイルに保存する。
     */
    fun saveJobs() {
        // Takes no lock itself; within this class it is called while the caller holds the lock.
        val listText = scheduleList.toString()
        val sz = scheduleList.size

        val dir = context.filesDir
        val fp = dir.path + "/ppsdk2/jobs.obj"
        try {
            //ファイルを開く
            val fos = FileOutputStream(fp)
            // Java serialization writes the whole LinkedList, so each scheduleTask must be
            // Serializable too; NotSerializableException is an IOException and is caught below,
            // leaving the in-memory list unchanged.
            val oos = ObjectOutputStream(fos)
            //書き込む
            oos.writeObject(scheduleList)
            //閉じる
            oos.close()
            fos.close()
        } catch (ex: IOException) {
            val err = ex.toString()
        }
    }

    /**
     * 一定間隔ごとに繰り返しタスクを登録する。
     *
     * @param taskKey
     * タスクの識別子。[ScheduledTaskInfo.taskKey]が[taskKey]と同一である場合は
     * 上書きされる。
     * @param scheduleTask
     * タスク
     * @param delayUntilFirstExecuteMillis
     * 初回の待ち時間
     * @param executeIntervalMillis
     * 繰り返しの間隔
     */
    fun addTask(taskKey: String?, scheduleTask: ScheduledTask?,
                delayUntilFirstExecuteMillis: Long, executeIntervalMillis: Long) {
        val nowTime: Long = System.currentTimeMillis()

        // Delay 0 with interval 3600000 makes the task due at once, then hourly.
        val aTime = nowTime + delayUntilFirstExecuteMillis
        val sTask = ScheduledTaskInfo()
        sTask.taskKey = taskKey
        sTask.scheduleTask = scheduleTask
        sTask.triggerTime = aTime
        sTask.intervalMillis = executeIntervalMillis
        synchronized(PPTaskScheduler.lock) {
            // リストから探して削除する。
            scheduleList.remove(sTask)
            // ソートしながらリストに再登録する。
            val ins = insertTask(sTask)
            // The wake-up is only moved when the new entry becomes the earliest.
            if (ins == 0) {
                // 時刻が一番先
                PPScheduleManager.getInstance(context).scheduleSync(sTask.triggerTime)
            }
            saveJobs()
        }
    }

    /**
     * 保存されたスケジュール一覧をファイルから読み込む。
     */
    fun loadJobs(): Boolean {
        val dir = context.filesDir
        val fp = dir.path + "/ppsdk2/jobs.obj"
        var fis: FileInputStream? = null
        var ois: ObjectInputStream? = null
        // Any exception, such as a missing file, a class mismatch or bad data, gives false and
        // leaves scheduleList as it was.
        return try {
            fis = FileInputStream(fp)
            ois = ObjectInputStream(fis)
            val ini = ois.readObject() // パースが失敗した場合に例外が発生する
            // as? only checks for LinkedList; the element type is not checked, and any other
            // object yields an empty list.
            scheduleList = (ini as? LinkedList<ScheduledTaskInfo>)?: LinkedList()

            val listText = scheduleList.toString()
            true
        } catch (ex: Exception) {
            false
        } finally {
            // Each stream is closed in its own try, so a failure closing one does not skip the
            // other.
            try {
                ois?.close()
            } catch (ex: Exception) {
            }

            try {
                fis?.close()
            } catch (ex: Exception) {
            }

        }
    }

    /**
     * 保存ファイルに対してファイル操作を行い、その結果を返す。
     */
    fun hasJobFile(): Boolean {
        var result = false
        try {
            val pt = context.filesDir.path
            // Returns whatever LocalFileStore.deleteFile reports for the jobs file; any exception
            // gives false.
            result = LocalFileStore.deleteFile("/ppsdk2/jobs.obj", pt)
        } catch (ex: Exception) {
            result = false
        }

        return result
    }

    /**
     * スケジュールしたタスクの情報
     */
    class ScheduledTaskInfo : Serializable {
        /** 識別子  */
        var taskKey: String? = null

        /** 実施スケジュール  */
        var scheduleTask: ScheduledTask? = null

        /** 実施時間(ミリ秒)  */
        var triggerTime: Long = 0

        /** 実施間隔(ミリ秒)  */
        var intervalMillis: Long = 0

        /**
         * Identity is the taskKey alone; two entries whose keys are both null are never equal, not
         * even an entry to itself.
         */
        override fun equals(other: Any?): Boolean {
            if (other == null) {
                return false
            }
            if (other !is ScheduledTaskInfo) {
                return false
            }
            val o = other as ScheduledTaskInfo
            return if (taskKey != null && o.taskKey != null) {
                taskKey == o.taskKey
            }else {
                false
            }
        }

        override fun hashCode(): Int {
            // Consistent with equals: entries that are equal share a key and so a hash.
            return taskKey?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "taskKey:" + taskKey + " scheduleTask:" + scheduleTask
        }

        companion object {
            /**
             * readObject checks this value against the one stored in jobs.obj; a mismatch throws,
             * and loadJobs returns false.
             */
            private const val serialVersionUID = -5104158230199285306L
        }
    }

    companion object SchedulerCompanion {
        /**
         * A single monitor shared by the scheduling methods and getInstance.
         */
        val lock = Any()

        /**
         * The static instance keeps its Context alive for the life of the process.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: PPTaskScheduler? = null

        /**
         * シングルトンのインスタンスを取得する。
         * 既に生成済みの場合はContextを差し替える。
         * @param context
         * @return
         */
        fun getInstance(context: Context): PPTaskScheduler {
            synchronized(lock) {
                if (instance == null) {
                    instance = PPTaskScheduler(context)
                } else {
                    // Later calls only replace the Context used for file paths and
                    // PPScheduleManager; the list and executor are kept.
                    instance!!.context = context
                }
                return instance as PPTaskScheduler
            }
        }
    }


}
