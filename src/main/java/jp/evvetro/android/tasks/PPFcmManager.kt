/*
 * Tracks outgoing FCM upstream requests, retries or times them out, and routes their responses and
 * geo-area checks to other handlers. Each pending request sits in pendingRequests under its
 * message ID. RetryTimerTask checks these entries every 3 seconds. It hands stale entries to
 * resend, which re-queues them under a fresh ID, or to unsubscribeTopic once retries are used up.
 * shouldNotify and markNotified share a bounded map that throttles repeat notifications per
 * message ID. TagResponseHandler and GeoAreaCheckTask are Runnables that only read context from
 * the manager, and obtain keeps a single process-wide instance.
 */
package jp.evvetro.android.tasks

import android.annotation.SuppressLint
import android.content.Context
import com.google.android.gms.location.LocationRequest
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import jp.evvetro.android.PPGeoAreaResult
import jp.evvetro.android.PPTagInf
import jp.evvetro.android.notification.NotificationData
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.errorcause.GeoAreaBroadcaster
import jp.evvetro.android.constants.ProjectNumberProvider
import jp.evvetro.android.data.entity.Route
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.geoarea.GeoAreaSessionStore
import jp.evvetro.android.geoarea.GeoLocationManager
import jp.evvetro.android.request.InsidePushListRequest
import jp.evvetro.android.request.NoticeListRequest
import jp.evvetro.android.request.UserInfoRequest
import jp.evvetro.android.notification.fcm.PPFirebaseAppManager
import jp.evvetro.android.util.DateUtils2
import jp.evvetro.android.util.LocationHelper
import jp.evvetro.android.notification.store.NotificationStore
import jp.evvetro.android.notification.store.PrefsHelper
import java.security.SecureRandom
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/*** PPFcmの送信とレスポンスの管理用クラス*/
class PPFcmManager private constructor(var context: Context) {
    /**
     * Keyed by message ID. Each inner map must hold "timestamp" (Date), "sendCount" (Int) and
     * "requestMessage" (RemoteMessage), because the retry task and resend read exactly these keys.
     */
    var pendingRequests: HashMap<String, HashMap<String, Any>>
    /**
     * Keyed by message ID like pendingRequests; the retry task removes an entry here whenever it
     * removes the matching pending request.
     */
    var pendingRequestIds: HashMap<String, HashMap<Int, String>>
    private var timer: Timer? = null
    private var timerTask: RetryTimerTask? = null

    init {
        pendingRequests = HashMap()
        pendingRequestIds = HashMap()
        this.pendingRequests = HashMap()
        this.pendingRequestIds = HashMap()
    }

    /*** リトライタイマー開始*/
    fun startTimer() {
        // A second call while the timer runs does nothing, so only one retry task is ever
        // scheduled per timer.
        if (timer == null) {
            timerTask = RetryTimerTask(this)
            // Timer(true) runs on a daemon thread, so the timer alone does not keep the process
            // alive.
            timer = Timer(true)
            //指定したミリ秒毎にイベントを作成
            timer!!.schedule(timerTask, 0L, 3000L)
        }
    }

    /*** RetryTimerTask*/
    class RetryTimerTask(private val manager: PPFcmManager) : TimerTask() {

