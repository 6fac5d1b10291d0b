package jp.evvetro.android.logger.task

import android.net.Uri
import android.text.TextUtils
import jp.evvetro.android.logger.database.LoggingDBUtil
import jp.evvetro.android.logger.request.LoggerUrlBuilder
import jp.evvetro.android.logger.request.RequestUrlBuilder

/**
 * "vl_user": logs the user data once per interval as a query line (common parameters with the
 * exid, screen size and, when known, the advertising id). SendLogTask uploads it.
 */
class FetchUserDataTask : BaseTask() {
    override fun doTask(): Boolean {
        if (!isDue()) {
            return false
        }
        val builder = LoggerUrlBuilder(context, "vl_user")
        builder.uriBuilder.appendQueryParameter("screen", builder.getScreenSize())
        val advertisingId = RequestUrlBuilder.getAdvertisingId(context)
        if (!TextUtils.isEmpty(advertisingId)) {
            builder.uriBuilder.appendQueryParameter("adid", advertisingId)
        }
        LoggingDBUtil.insertLog(context, Uri.parse(builder.build()).encodedQuery ?: "")
        return true
    }
}
