package jp.evvetro.android.logger.task

import android.content.Context
import java.util.Date

/**
 * A logger task run by TaskUtil. TaskUtil hands it the previous run time, the current time and
 * the interval (minutes) before calling doTask; doTask returns true when it ran.
 */
abstract class BaseTask {
    lateinit var context: Context
    var prevDate: Date? = null
    var nowDate: Date? = null
    var interval: Int = 0

    fun setTimes(context: Context, prevDate: Date?, nowDate: Date, interval: Int) {
        this.context = context
        this.prevDate = prevDate
        this.nowDate = nowDate
        this.interval = interval
    }

    /**
     * True when the task has never run, the interval has passed, or the clock went back.
     */
    fun isDue(): Boolean {
        val prev = prevDate ?: return true
        val now = nowDate ?: return true
        val diff = now.time - prev.time
        return diff < 0 || diff >= interval * 60 * 1000L
    }

    abstract fun doTask(): Boolean

    companion object {
        /**
         * The next run time: one interval after this run when it was due, otherwise one interval
         * after the previous run. Null when the task has no interval.
         */
        fun calculateNextTime(task: BaseTask): Date? {
            if (task.interval <= 0) return null
            val base = (if (task.isDue()) task.nowDate else task.prevDate) ?: return null
            return Date(base.time + task.interval * 60 * 1000L)
        }
    }
}
