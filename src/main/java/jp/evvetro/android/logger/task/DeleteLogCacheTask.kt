package jp.evvetro.android.logger.task

import java.util.Date
import jp.evvetro.android.logger.database.LocationStore
import jp.evvetro.android.logger.database.LoggingDBUtil
import jp.evvetro.android.notification.store.AppConfigPrefs

/**
 * "delete_cache_log": deletes the logger's cached logs and locations older than the cache log
 * lifetime (server setting cache_log_lifetime).
 */
class DeleteLogCacheTask : BaseTask() {
    override fun doTask(): Boolean {
        if (!isDue()) {
            return false
        }
        val now = nowDate ?: Date()
        val cutoff = Date(now.time - AppConfigPrefs.getCacheLogLifetime(context))
        LoggingDBUtil.deleteLogsBefore(context, cutoff)
        LocationStore.deleteLocationsBefore(context, cutoff.time)
        return true
    }
}
