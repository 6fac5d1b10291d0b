/*
 * Broadcasts error-cause details inside the host app, but only when the app's metadata enables it.
 * The debug flag comes from AppMeta's cached metadata after AppMeta.initialize. When the flag is
 * on, the cause and notice id are always attached, and the notice data, daily count, last notice
 * date and each frequency setting are added only when supplied. The broadcast is limited to the
 * calling app's own package.
 */
package jp.evvetro.android.errorcause

import android.content.Context
import android.content.Intent
import jp.evvetro.android.PPErrorCause
import jp.evvetro.android.data.entity.Notification2
import jp.evvetro.android.notification.frequency.ErrorFrequency
import jp.evvetro.android.util.AppMeta

/**
 * ErrorCauseクラス
 */
object ErrorCauseNotifier {
    /**
     * エラー原因のBroadcast通知を行うメソッド
     * @param context UI Context
     * @param errorCause エラー原因
     * @param noticeData 通知可否判定情報
     * @param errorFrequency 頻度情報
     * @param countPerDay 配信回数
     * @param lastNoticeDate 最終の配信日時
     * @param noticeId お知らせID
     */
    @JvmStatic
    fun sendErrorCauseBroadcast(
        context: Context,
        errorCause: PPErrorCause,
        noticeData: Notification2?,
        errorFrequency: ErrorFrequency?,
        countPerDay: Int?,
        lastNoticeDate: String?,
        noticeId: String,
    ) {
        // Initialization runs before metaCache is read, so the flag check below sees the host
        // app's metadata.
        AppMeta.initialize(context)
        // The flag must be present and true; a missing key or a null cache gives false, and a
        // present value that is not a Boolean throws on the cast.
        val isDebugErrorCauseNotification = if (AppMeta.metaCache != null) AppMeta.metaCache!!
            .containsKey("PP_DEBUG_ERROR_CAUSE_NOTIFICATION") && AppMeta.metaCache!!["PP_DEBUG_ERROR_CAUSE_NOTIFICATION"] as Boolean
        else false
        if (isDebugErrorCauseNotification) {
            val intent = Intent().apply {
                action = "jp.evvetro.android.ERROR_CAUSE"
                putExtra("ppsdk_action_key_error_cause", errorCause)
                putExtra("ppsdk_action_key_notice_id", noticeId)
            }
            // Null optional arguments are left out of the intent entirely, so receivers must treat
            // a missing extra as not supplied.
            noticeData?.let { intent.putExtra("ppsdk_action_key_error_notice_data", it) }
            countPerDay?.let { intent.putExtra("ppsdk_action_key_count_per_day", it) }
            lastNoticeDate?.let { intent.putExtra("ppsdk_action_key_last_notice_date", it) }
            errorFrequency?.let {
                intent.putExtra("ppsdk_action_key_error_frequency_max_count", it.maxNoticeCount)
                intent.putExtra("ppsdk_action_key_error_frequency_user_interval", it.userPushIntervalTime)
                intent.putExtra("ppsdk_action_key_error_frequency_push_limit", it.pushLimit)
                intent.putExtra("ppsdk_action_key_error_frequency_push_interval", it.pushIntervalTime)
                intent.putExtra("ppsdk_action_key_error_frequency_ng_start", it.ngStartTime)
                intent.putExtra("ppsdk_action_key_error_frequency_ng_end", it.ngEndTime)
                intent.putExtra("ppsdk_action_key_error_frequency_re_push_count", it.repushUntilOpened)
            }
            // Restricting the intent to this package keeps the broadcast from reaching receivers
            // in other apps.
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
        }
    }
}
