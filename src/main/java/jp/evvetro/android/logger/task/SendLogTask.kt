package jp.evvetro.android.logger.task

import java.io.IOException
import java.util.Date
import jp.evvetro.android.logger.database.LocationStore
import jp.evvetro.android.logger.database.LoggingDBUtil
import jp.evvetro.android.logger.request.LoggerUrlBuilder
import jp.evvetro.android.logger.storage.DebugLogPrefs
import jp.evvetro.android.util.DateUtils2
import jp.evvetro.android.util.SystemInfo
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * "send_log_task": uploads the cached logs and location fixes older than now, one per line, to
 * the log host, and deletes them once the upload succeeded. A failed upload returns false, so
 * TaskUtil keeps the previous run time and the next round tries again.
 */
class SendLogTask : BaseTask() {
    override fun doTask(): Boolean {
        if (!isDue()) {
            return false
        }
        val now = nowDate ?: Date()
        val logs = LoggingDBUtil.getLogsBefore(context, now) ?: return false
        val locations = LocationStore.loadLocationsBefore(context, now.time) ?: return false
        val lines = ArrayList<String>()
        logs.mapTo(lines) { it.second }
        // Same lat_lon_accuracy_seconds form as the detail location parameter.
        locations.mapTo(lines) { "${it.latitude}_${it.longitude}_${it.accuracy}_${it.created / 1000}" }
        if (lines.isEmpty()) {
            return true
        }
        if (!post(LoggerUrlBuilder(context, "send_log").build(), lines.joinToString("\n"))) {
            return false
        }
        LoggingDBUtil.deleteLogsByIds(context, logs.map { it.first })
        LocationStore.deleteLocationsBefore(context, now.time)
        if (!SystemInfo.isProBuild) {
            DebugLogPrefs(context).appendSendLogHistory(DateUtils2.formatDate(now, "yyyy-MM-dd HH:mm:ss"), lines.size)
        }
        return true
    }

    private fun post(url: String, body: String): Boolean {
        return try {
            val request = Request.Builder().url(url)
                .post(body.toRequestBody("text/plain; charset=utf-8".toMediaType())).build()
            OkHttpClient().newCall(request).execute().use { it.isSuccessful }
        } catch (e: IOException) {
            false
        }
    }
}
