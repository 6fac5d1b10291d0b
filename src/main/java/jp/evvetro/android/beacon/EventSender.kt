/*
 * Turns tracking events into stored send-log rows and decides when each kind is uploaded. Every
 * public send method builds a TrackingRequest subclass and calls record. record saves the request
 * URL through insertEvent under a type key and, when sendNow holds, asks LogSendNetworkManager to
 * send the stored rows of that key. sendNow comes either from the caller or from
 * shouldSendWithKey, which compares the last send time kept in LogDataStore under the same key
 * with an interval from ProfilePrefs. Failures are caught and passed to reportErrorWithDetail, so
 * initialize must run first for reports that arrive without a Context.
 */
package jp.evvetro.android.beacon

import android.annotation.SuppressLint
import android.content.Context
import java.util.ArrayList
import java.util.Date
import java.util.TimeZone
import jp.evvetro.android.data.entity.ErrorLogEntity
import jp.evvetro.android.data.entity.Message
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.error.exception.PpBaseException
import jp.evvetro.android.notification.store.LogDataStore
import jp.evvetro.android.notification.store.PermissionFlags
import jp.evvetro.android.notification.store.ProfilePrefs
import jp.evvetro.android.store.LogRepository
import jp.evvetro.android.store.SldRepository
import jp.evvetro.android.store.SldStore
import jp.evvetro.android.tasks.SendLogManager
import jp.evvetro.android.util.DateUtils2
import jp.evvetro.android.util.SdkInfo
import org.json.JSONArray

/**
 * EventSender
 * ::
 * トラッキングイベントを送信ログ(SLD)として保存し、種別ごとの送信間隔に従って送信するクラス。
 * エラーはエラーログとして保存し、バッチ送信(SendFeedbackTask)で送る。
 */
object EventSender {

    /** コンテキストが渡されないエラー報告に使う Application Context */
    @SuppressLint("StaticFieldLeak")
    private var appContext: Context? = null

    /**
     * 初期化(エラー報告用のコンテキストを保持)
     * @param context Context
     */
    @JvmStatic
    fun initialize(context: Context) {
        // The application Context is kept instead of the passed one, so holding it in this object
        // does not hold an Activity.
        appContext = context.applicationContext
    }

    /**
     * 送信ログの種別キー。場所(近接種別)がある場合は「種別_場所」。
     */
    private fun logKey(type: String, proximityKey: String?): String {
        // For example, ("visit", "ibeacon_tag_proximity") gives "visit_ibeacon_tag_proximity",
        // while a null or empty proximityKey gives the type alone. The same key both looks up the
        // last send time and labels the stored row.
        return if (proximityKey.isNullOrEmpty()) type else type + "_" + proximityKey
    }

    /**
     * 前回送信から送信間隔(秒、5分の余裕を引く)が過ぎたかを返す。
     * 間隔0、未送信、時計の巻き戻しでは送信する。
     */
    @JvmStatic
    fun shouldSendWithKey(context: Context, type: String, interval: Long, proximityKey: String?): Boolean {
        // A stored time of 0 is treated as never sent.
        val lastTime = LogDataStore.getLogTime(context, logKey(type, proximityKey))
        if (interval == 0L || lastTime == 0L) {
            return true
        }
        val diff = DateUtils2.getTimeMillis(Date()) - lastTime
        // interval is in seconds, diff is in milliseconds, and 300000 ms is subtracted. With
        // interval 3600 the threshold is 3,300,000 ms, so a call 56 minutes later sends and one 50
        // minutes later does not. Any interval of 300 or less always sends. A negative diff means
        // the clock went back, and it also sends.
        return diff >= interval * 1000 - 300000 || diff < 0
    }

    @JvmStatic
    fun shouldSend(context: Context, type: String, interval: Int): Boolean {
        return shouldSendWithKey(context, type, interval.toLong(), null)
    }

    @JvmStatic
    fun dispatchEvent(context: Context, type: String, interval: Int, proximityKey: String?): Boolean {
        // This is the same check as shouldSend but with a location key; it only decides and
        // neither stores nor sends anything.
        return shouldSendWithKey(context, type, interval.toLong(), proximityKey)
    }

    /**
     * イベントURLを送信ログとして保存する。
     * @return 登録結果。保存できない場合は-1
     */
    @JvmStatic
    fun insertEvent(type: String, eventUrl: String, context: Context): Long {
        val message = Message()
        message.body = eventUrl
        message.setText(type)
        // The Message body holds the URL and its text holds the type key.
        return SldStore.insertSld(context, message)
    }