        /*** @see java.util.TimerTask#run()*/
        override fun run() {
            try {
                // Any exception below ends the rest of this tick; keys not yet visited are checked
                // again 3 seconds later.
                if (0 < manager.pendingRequests.size) {
                    var entry: HashMap<String, Any>
                    var timestamp: Date?
                    var lastSendCount: Int
                    var now: Date
                    // The loop works on a snapshot of the keys because it removes entries and
                    // resend adds new ones while it iterates.
                    val keyList = ArrayList(manager.pendingRequests.keys)
                    keyList.size
                    for (messageId in keyList) {
                        // A key in the snapshot may already be gone, so it is skipped unless still
                        // present.
                        if (manager.pendingRequests.containsKey(messageId)) {
                            entry = manager.pendingRequests[messageId]!!
                            now = Date()
                            // A missing timestamp is treated as 0, which makes the elapsed time
                            // huge and times the entry out at once.
                            timestamp = entry["timestamp"] as Date?
                            val elapsed = (now.time - (timestamp?.time ?: 0L)) / 1000
                            timestamp.toString()

                            // The elapsed time is in whole seconds, so an entry is handled only
                            // once at least 10 s have passed. With the 3 s tick, that happens
                            // about 10 to 12 s after it was sent.
                            if (9 < elapsed) {
                                lastSendCount = entry["sendCount"] as Int
                                // The entry is removed under its old ID before any resend; resend
                                // stores the same map again under a new ID.
                                manager.pendingRequests.remove(messageId)
                                manager.pendingRequestIds.remove(messageId)

                                // Example: an entry stored with sendCount 0 is resent with count
                                // 1, then with count 2, and on the next timeout it is given up.
                                // That is two resends at about 10 s intervals.
                                if (2 <= lastSendCount) {
                                    manager.unsubscribeTopic(messageId)
                                    // The timer stops only when giving up leaves nothing pending;
                                    // a resend always re-adds an entry, so that path never empties
                                    // the map.
                                    if (manager.pendingRequests.size == 0) {
                                        manager.stopTimer()
                                        return
                                    }
                                    continue
                                } else {
                                    lastSendCount++
                                }
                            } else {
                                continue
                            }


                            // This is reached only when the entry timed out with sendCount below
                            // 2; the entry map passes the incremented count.
                            manager.resend(entry, lastSendCount, messageId)
                        }
                    }
                }
            } catch (e: Exception) {
                e.message
            }

        }
    }

    /*** タイマーを停止する。*/
    fun stopTimer() {
        // Cancelling also clears timer, which lets a later startTimer call schedule a fresh task.
        pendingRequests.size
        if (timer != null) {
            timer!!.cancel()
            timer = null
            timerTask = null
        }
    }

    /**
     * The map is created lazily by markNotified, so until then shouldNotify allows every message.
     */
    private var notifiedMap: NotifiedMap<String, Long>? = null

    /**
     * Returns false only for an ID notified less than 60 s before currentTime. Example: notified
     * at 1000 ms, so 30000 gives false and 61000 gives true.
     */
    fun shouldNotify(messageId: String, currentTime: Long): Boolean {
        // 現在時刻をミリ秒から文字列に変換
        val formattedCurrentTime = DateUtils2.formatMillis(currentTime, "yyyy/MM/dd HH:mm:ss.SSS")
        if (notifiedMap != null) {
            if (notifiedMap!!.containsKey(messageId)) {
                val notifiedTime = notifiedMap!![messageId]!!
                // 通知時刻をミリ秒から文字列に変換
                val formattedNotifiedTime = DateUtils2.formatMillis(notifiedTime, "yyyy/MM/dd HH:mm:ss.SSS")

                // A currentTime earlier than the stored time, as after a clock change, also allows
                // the notification so the ID cannot stay blocked.
                return (currentTime >= notifiedTime + 60000) || (currentTime < notifiedTime)
            }
        }
        return true
    }

    /**
     * Stores currentTime for the ID, replacing any earlier time, so the next 60 s window in
     * shouldNotify starts from this call.
     */
    fun markNotified(messageId: String, currentTime: Long) {
        // 現在時刻をミリ秒から文字列に変換
        val formattedCurrentTime = DateUtils2.formatMillis(currentTime, "yyyy/MM/dd HH:mm:ss.SSS")

        // Mapがnullの場合はNotifiedMapのインスタンスを作成
        if (notifiedMap == null) {
            notifiedMap = NotifiedMap()
        }

        // 指定されたmessageIdとcurrentTimeをマップに追加
        notifiedMap!![messageId] = currentTime

        // マップの内容を文字列化
        notifiedMap!!.toString()
    }

