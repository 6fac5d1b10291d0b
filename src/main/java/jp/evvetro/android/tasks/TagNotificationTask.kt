/*
 * Decides whether notifications triggered by a tag event may be shown, and then shows them.
 * execute runs local permission and frequency checks and stores the sdkCall flag. It then either
 * fetches the notice list and hands it to dispatchNotificationSet, or leaves delivery to
 * sendTagRequest. dispatchNotifications takes the list-level frequency settings from the first
 * element and runs each remaining notice through dispatchNotification, which applies filters and
 * per-notice limits, displays the notice and records counts. Counters and last-sent dates are kept
 * in NotificationStore and NoticeRepository, and outcomes reach listeners through reportResult.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.text.TextUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.evvetro.android.PPErrorCause
import jp.evvetro.android.PPSettingsManager
import jp.evvetro.android.PPTagInf
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.control.TagSender
import jp.evvetro.android.errorcause.ErrorCauseNotifier
import jp.evvetro.android.errorcause.ManagerListenerDispatcher
import jp.evvetro.android.errorcause.NotificationDispatcher
import jp.evvetro.android.data.entity.Notification2
import jp.evvetro.android.store.NoticeRepository
import jp.evvetro.android.notification.NotificationData
import jp.evvetro.android.notification.NotificationHelper
import jp.evvetro.android.notification.NotificationList
import jp.evvetro.android.notification.condition.ConditionMap
import jp.evvetro.android.notification.frequency.ErrorFrequency
import jp.evvetro.android.notification.frequency.FrequencyConfigStore
import jp.evvetro.android.notification.frequency.NoticeFrequencyChecker
import jp.evvetro.android.notification.target.NoticeTarget
import jp.evvetro.android.request.NoticeListRequest
import jp.evvetro.android.request.UserInfoRequest
import jp.evvetro.android.util.DateUtils2
import jp.evvetro.android.util.NetworkUtils
import jp.evvetro.android.util.PhoneNumberValidator
import jp.evvetro.android.util.PushTokenUtils
import jp.evvetro.android.notification.store.NotificationStore
import jp.evvetro.android.notification.store.PrefsHelper
import jp.evvetro.android.notification.store.ProfilePrefs

class TagNotificationTask {

    /**
     * Handles one tag event. z is the sdkCall flag: it sends every reportResult to the SDK
     * listener when true and to the notification dispatcher when false. The failure codes raised
     * here are 1001 for a null argument, 1010 when notifications are not permitted, and 1012 for a
     * local frequency limit.
     */
    fun execute(context: Context?, inf: PPTagInf?, z: Boolean) {
        if (context == null || inf == null) {
            reportResult(1001, z)
        } else {
            if (!PushTokenUtils.isNotificationPermitted(context)) {
                reportResult(1010, z)
            } else {
                // todayCount stays 0 when the stored date is missing or not today. In that case
                // the daily counter and the database error counter are also cleared.
                val storedDate = getStoredDate(context)
                var todayCount = 0
                if (isValidDateString(storedDate)) {
                    todayCount = getTodayCount(context)
                } else {
                    resetCounters(context)
                }
                // The local daily-limit and quiet-time checks run only while the update interval
                // has not elapsed. Once it has elapsed, the request goes out with no local
                // frequency check.
                val loadConfig = FrequencyConfigStore.loadConfig(context)
                if (!NoticeFrequencyChecker.isUpdateIntervalElapsed(loadConfig)) {
                    if (!isUnderDailyLimit(
                            loadConfig,
                            todayCount,
                            storedDate
                        )
                    ) {
                        // For the daily limit, the broadcast carries the config, the current count
                        // and the stored date, with "-1" in place of a notice key.
                        reportResult(1012, z)
                        ErrorCauseNotifier.sendErrorCauseBroadcast(
                            context,
                            PPErrorCause(
                                PPErrorCause.ErrorKind.NOTIFICATION,
                                PPErrorCause.ErrorCause.FREQUENCY_LOCAL_PER_DAY
                            ), null, loadConfig, Integer.valueOf(todayCount), storedDate, "-1"
                        )
                        return
                    } else if (!isAllowedTime(loadConfig)) {
                        // Quiet time gives the same 1012 result, but the broadcast carries no
                        // count or date.
                        reportResult(1012, z)
                        ErrorCauseNotifier.sendErrorCauseBroadcast(
                            context,
                            PPErrorCause(
                                PPErrorCause.ErrorKind.NOTIFICATION,
                                PPErrorCause.ErrorCause.FREQUENCY_LOCAL_NG_TIME
                            ), null, loadConfig, null, null, "-1"
                        )
                        return
                    }
                }
                inf.targetTagDir
                inf.tagId
                inf.event
                // z is persisted under the PPTagNotificationTask preference group before either
                // request branch runs.
                PrefsHelper.setPrefBoolean(
                    context,
                    "PPTagNotificationTask",
                    "sdkCall",
                    z
                )
                val noticeListRequest = NoticeListRequest(context).apply {
                    setTagInfo(inf)
                }
                // When the device is online and not forced onto FCM, the notice list is fetched
                // within this call and dispatched directly. Otherwise sendTagRequest is used and
                // this method reports nothing further.
                if (NetworkUtils.isNetworkConnected(context) && !ProfilePrefs.isFcmCommunicationForced(
                        context
                    )
                ) {
                    dispatchNotificationSet(context, noticeListRequest.fetchNotices(), inf, z)
                    return
                }
                noticeListRequest.sendTagRequest()
                return
            }
        }
    }

    /**
     * Sends the impression event for an APPDATA_ONLY notice. dispatchNotification posts it to the
     * notification handler thread instead of running it on the caller's thread.
     */
    private class NotificationSendRunnable(
        private val data: NotificationData,
        private val context: Context,
        private val type: String?,
        private val beaconId: String?,
        private val event: String?
    ) : Runnable {

        /**
         * silent is set from sdkCall in dispatchNotifications and selects
         * sendImpressionWithPersist over sendImpression. Both calls get the literal "app" plus the
         * beacon kind, tag id and element id. Any exception is caught and dropped, so a failed
         * impression never reaches the caller.
         */
        override fun run() {
            try {
                if (!data.silent) {
                    EventSender.sendImpression(
                        context, data.tag,
                        data.title, data.message, "app",
                        type, beaconId, event
                    )
                } else {
                    EventSender.sendImpressionWithPersist(
                        context, data.tag,
                        data.title, data.message, "app",
                        type, beaconId, event
                    )
                }
            } catch (e2: Exception) {
                e2.message
            }
        }
    }

    companion object {

        /**
         * 通知送信処理.
         *
         * @param context アプリケーションコンテキスト
         * @param inf     タグ情報
         * @param data    通知データ本体
         * @return 結果
         */
        private fun dispatchNotification(
            context: Context,
            inf: PPTagInf,
            data: NotificationData,
            urls: HashMap<String, Array<String>>?,
            appNoticeList: MutableList<NotificationData>,
            todayCount: Int,
            freq: ErrorFrequency?
        ): Int {
            // Returns 0 when the notice is shown and 1004 when it is filtered out or has an
            // unsupported display mode. It returns 1012 when a frequency rule stops it, and every
            // 1012 also sends an error-cause broadcast. The steps run in this order: per-key day
            // reset, filters, then either the database-error shortcut or the repository-based
            // limits, then quiet time, display, the repository write and saveSendState. key is
            // data.tag throughout.
            val key = data.tag

            // 日付が変わっていればキー別通知回数をリセット
            val lastNoticedDate =
                NotificationStore.getLastNoticedDateFor(context, key)
            if (!isValidDateString(lastNoticedDate)) {
                NotificationStore.resetNoticeCount(context, key)
            }
            // A notice whose actions, style or url filter fails is dropped as 1004 before any
            // frequency rule is consulted.
            if (!passesFilters(context, data, urls)) {
                return 1004
            }

            // 以下送信処理
            val beaconType = inf.element?.kind
            val beaconId = inf.tagId
            val eventType = inf.element?.id
            // With 10 or more recorded database errors, the repository is neither read nor
            // written. Only the per-key limits from data.type are checked. The notice always goes
            // to the notification bar whatever its displayMode, and errorCount is saved unchanged.
            val errorCount = NotificationStore.getDatabaseErrorCount(context)
            // DBエラーが多い場合
            if (errorCount > 0
                && 10 <= errorCount
            ) {
                val message = urls
                if (!passesFilters(context, data, message)) {
                    return 1004
                }
                val keyNoticeCount = getCountByKey(context, data.tag)
                val type = data.type
                // noSettings is true when type is null or every frequency field is unset: zero
                // limits and intervals, and quiet times that are null or "00:00". For example,
                // pushLimit 0, both times "00:00", all intervals 0 and maxNoticeCount 0 skip both
                // checks below.
                val noSettings =
                    type == null || (type.pushLimit == 0 && (type.ngStartTime == null || "00:00" == type.ngStartTime) && (type.ngEndTime == null || "00:00" == type.ngEndTime) && type.pushIntervalTime == 0 && type.userPushIntervalTime == 0 && type.maxNoticeCount == 0)
                if (!noSettings) {
                    // The per-key daily limit uses this key's own count and last date, not the
                    // global daily counter.
                    if (!isUnderDailyLimit(
                            type,
                            keyNoticeCount,
                            lastNoticedDate
                        )
                    ) {
                        ErrorCauseNotifier.sendErrorCauseBroadcast(
                            context,
                            PPErrorCause(
                                PPErrorCause.ErrorKind.NOTIFICATION,
                                PPErrorCause.ErrorCause.FREQUENCY_PER_DAY
                            ),
                            null,
                            type,
                            keyNoticeCount,
                            lastNoticedDate,
                            data.tag
                        )
                        return 1012
                    }
                    if (!isAllowedTime(type)) {
                        ErrorCauseNotifier.sendErrorCauseBroadcast(
                            context,
                            PPErrorCause(
                                PPErrorCause.ErrorKind.NOTIFICATION,
                                PPErrorCause.ErrorCause.FREQUENCY_NG_TIME
                            ),
                            null, type, null, null, data.tag
                        )
                        return 1012
                    }
                }
                NotificationHelper.showNotification(
                    context, data, beaconType, beaconId, eventType
                )
                // todayCount + 1 becomes the new global daily count; the per-key counter is
                // advanced inside saveSendState.
                saveSendState(context, todayCount + 1, errorCount, data.tag)
                return 0
            }

            // 既存の通知を取得
            var existing = NoticeRepository.getNotice(context, key)
            val type = data.type

            // Repeat-send rules apply only to a key that was stored before and has a last-sent
            // date. A first send skips straight to the quiet-time check.
            if (existing != null && !TextUtils.isEmpty(lastNoticedDate)) {
                // This first check uses the list-level freq from the first list element. A null
                // freq, record or date makes isUnderNotificationLimit return true.
                val allowed = isUnderNotificationLimit(freq, existing, lastNoticedDate)
                if (!allowed) {
                    ErrorCauseNotifier.sendErrorCauseBroadcast(
                        context,
                        PPErrorCause(
                            PPErrorCause.ErrorKind.NOTIFICATION,
                            PPErrorCause.ErrorCause.FREQUENCY_PER_NOTIFICATION
                        ),
                        existing, freq, null, lastNoticedDate, key
                    )
                    return 1012
                }
                if (type != null) {
                    // resetIfNewDay may return a changed record. That record replaces existing for
                    // the opened-count check and for the later update.
                    existing = NoticeFrequencyChecker.resetIfNewDay(context, existing, type)
                    val limitCount = type.repushUntilOpened
                    // A repushUntilOpened of 0 means unlimited. Otherwise badgeCount must stay below
                    // it, e.g. limit 3 lets counts 0 to 2 through.
                    val passedOpenedLimit = limitCount == 0 || existing!!.badgeCount < limitCount
                    if (!passedOpenedLimit) {
                        ErrorCauseNotifier.sendErrorCauseBroadcast(
                            context,
                            PPErrorCause(
                                PPErrorCause.ErrorKind.NOTIFICATION,
                                PPErrorCause.ErrorCause.FREQUENCY_OPENED_COUNT
                            ),
                            existing, type, null, null, key
                        )
                        return 1012
                    }
                    // The per-key date is read again after resetIfNewDay, and the per-notification
                    // check below is skipped when that date is null.
                    val lastDate =
                        NotificationStore.getLastNoticedDateFor(context, key)
                    if (lastDate != null && !isUnderNotificationLimit(
                            type,
                            existing,
                            lastDate
                        )
                    ) {
                        ErrorCauseNotifier.sendErrorCauseBroadcast(
                            context,
                            PPErrorCause(
                                PPErrorCause.ErrorKind.NOTIFICATION,
                                PPErrorCause.ErrorCause.FREQUENCY_PER_NOTIFICATION
                            ),
                            existing, type, null, lastDate, key
                        )
                        return 1012
                    }
                    // Checks the per-key daily count against the notice's own pushLimit and
                    // pushIntervalTime.
                    val keyCount = getCountByKey(context, key)
                    if (!isUnderDailyLimit(type, keyCount, lastDate)) {
                        ErrorCauseNotifier.sendErrorCauseBroadcast(
                            context,
                            PPErrorCause(
                                PPErrorCause.ErrorKind.NOTIFICATION,
                                PPErrorCause.ErrorCause.FREQUENCY_PER_DAY
                            ),
                            null, type, keyCount, lastDate, key
                        )
                        return 1012
                    }
                }
            }

            // 通知時刻チェック
            if (type != null && !isAllowedTime(type)) {
                ErrorCauseNotifier.sendErrorCauseBroadcast(
                    context,
                    PPErrorCause(
                        PPErrorCause.ErrorKind.NOTIFICATION,
                        PPErrorCause.ErrorCause.FREQUENCY_NG_TIME
                    ),
                    null, type, null, null, key
                )
                return 1012
            }

            // 通知表示
            val mode = data.displayMode
            val isSystemBar = NotificationData.DisplayMode.NOTIFICATION_BAR == mode
            val isAppOnly = NotificationData.DisplayMode.APPDATA_ONLY == mode
            when {
                isSystemBar -> {
                    NotificationHelper.showNotification(
                        context, data, beaconType, beaconId, eventType
                    )
                }
                isAppOnly -> {
                    // APPDATA_ONLY notices are collected and passed to TagSender after the loop in
                    // dispatchNotifications. Their impression is sent on the notification thread.
                    appNoticeList.add(data)
                    val runnable = NotificationSendRunnable(
                        data, context, beaconType, beaconId, eventType
                    )
                    // アプリコンテキストセット
                    HandlerThreads.setAppContext(context)
                    HandlerThreads.postNotificationThread(runnable)
                }
                else -> {
                    return 1004
                }
            }
            val tagValue = inf.tagId

            // dbSuccess is the boolean returned by saveNotices or updateNotices. A new key gets a
            // record with priority 1, tagId as title, and today's yyyy-MM-dd date as channel id
            // (Japan locale, device time). An existing key gets its priority incremented and its
            // body set to the current UTC timestamp.
            val dbSuccess = if (existing == null) {
                val todayDataKey =
                    SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).format(Date())
                val noticeVo = Notification2().apply {
                    setNotificationId(key)
                    priority = 1
                    setTitle2(tagValue)
                    setChannelId(todayDataKey)
                }
                val tempNoticeVoList = ArrayList<Notification2>().apply {
                    add(noticeVo)
                }
                NoticeRepository.saveNotices(context, tempNoticeVoList)
            } else {
                val tempNoticeVoList = ArrayList<Notification2>()
                val priority = existing.priority
                existing.priority = priority + 1
                val dateStr = DateUtils2.formatUtcNow("yyyy/MM/dd HH:mm:ss.SSS")!!
                existing.setBody(dateStr)
                tempNoticeVoList.add(existing)
                NoticeRepository.updateNotices(context, tempNoticeVoList)
            }

            // A failed write adds one to the database error count. For example, 9 becomes 10,
            // which sends the next notice down the database-error path above.
            var errorCnt = errorCount
            if (!dbSuccess) errorCnt++
            saveSendState(context, todayCount + 1, errorCnt, key)
            return 0
        }

        /**
         * Called when the stored global date is not today. The last-noticed date itself stays
         * unchanged until the next saveSendState.
         */
        private fun resetCounters(context: Context) {
            NotificationStore.setNoticedCountDaily(context, 0)
            NotificationStore.setDatabaseErrorCount(context, 0)
        }

        private fun getTodayCount(context: Context): Int =
            NotificationStore.getNoticedCountDaily(context)

        private fun getStoredDate(context: Context): String? =
            NotificationStore.getLastNoticedDate(context)

        /**
         * count is the global daily count when called from execute and dispatchNotifications, and
         * a per-key count when called from dispatchNotification.
         */
        private fun isUnderDailyLimit(freq: ErrorFrequency?, count: Int, date: String?): Boolean {
            // A null freq or any exception counts as under the limit. A pushLimit or
            // pushIntervalTime of 0 disables that check, and the interval is checked only when a
            // date is known.
            try {
                freq ?: return true

                if (freq.pushLimit > 0 && NoticeFrequencyChecker.isCountWithinLimit(
                        freq.pushLimit,
                        count
                    )
                ) {
                    return false
                }
                if (freq.pushIntervalTime > 0 && date != null && NoticeFrequencyChecker.isWithinInterval(
                        freq.pushIntervalTime,
                        date
                    )
                ) {
                    return false
                }
            } catch (e: java.lang.Exception) {
                e.message
            }

            return true
        }

        /**
         * Returns false only when isQuietTimeSet accepts the start and end times and the current
         * time falls inside that range. A null freq or any exception allows sending.
         */
        private fun isAllowedTime(freq: ErrorFrequency?): Boolean {
            if (freq == null) return true
            try {
                val start = freq.ngStartTime
                val end = freq.ngEndTime
                if (NoticeFrequencyChecker.isQuietTimeSet(
                        start,
                        end
                    ) && DateUtils2.isWithinTimeRange(start, end)
                ) {
                    return false
                }

            } catch (e: java.lang.Exception) {
                e.message
            }
            return true
        }

        /**
         * Any null argument throws at its !! and is caught, so missing frequency data, a missing
         * record or a missing date all count as under the limit.
         */
        private fun isUnderNotificationLimit(freq: ErrorFrequency?, existing: Notification2?, lastDate: String?): Boolean {
            return try {
                NoticeFrequencyChecker.canSendNotice(freq!!, existing!!, lastDate!!)
            } catch (e: java.lang.Exception) {
                e.message
                true
            }
        }

        /**
         * Reads the per-key counter that saveSendState advances and that dispatchNotification
         * resets when the per-key date is not today.
         */
        private fun getCountByKey(context: Context, key: String?): Int =
            NotificationStore.getNoticeCount(context, key)

        /**
         * Expects noticeList[0] to hold only the list-level frequency settings in type, and
         * removes that element from the caller's list before the loop. After the loop, a result is
         * reported only if no notice returned 0: 1012 if any notice hit a frequency limit, else
         * 1004 if any other code came back, else 1011. The collected APPDATA_ONLY notices are then
         * passed to TagSender.
         */
        @JvmStatic
        fun dispatchNotifications(
            context: Context,
            noticeList: MutableList<NotificationData>, inf: PPTagInf,
            urls: HashMap<String, Array<String>>?, sdkCall: Boolean
        ) {
            var sentWithoutErrors = false
            var sentWithErrors = false
            var sentFailures = false
            // 先頭要素は頻度設定のみを持つ
            val freq = noticeList[0].type
            noticeList.removeAt(0)
            val appNoticeList = ArrayList<NotificationData>()
            for (data in noticeList) {
                // Count and date are re-read on each pass because saveSendState in the previous
                // dispatch updates them. This way the list-level daily limit also counts notices
                // sent earlier in this same loop.
                val todayCount = getTodayCount(context)
                val lastNoticedDate = getStoredDate(context)
                if (!isUnderDailyLimit(freq, todayCount, lastNoticedDate)) {
                    ErrorCauseNotifier.sendErrorCauseBroadcast(
                        context,
                        PPErrorCause(
                            PPErrorCause.ErrorKind.NOTIFICATION,
                            PPErrorCause.ErrorCause.FREQUENCY_PER_DAY
                        ),
                        null, freq, todayCount, lastNoticedDate, data.tag
                    )
                    sentFailures = true
                } else if (!isAllowedTime(freq)) {
                    ErrorCauseNotifier.sendErrorCauseBroadcast(
                        context,
                        PPErrorCause(
                            PPErrorCause.ErrorKind.NOTIFICATION,
                            PPErrorCause.ErrorCause.FREQUENCY_NG_TIME
                        ),
                        null, freq, null, null, data.tag
                    )
                } else {
                    // silent mirrors sdkCall and only changes which impression call
                    // NotificationSendRunnable makes.
                    data.silent = sdkCall
                    val result = dispatchNotification(
                        context, inf, data,
                        urls, appNoticeList, todayCount, freq
                    )
                    when (result) {
                        0 -> {
                            sentWithErrors = true
                        }
                        1012 -> {
                            sentFailures = true
                        }
                        else -> {
                            sentWithoutErrors = true
                        }
                    }
                    inf.tagId
                }
            }
            if (!sentWithErrors && sentFailures) {
                reportResult(1012, sdkCall)
            } else if (!sentWithErrors && sentWithoutErrors) {
                reportResult(1004, sdkCall)
            } else if (!sentWithErrors && !sentFailures) {
                reportResult(1011, sdkCall)
            }
            TagSender.getInstance()
            TagSender.sendNotifications(appNoticeList)
        }

        /**
         * Reports 1011 when the list is null or holds nothing after the settings-only first
         * element. When hasMore is set, user attribute lists are fetched first: directly when
         * online and not forced onto FCM, otherwise via requestViaFcm. A null result from that
         * fetch ends the call with no report. Without hasMore, urls stays null, so any notice with
         * a style or url filter fails it.
         */
        @JvmStatic
        fun dispatchNotificationSet(
            context: Context,
            noticeListBean: NotificationList?,
            inf: PPTagInf, sdkCall: Boolean
        ) {
            val urls: HashMap<String, Array<String>>?
            if (noticeListBean == null) {
                reportResult(1011, sdkCall)
                return
            }
            val noticeList = noticeListBean.items
            if (noticeList == null || noticeList.size <= 1) {
                reportResult(1011, sdkCall)
                ErrorCauseNotifier.sendErrorCauseBroadcast(
                    context,
                    PPErrorCause(
                        PPErrorCause.ErrorKind.NOTIFICATION,
                        PPErrorCause.ErrorCause.NOTIFICATION_INFO
                    ),
                    null, null, null, null, "-1"
                )
                return
            }
            if (noticeListBean.hasMore) {
                val userInfoRequest = UserInfoRequest(context)
                when {
                    NetworkUtils.isNetworkConnected(
                        context
                    ) -> {
                        urls = if (!ProfilePrefs.isFcmCommunicationForced(context)) {
                            userInfoRequest.fetchUserInfo()
                        } else {
                            userInfoRequest.requestViaFcm(noticeList, inf)
                        }
                    }
                    else -> urls = userInfoRequest.requestViaFcm(noticeList, inf)
                }
                if (urls == null) {
                    return
                }
            } else {
                urls = null
            }

            dispatchNotifications(context, noticeList, inf, urls, sdkCall)
        }

        /**
         * With sdkCall true the code goes to ManagerListenerDispatcher.notifyServiceStartFailure;
         * with false it goes to NotificationDispatcher.notifyFailure. No call in this file passes
         * 0.
         */
        @JvmStatic
        fun reportResult(error: Int, sdkCall: Boolean) {
            if (sdkCall) {
                ManagerListenerDispatcher()
                ManagerListenerDispatcher.notifyServiceStartFailure(error)
            } else {
                NotificationDispatcher()
                NotificationDispatcher.notifyFailure(error)
            }
        }

        /**
         * Returns true as soon as any one condition matches, and false for an empty list. For an
         * OR condition, one key whose user value equals any of its target values is enough. For an
         * AND condition every key must match; for example, {age:["20"], area:["tokyo"]} needs both
         * values in the user data. Keys missing from the user data are skipped, so they never
         * count toward an AND match.
         */
        private fun matchesFilters(
            context: Context,
            conditionList: List<ConditionMap>
        ): Boolean {
            val userDataHash = PPSettingsManager.getUserDataHash(context)

            for (condition in conditionList) {
                var conditionAndOrMatchCount = 0

                for ((key, targetValues) in condition) {
                    val userValue = userDataHash[key] ?: continue
                    var matchCount = 0
                    for (value in targetValues) {
                        if (userValue == value) {
                            matchCount++
                            if (!condition.isAndCondition) return true
                        }
                    }
                    // matchCount equals targetValues.size only when every listed value equals the
                    // user value. So an AND key with two different values can never match, while
                    // an empty value list counts as matched.
                    if (condition.isAndCondition && matchCount == targetValues.size) {
                        conditionAndOrMatchCount++
                    }
                }

                if (condition.isAndCondition && conditionAndOrMatchCount == condition.keys.size) {
                    return true
                }
            }
            return false
        }

        /**
         * Each of actions, style and url is checked only when non-null, so a null field imposes no
         * filter. The first failing filter returns false.
         */
        private fun passesFilters(
            context: Context,
            data: NotificationData,
            urls: HashMap<String, Array<String>>?
        ): Boolean {
            data.actions?.let { if (!matchesFilters(context, it)) return false }
            data.style?.let { if (!matchesLocation(urls, it)) return false }
            data.url?.let { if (!containsMemberGroup(urls, it)) return false }
            return true
        }

        /**
         * Requires urls to contain at least one of the home, work or other entries. Each id in
         * target.ids is then lowercased and looked up in urls, and the method returns true when
         * any of that entry's values equals target.title. Null ids give false.
         */
        private fun matchesLocation(
            urls: HashMap<String, Array<String>>?,
            target: NoticeTarget
        ): Boolean {
            if (urls == null) return false
            if (urls["home"] == null && urls["work"] == null && urls["other"] == null) return false

            val dstUrlIds: Array<String>? = target.ids
            if (dstUrlIds != null) {
                for (urlId in dstUrlIds) {
                    if (urls[urlId.lowercase(Locale.getDefault())] == null) continue
                    val values = urls[urlId.lowercase(Locale.getDefault())]!!
                    for (url in values) {
                        if (url == target.title) {
                            return true
                        }
                    }
                }
            }
            return false
        }

        /**
         * True only when the member_group_id entry of urls contains exactly groupId. Null urls or
         * a missing entry give false.
         */
        private fun containsMemberGroup(
            urls: HashMap<String, Array<String>>?,
            groupId: String
        ): Boolean {
            if (urls == null) return false
            if (urls["member_group_id"] == null) return false
            for (id in urls["member_group_id"]!!) {
                if (id == groupId) return true
            }
            return false
        }

        /**
         * A null date or an exception from isSameDay gives false, which callers treat as a new day
         * and answer by resetting counters.
         */
        private fun isValidDateString(date: String?): Boolean {
            if (date == null) return false
            try {
                return DateUtils2.isSameDay(date)
            } catch (e: Exception) {
                e.message
            }
            return false
        }

        /**
         * The per-key counter increment and the per-key date are written only when the key passes
         * isValidPhoneNumber. The global daily count, database error count and global last date
         * are always written. All dates use the UTC yyyy/MM/dd HH:mm:ss.SSS format.
         */
        private fun saveSendState(
            context: Context,
            todayCount: Int,
            databaseErrorCount: Int,
            key: String?
        ) {
            val dateStr = DateUtils2.formatUtcNow("yyyy/MM/dd HH:mm:ss.SSS")
            if (PhoneNumberValidator.isValidPhoneNumber(key)) {
                val keyString = key.toString()
                NotificationStore.incrementNoticeCount(
                    context, keyString
                )
                NotificationStore.setLastNoticedDateFor(
                    context, keyString, dateStr
                )
            }
            NotificationStore.setNoticedCountDaily(context, todayCount)
            NotificationStore.setDatabaseErrorCount(
                context, databaseErrorCount
            )
            NotificationStore.setLastNoticedDate(context, dateStr)
        }
    }
}