    /**
     * イベントを保存し、sendNow のときはその種別の送信ログを送信する。
     */
    private fun record(context: Context, type: String, request: TrackingRequest, sendNow: Boolean): Long {
        try {
            // The URL is built before insertion, so a request that fails to build stores nothing.
            val id = insertEvent(type, request.buildUrl(), context)
            if (sendNow) {
                // This runs only after the insert, so the new row is already stored when sending
                // for this type starts.
                LogSendNetworkManager.sendRequest(LogSendNetworkManager.getInstance(context), type)
            }
            return id
        } catch (e: Exception) {
            reportError(context, ExceptionWrapper.wrap(e))
        }
        // This is reached only after an exception, and callers get -1 just as they would for a
        // failed insert.
        return -1
    }

    @JvmStatic
    fun sendEvent(context: Context, type: String, interval: Int, request: TrackingRequest) {
        // The interval check uses the bare type as its key, with no location part.
        record(context, type, request, shouldSend(context, type, interval))
    }

    @JvmStatic
    fun sendIbeaconEvent(context: Context, beaconId: String, sessionId: String, rssi: String, start: String,
                         update: String, dwell: String, proximityType: String, sendNow: Boolean) {
        val request = IBeaconProximityRequest(context, beaconId, sessionId, rssi, start, update, dwell, proximityType)
        // The row is stored under a key such as "arrive_ibeacon_proximity", and whether to send
        // now is left to the caller.
        record(context, logKey(proximityType, "ibeacon_proximity"), request, sendNow)
    }

    @JvmStatic
    fun sendPpBeaconEvent(context: Context, beaconId: String, sessionId: String, rssi: String, start: String,
                          update: String, dwell: String, proximityType: String, battery: String?, sendNow: Boolean) {
        val request = BeaconProximityRequest(context, beaconId, sessionId, rssi, start, update, dwell, proximityType, battery)
        record(context, logKey(proximityType, "ppbeacon_proximity"), request, sendNow)
    }

    @JvmStatic
    fun sendDepartBeacon(context: Context, beaconId: String, sessionId: String, start: String, update: String, dwell: String) {
        // The check key is "depart_ibeacon_proximity", the same key the row is stored under. rssi
        // is passed empty for departures.
        val sendNow = shouldSendWithKey(context, "depart", ProfilePrefs.getSendDepartInterval(context).toLong(), "ibeacon_proximity")
        sendIbeaconEvent(context, beaconId, sessionId, "", start, update, dwell, "depart", sendNow)
    }

    @JvmStatic
    fun sendDepartBeaconWithBattery(context: Context, beaconId: String, sessionId: String, start: String, update: String,
                                    dwell: String, battery: String?) {
        // As in sendDepartBeacon but under "depart_ppbeacon_proximity", and battery may be null.
        val sendNow = shouldSendWithKey(context, "depart", ProfilePrefs.getSendDepartInterval(context).toLong(), "ppbeacon_proximity")
        sendPpBeaconEvent(context, beaconId, sessionId, "", start, update, dwell, "depart", battery, sendNow)
    }

    /**
     * ビーコンタグのイベント。pp が true ならPPビーコンのタグ。
     */
    private fun sendTagEvent(context: Context, pp: Boolean, proximityType: String, interval: Int, tagId: String,
                             sessionId: String, start: String, update: String, dwell: String) {
        // place is used for both the stored key and the interval check, so iBeacon tag and PP
        // beacon tag events of the same kind are timed separately.
        val place = if (pp) "ppbeacon_tag_proximity" else "ibeacon_tag_proximity"
        val request = if (pp) {
            PpBeaconTagProximityRequest(context, tagId, sessionId, start, update, dwell, proximityType)
        } else {
            IBeaconTagProximityRequest(context, tagId, sessionId, start, update, dwell, proximityType)
        }
        record(context, logKey(proximityType, place), request, shouldSendWithKey(context, proximityType, interval.toLong(), place))
    }

    @JvmStatic
    fun sendArriveBeacon(context: Context, tagId: String, sessionId: String, start: String, update: String, dwell: String) {
        // The six tag wrappers differ only in the kind, the ProfilePrefs interval getter and the
        // pp flag.
        sendTagEvent(context, false, "arrive", ProfilePrefs.getSendArriveInterval(context), tagId, sessionId, start, update, dwell)
    }

    @JvmStatic
    fun sendVisitBeacon(context: Context, tagId: String, sessionId: String, start: String, update: String, dwell: String) {
        sendTagEvent(context, false, "visit", ProfilePrefs.getSendVisitInterval(context), tagId, sessionId, start, update, dwell)
    }

    @JvmStatic
    fun sendDepartTag(context: Context, tagId: String, sessionId: String, start: String, update: String, dwell: String) {
        sendTagEvent(context, false, "depart", ProfilePrefs.getSendDepartInterval(context), tagId, sessionId, start, update, dwell)
    }

    @JvmStatic
    fun sendArriveTagPp(context: Context, tagId: String, sessionId: String, start: String, update: String, dwell: String) {
        sendTagEvent(context, true, "arrive", ProfilePrefs.getSendArriveInterval(context), tagId, sessionId, start, update, dwell)
    }