    /**
     * Insertion-ordered LinkedHashMap, so re-marking an existing ID updates its time but keeps its
     * original eviction position.
     */
    inner class NotifiedMap<K, V> : LinkedHashMap<K, V>() {
        /**
         * 新しく追加したmapに対して自動的に呼ばれるメソッド
         * 今回はリミットを設けて、
         * 保持するデータの数が100を超えたら、古いデータを削除する。
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean {
            // Checked after each insertion, so adding the 101st distinct ID drops the
            // earliest-inserted one and the map holds at most 100.
            return size > 100
        }
    }

    /*** 再送*/
    fun resend(map: HashMap<String, Any>, sendCount: Int, oldMessageId: String) {
        val now = Date()
        // The Firebase app is initialised before FirebaseMessaging.getInstance is used.
        PPFirebaseAppManager.getInstance().initApp(context)

        val instance = FirebaseMessaging.getInstance()

        // Each retry gets a new ID, because the resent message is a separate upstream message.
        val newMessageId = newMessageId()
        // Throws if the entry has no request message; inside the retry task that ends the current
        // tick.
        val requestMessage = (map["requestMessage"] as RemoteMessage?)!!
        // Only request_params and request_type are copied to the new message; any other data keys
        // of the old one are not carried over.
        val requestParams = requestMessage.data["request_params"]
        val requestType = requestMessage.data["request_type"]

        // 新しいRemoteMessageを構築
        val newMessage = RemoteMessage.Builder(senderId)
            .setMessageId(newMessageId)
            .addData("request_params", requestParams)
            .addData("request_type", requestType)
            .setTtl(10)
            .build()

        // FirebaseMessaging に送信
        instance.send(newMessage)

        // リトライを記録（新しいMessageIdで）
        NotificationStore.recordRetry(context, oldMessageId, newMessageId)

        // The same map object is updated and stored under the new ID, so the next timeout is
        // measured from this resend.
        map["timestamp"] = now
        map["sendCount"] = sendCount
        map["requestMessage"] = newMessage
        // pendingRequestIds gets no entry for the new ID here.
        pendingRequests[newMessageId] = map
    }

    /*** 送信エラーになってしまったtopicの購読を解除する。* @param messageId messageId*/
    fun unsubscribeTopic(messageId: String) {
        // 最終的にタイムアウトした場合の処理
        NotificationStore.markRequestTimeout(context, messageId)
    }

    /*** FCMレスポンス処理*/
    class TagResponseHandler(private val manager: PPFcmManager, private val hashMap: HashMap<String, Any>?, private val type: String?, private val responseStr: StringBuilder) : Runnable {
        /**
         * Does nothing when hashMap or type is null or type is not one of the three handled
         * values. Parse or cast failures are caught and dropped.
         */
        override fun run() {
            try {
                if (hashMap != null) {
                    val responseTask = TagNotificationTask()
                    val detection = BeaconDetection()
                    var inf: PPTagInf?

                    if (type == null) return
                    when (type) {
                        "beaconAuth" -> {
                            // For "beaconAuth" the raw response text and the whole request map go
                            // to BeaconDetection.
                            BeaconDetection.onRssiData(manager.context, responseStr.toString(), hashMap)
                            return
                        }
                        "noticeList" -> {
                            // A hard cast, so a missing or wrong "tagInfo" throws and this
                            // response is dropped by the catch below.
                            inf = hashMap["tagInfo"] as PPTagInf
                            val requestTask = NoticeListRequest(manager.context)
                            val notices = requestTask.parseResponse(responseStr.toString())
                            // The sdkCall flag is read from preferences under
                            // "PPTagNotificationTask"/"sdkCall" and passed through to the
                            // dispatch.
                            val sdkCall = PrefsHelper.getPrefBoolean(manager.context, "PPTagNotificationTask", "sdkCall")
                            TagNotificationTask.dispatchNotificationSet(manager.context, notices, inf, sdkCall)
                            return
                        }
                        "userInfo" -> {
                            // Safe casts here, so a missing "tagInfo" or "notificationList"
                            // silently skips this response instead of throwing.
                            inf = hashMap["tagInfo"] as? PPTagInf
                            val notices = hashMap["notificationList"] as? MutableList<NotificationData>
                            if (inf != null && notices != null) {
                                val requestTask = UserInfoRequest(manager.context)
                                val userInf = UserInfoRequest.parseResponse(responseStr.toString())
                                val sdkCall = PrefsHelper.getPrefBoolean(manager.context, "PPTagNotificationTask", "sdkCall")
                                // A null parse result reports code 1004, and the notifications are
                                // still dispatched with a null user info.
                                if (userInf == null) TagNotificationTask.reportResult(1004, sdkCall)
                                TagNotificationTask.dispatchNotifications(manager.context, notices, inf, userInf, sdkCall)
                            }
                            return
                        }
                    }
                }

            } catch (e: Exception) {
                e.message
            }

        }
    }

    /*** ジオエリアチェック<br></br>* 位置情報取得許可を持っていること*/
    class GeoAreaCheckTask(private val manager: PPFcmManager, private val insidePushId: String?) : Runnable {

        /**
         * Needs location services on and fine-location permission, otherwise it returns without
         * requesting anything. A null insidePushId throws on the next line and is swallowed by the
         * outer catch.
         */
        override fun run() {
            try {
                val context = manager.context
                val pushId = insidePushId!!
                // 位置情報取得権限チェック
                if (!LocationHelper.isLocationEnabled(context) || !LocationHelper.hasFineLocationPermission(context)) return

                // インサイドプッシュリスト取得
                val entities = InsidePushListRequest(context, pushId).requestInsidePushList()

                // Routes that already have a session and produce an inside result are reported at
                // once. Only the rest are kept for a location-based check.
                if (entities != null) {
                    val insideRoutes = ArrayList<Route>()

                    // Each route has its own try, so one failing route does not stop the others.
                    for (route in entities.entries!!) {
                        try {
                            var sent = false
                            // transportMode 1 uses the circular geo-area session; every other
                            // value uses the polygon session. Both are keyed by stepCount as a
                            // string.
                            if (1 == route.transportMode) {
                                // セッションID
                                val sessionID = route.stepCount.toString()

                                // セッション
                                val session = GeoAreaSessionStore.loadGeoAreaSession(context, sessionID)

                                if (session != null) {
                                    session.update()
                                    // A null start or end time throws here. The catch then also
                                    // skips adding the route, so that route is neither reported
                                    // nor checked.
                                    val curTimestamp = session.startTime!!
                                    val expiryTimestamp = session.endTime!!

                                    // 結果発行
                                    val status = PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE
                                    // The session and a circle built from the route make up the
                                    // inside result. A null result leaves sent false, so the route
                                    // goes on to the location check.
                                    val insideResult = GeoAreaExitTask.Companion.buildResult(
                                        context,
                                        session,
                                        GeoAreaExitTask.Companion.buildCircle(route, status),
                                        status
                                    )
                                    if (insideResult != null) {
                                        GeoAreaReporter.Helper.reportInside(context, sessionID, insideResult)
                                        GeoAreaBroadcaster.notifyInside(context, insideResult)
                                        sent = true
                                    }
                                }
                            } else {
                                // セッションID
                                val sessionID = route.stepCount.toString()

                                // セッション
                                val session = GeoAreaSessionStore.loadPolygonSession(context, route.stepCount.toString())
                                if (session != null) {
                                    session.update()
                                    val curTimestamp = session.startTime!!
                                    val expiryTimestamp = session.endTime!!

                                    // 結果発行
                                    val status = PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE
                                    // The polygon result is built from the session ID, route and
                                    // session; as in the circle case, a null result keeps the
                                    // route for the location check.
                                    val insideResult = GeofenceEventTask.Companion.buildResult(
                                        sessionID,
                                        route,
                                        session,
                                        status
                                    )
                                    if (insideResult != null) {
                                        GeoAreaReporter.Helper.reportInside(context, sessionID, insideResult)
                                        GeoAreaBroadcaster.notifyInside(context, insideResult)
                                        sent = true
                                    }
                                }
                            }

                            // Only routes that were not reported are kept for the location check.
                            if (!sent) insideRoutes.add(route)
                        } catch (e: Exception) {
                            e.message
                        }

                    }

                    // When every route was already reported there is nothing left to check against
                    // a location.
                    if (insideRoutes.size == 0) return
                    // The entity list is cut down to the unreported routes before it is used as
                    // the location callback or passed to checkGeoAreas.
                    entities.entries = insideRoutes

                    entities.entries!!.size

                    // ジオエリアチェック
                    val location = LocationHelper.getRecentLocation(context)
                    // With no recent location the check is deferred: updates are requested and
                    // this run ends without calling checkGeoAreas.
                    if (location == null) {
                        val geoManager = GeoLocationManager.getInstance()
                        val lastUpdate = geoManager.lastUpdateTime
                        // 位置情報更新を要求中でなければ要求する
                        if (!geoManager.requesting) {
                            // Runs only when no location request is already active, so a second
                            // task does not start parallel updates.
                            try {
                                // The filtered entities are stored on the shared
                                // GeoLocationManager, so a later location update can check them.
                                geoManager.locationCallback = entities
                                geoManager.initFusedClient(context)
                                val fusedClient = geoManager.fusedLocationClient
                                if (fusedClient == null) return
                                // The request is created once and reused: balanced power accuracy
                                // with a 1000 ms normal and fastest interval.
                                if (geoManager.locationRequest == null) {
                                    geoManager.locationRequest = LocationRequest.create()
                                    geoManager.locationRequest!!.setPriority(
                                        LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                                    geoManager.locationRequest!!.setInterval(1000L)
                                    geoManager.locationRequest!!.setFastestInterval(1000L)
                                }
                                /* 位置情報取得できない場合対応　ここから */
                                fusedClient
                                    .requestLocationUpdates(
                                        geoManager.locationRequest!!,
                                        GeoLocationManager.Companion.createLocationPendingIntent(context)
                                    )
                                    .addOnCompleteListener(GeoLocationManager.LocationRequestListener<Void>(geoManager))
                            } catch (fusedNullPointerException: NullPointerException) {
                                fusedNullPointerException.message
                                EventSender.reportError(context, ExceptionWrapper.wrap(fusedNullPointerException))
                            } catch (illegalStateException: IllegalStateException) {
                                illegalStateException.message
                                EventSender.reportError(context, ExceptionWrapper.wrap(illegalStateException))
                            } catch (securityException: SecurityException) {
                                securityException.message
                                EventSender.reportError(context, ExceptionWrapper.wrap(securityException))
                            } catch (exception: Exception) {
                                exception.message
                                EventSender.reportError(context, ExceptionWrapper.wrap(exception))
                            }

                            /* 位置情報取得できない場合対応　ここまで */
                        }
                        return
                    }
                    location.toString()
                    // With a known recent location, the unreported routes are checked against it
                    // directly.
                    GeoAreaManager.checkGeoAreas(context, entities, location)
                }
            } catch (e: Exception) {
                e.message
            }

        }

    }

    companion object {

        /**
         * The singleton holds a Context in a static field; obtain replaces it on every call.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: PPFcmManager? = null
        /**
         * The address used as the upstream destination for messages built in resend.
         */
        @JvmField
        val senderId = ProjectNumberProvider.getProjectNumber() + "@gcm.googleapis.com"
        @JvmField
        val topicPrefix = "/topics/" + ProjectNumberProvider.getProjectNumber() + "_"
        private val lock = Any()

        /*** メッセージIDを生成する*/
        fun newMessageId(): String {
            return randomId()
        }

        /**
         * Builds a 32-character ID from the 36 characters 0-9 and a-z, giving 36^32 possible
         * values.
         */
        private fun randomId(): String {
            val messageIdBuilder = StringBuilder()
            for (i in 0..31) {
                // nextInt(36) gives 0 to 35, so the substring below always picks one valid
                // character of the alphabet.
                val n = SecureRandom().nextInt(36)
                val c = "0123456789abcdefghijklmnopqrstuvwxyz"
                messageIdBuilder.append(c.substring(n, n + 1))
            }
            return messageIdBuilder.toString()
        }

        /*** PPFcmManager インスタンス取得*/
        @Synchronized
        fun obtain(context: Context): PPFcmManager {
            synchronized(lock) {
                // The first call creates the instance. Later calls return the same object and only
                // swap in the newer context, so pending requests and the timer state are kept.
                if (instance == null) {
                    // インスタンス生成
                    instance = PPFcmManager(context)
                } else {
                    // Context更新
                    instance!!.context = context
                }
                return instance as PPFcmManager
            }
        }
    }
}