    @JvmStatic
    fun sendVisitTagPp(context: Context, tagId: String, sessionId: String, start: String, update: String, dwell: String) {
        sendTagEvent(context, true, "visit", ProfilePrefs.getSendVisitInterval(context), tagId, sessionId, start, update, dwell)
    }

    @JvmStatic
    fun sendDepartTagPp(context: Context, tagId: String, sessionId: String, start: String, update: String, dwell: String) {
        sendTagEvent(context, true, "depart", ProfilePrefs.getSendDepartInterval(context), tagId, sessionId, start, update, dwell)
    }

    /**
     * Wi-Fi(BSSID)のイベント。type は "arrive_wifi" / "visit_wifi" / "depart_wifi"。
     */
    fun sendQueuedEvent(context: Context, bssid: String, rssi: String, sessionId: String, start: String, update: String,
                        dwell: String, type: String, sendNow: Boolean) {
        // The stored key keeps the "_wifi" suffix, while the request gets the bare kind, so
        // "visit_wifi" becomes "visit". A type without the suffix is passed on unchanged.
        val request = WifiProximityRequest(context, bssid, rssi, sessionId, start, update, dwell, type.removeSuffix("_wifi"))
        record(context, type, request, sendNow)
    }

    /**
     * Wi-Fiタグのイベント。type は "arrive_wifi" / "visit_wifi" / "depart_wifi"。
     */
    fun sendQueuedTagEvent(context: Context, tagId: String, sessionId: String, start: String, update: String,
                           dwell: String, type: String, sendNow: Boolean) {
        // This uses the same split as sendQueuedEvent, so Wi-Fi rows and Wi-Fi tag rows share one
        // key per kind.
        val request = WifiTagProximityRequest(context, tagId, sessionId, start, update, dwell, type.removeSuffix("_wifi"))
        record(context, type, request, sendNow)
    }

    /**
     * ジオエリアのイベント。type は "at" / "inside" / "left"。
     */
    fun sendLocalEvent(context: Context, type: String, geoAreaId: String?, geoName: String, tagIds: String, dwell: String,
                       sessionId: String, sendNow: Boolean) {
        // Rows are stored under the bare kind ("at", "inside" or "left"), and geoAreaId may be
        // null.
        val request = GeoAreaTracking(context, geoAreaId, geoName, tagIds, dwell, sessionId, type)
        record(context, type, request, sendNow)
    }

    /**
     * 通知の表示(インプレッション)を保存し、送信間隔に従って送信する。
     */
    @JvmStatic
    fun sendImpression(context: Context, noticeId: String, title: String?, message: String?, pushType: String?,
                       detectKind: String?, detectTagId: String?, detectId: String?) {
        val request = NotificationTracking(context, noticeId, title, message, "IMP", false, pushType, detectKind, detectTagId, detectId)
        // The ProfilePrefs value is used as the interval in seconds for the key "IMP".
        record(context, "IMP", request, shouldSend(context, "IMP", ProfilePrefs.getSendImpCount(context)))
    }

    /**
     * 通知の表示(インプレッション)を保存し、送信は SendLogManager が30分以内のランダムな時刻に
     * 予約する(永続化ジョブ 3588)。
     */
    @JvmStatic
    fun sendImpressionWithPersist(context: Context, noticeId: String, title: String?, message: String?, pushType: String?,
                                  detectKind: String?, detectTagId: String?, detectId: String?) {
        val request = NotificationTracking(context, noticeId, title, message, "IMP", false, pushType, detectKind, detectTagId, detectId)
        // Nothing is sent here; the row id from record is handed to SendLogManager together with
        // the notice ID.
        val id = record(context, "IMP", request, false)
        SendLogManager.provider.getInstance(context).scheduleSendLog("IMP", id, noticeId)
    }

    /**
     * 通知の開封を保存し、送信間隔に従って送信する。
     */
    @JvmStatic
    fun sendClick(context: Context, noticeId: String, title: String?, message: String?) {
        val request = NotificationTracking(context, noticeId, title, message, "CLICK", false, null, null, null, null)
        // This works like an impression but under the key "CLICK", and the push type and detection
        // fields are null.
        record(context, "CLICK", request, shouldSend(context, "CLICK", ProfilePrefs.getSendClickCount(context)))
    }

    /**
     * ユーザー情報(端末情報・広告ID・権限状態)を1日1回送信する。前回送信から1日経っていない
     * (時計の巻き戻しを除く)場合は何もしない。
     */
    @JvmStatic
    fun sendDailyUserInfo(context: Context) {
        val now = DateUtils2.getTimeMillis(Date())
        val diff = now - LogDataStore.getUserStatisticsLogStarted(context)
        // The method stops when the last start was 0 to 86,399,999 ms ago. For example, 23 hours
        // skips and 25 hours sends. A negative diff, from a clock set back, also sends.
        if (diff in 0 until 24 * 60 * 60 * 1000L) {
            return
        }
        // The time is stored before sending, so a failed record still counts as that day's send.
        LogDataStore.setUserStatisticsLogStarted(context, now)
        // User info is always sent at once rather than waiting for an interval.
        record(context, "ibeacon_act", IBeaconActRequest(context), true)
    }

    /**
     * 保存済みの位置情報ログをまとめて位置履歴イベントにし、送信する。まとめた行は削除する。
     */
    @JvmStatic
    fun sendLocationHistory(context: Context) {
        try {
            val locations = SldRepository.getSldList(context)
            if (locations == null || locations.isEmpty()) {
                return
            }
            val history = JSONArray()
            val ids = ArrayList<Int>()
            for (location in locations) {
                // Each row's url holds a JSON array of points. Malformed JSON throws
                // JSONException, which is caught below, so no row is deleted in that case.
                val points = JSONArray(location.url)
                for (i in 0 until points.length()) {
                    history.put(points.get(i))
                }
                // rank is used as the row ID for deleteSldByIds.
                ids.add(location.rank)
            }
            // The first row's mimeType supplies the time zone ID for the whole batch. When it is
            // null, the device default is used instead.
            val timeZone = locations[0].mimeType ?: TimeZone.getDefault().id
            val request = LocationHistoryTracking(context, "", history.toString(), timeZone)
            // Rows are deleted only after the merged event is stored, so a failed insert leaves
            // them in place for the next call, which merges them again.
            if (insertEvent("location", request.buildUrl(), context) >= 0) {
                SldRepository.deleteSldByIds(context, ids)
            }
            // The send runs whether or not the insert succeeded.
            LogSendNetworkManager.sendRequest(LogSendNetworkManager.getInstance(context), "location")
        } catch (e: Exception) {
            reportError(context, ExceptionWrapper.wrap(e))
        }
    }

    @JvmStatic
    fun reportError(context: Context?, exception: PpBaseException) {
        reportErrorWithDetail(context, exception, null)
    }

    /**
     * エラーログを保存する。同じメッセージのログがあれば重複数を増やす。
     * エラーログ停止中は保存しない。
     */
    @JvmStatic
    fun reportErrorWithDetail(context: Context?, exception: PpBaseException, detail: String?) {
        // The Context falls back to the one from initialize; with neither available, the error is
        // dropped.
        val ctx = context ?: appContext ?: return
        try {
            if (PermissionFlags.isErrorLog(ctx)) {
                return
            }
            val report = if (detail == null) ErrorReport(ctx, exception) else ErrorReport(ctx, exception, detail)
            // A null message is stored and matched as the empty string, so all such errors share
            // one row.
            val errorMessage = report.getErrorMessage() ?: ""
            val logId = LogRepository.addErrorLog(ctx, errorMessage)
            // A non-negative id means a row with this message already exists. Only its repeat
            // count grows, and no new row is built.
            if (logId >= 0) {
                LogRepository.incrementDuplicateCount(ctx, logId)
                return
            }
            val entity = ErrorLogEntity()
            // From here every field comes from the report, from TrackingRequest helpers or from
            // device storage figures, and saveLog then stores the row as a whole.
            entity.sdkVersion = SdkInfo.getSdkVersionName()
            entity.random = TrackingRequest.randomValue()
            entity.appKey = report.appKey
            entity.ppUuid = report.storage.getDeviceId()
            entity.packageName = report.appName
            entity.logCreateTime = TrackingRequest.getTime()
            entity.logCreateDate = TrackingRequest.getDate()
            entity.sdkVersionCode = TrackingRequest.getTccmParameter()
            entity.locationState = report.getLocationState()
            entity.sdkPushState = report.getSdkPushState()
            entity.bluetoothState = report.getBluetoothState()
            entity.wifiState = report.getWifiState()
            entity.networkState = report.getNetworkState()
            entity.sdkStarted = report.getSdkStarted()
            entity.beaconStarted = report.getBeaconStarted()
            entity.geoStarted = report.getGeoareaStarted()
            entity.wifiStarted = report.getWifiStarted()
            entity.totalStorage = ErrorReport.getTotalStorage()
            entity.freeStorage = ErrorReport.getFreeStorage()
            entity.stackTrace = report.getStackTraceText()
            entity.errorCode = report.getErrorCode()
            entity.errorName = report.getErrorName()
            entity.errorMessage = errorMessage
            LogRepository.saveLog(ctx, entity)
        } catch (e: Exception) {
            // Any failure while reporting is swallowed, so calling this from a catch block never
            // throws again.
            e.message
        }
    }
}
