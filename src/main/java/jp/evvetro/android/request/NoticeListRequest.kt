/*
 * Fetches and parses a tag's notice list, and can alternatively request that list over an FCM
 * upstream message. setTagInfo must run first, because it fills tagInf, tagDir and the inherited
 * host, which prepareUrl and sendTagRequest use to build the object path. fetchNotices runs
 * prepareUrl, optional signing through send, the HTTP call and parseResponse in that order.
 * parseResponse hands each notice array to the companion parsers, which filter by publish window
 * and condition keys and build NotificationData items. The frequency config is returned and also
 * persisted to FrequencyConfigStore.
 */
package jp.evvetro.android.request

import android.content.Context
import android.net.ParseException
import android.text.TextUtils
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.util.Date
import jp.evvetro.android.PPTagInf
import jp.evvetro.android.network.UrlBuilder
import jp.evvetro.android.json.JsonUtils
import jp.evvetro.android.notification.NotificationData
import jp.evvetro.android.notification.NotificationList
import jp.evvetro.android.notification.fcm.PPFirebaseAppManager
import jp.evvetro.android.notification.frequency.ErrorFrequency
import jp.evvetro.android.notification.frequency.FrequencyConfigStore
import jp.evvetro.android.notification.target.NoticeTarget
import jp.evvetro.android.notification.condition.ConditionMap
import jp.evvetro.android.tasks.PPFcmManager
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtils2
import jp.evvetro.android.util.StringUtil
import jp.evvetro.android.notification.store.NotificationStore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NoticeListRequest(private val mContext: Context) : BaseRequest(mContext) {
    /**
     * Set only by setTagInfo; prepareUrl and sendTagRequest dereference it with !!, so calling
     * either one before setTagInfo throws.
     */
    private var tagInf: PPTagInf? = null
    private var tagDir: String? = null
    private val tagType: String
        get() {
            // An empty or null tagDir yields "", which sendTagRequest sends as tag_type.
            if (TextUtils.isEmpty(tagDir)) {
                return ""
            }
            // The prefix before the first underscore is the tag type, so "geo_12" gives "geo" and
            // a tagDir with no underscore is returned whole.
            val tokens = tagDir!!.split("_".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            return tokens[0]
        }

    public override fun prepareUrl() {
        // With no appKey the URL is left unset, and later steps run against whatever URL was
        // already stored.
        if (appKey == null) {
            return
        }
        val ti = tagInf!!
        val url: String?
        if (!TextUtils.isEmpty(ti.event)) {
            // A tag with an event reads from a bucket-hosted path built by
            // UrlBuilder.getNoticeListUrl. Without an event it reads the fixed gzip file at
            // tagDir/host/notice_list.json.gz.
            val bucketUrl = "${UrlBuilder.getHostPrefix()}${UrlBuilder.getBucketName()}.s3.amazonaws.com/"
            url = buildString {
                append(bucketUrl)
                append(UrlBuilder.getNoticeListUrl(appKey!!, tagDir!!, host!!, ti.event!!, deviceId))
            }
        } else {
            url = UrlBuilder.getS3FileUrl(
                appKey!!, "notice",
                "$tagDir/$host/notice_list.json.gz", deviceId
            )
        }
        setUrl(url)
    }

    fun setTagInfo(tagInf: PPTagInf) {
        tagDir = tagInf.targetTagDir
        this.tagInf = tagInf
        // host, inherited from BaseRequest, carries the tag id and becomes a path segment in both
        // URL forms.
        host = tagInf.tagId
    }

    /**
     * A status_code of 2000 yields items led by one entry that carries only the app-level
     * ErrorFrequency in type, followed by the notices. Any other status yields an empty list when
     * the body has a message, and null items when it does not or when parsing throws.
     */
    fun parseResponse(str: String?): NotificationList {
        var ret: ArrayList<NotificationData>? = ArrayList()
        val notices = NotificationList()
        var json: JSONObject? = null
        var map: HashMap<String, String> = HashMap()
        try {
            if (!TextUtils.isEmpty(str)) {
                json = JSONObject(str)
            }
            if (json != null) {
                // Values in the flattened map are strings, so the notice arrays below are reparsed
                // from that text with JSONArray.
                map = JsonUtils.toStringMap(json)
            }

            var statusCode: Int = 0
            if (!TextUtils.isEmpty(map["status_code"])) {
                try {
                    // A non-numeric code leaves statusCode at 0, which falls into the error
                    // branch.
                    statusCode = map["status_code"]!!.toInt()
                } catch (ignored: NumberFormatException) {
                }
            }
            if (2000 == statusCode && json != null) {
                // A missing or JSON-null app_frequency_config produces the all-zero defaults
                // rather than failing the response.
                val errfreq =
                    if (!json.isNull("app_frequency_config")) parseFrequencyConfig(
                        json.getJSONObject(
                            "app_frequency_config"
                        )
                    ) else parseFrequencyConfig(null)

                // The config is saved before the notices are parsed, so it is persisted even if a
                // later array throws and items becomes null.
                FrequencyConfigStore.saveConfig(errfreq, ContextHolder.requireContext())

                val nd = NotificationData()
                nd.type = errfreq
                ret!!.add(nd)
                if (map["notices"] != null) {
                    ret!!.addAll(parseNotices(JSONArray(map["notices"]), NotificationData.DisplayMode.NOTIFICATION_BAR))
                }
                if (map["condition_notices"] != null) {
                    ret!!.addAll(parseNotices(JSONArray(map["condition_notices"]), NotificationData.DisplayMode.NOTIFICATION_BAR))
                    // Only the two condition arrays set hasMore; plain notices and data notices
                    // leave it false.
                    notices.hasMore = true
                }
                if (map["data_notices"] != null) {
                    ret!!.addAll(parseNotices(JSONArray(map["data_notices"]), NotificationData.DisplayMode.APPDATA_ONLY))
                }
                if (map["condition_data_notices"] != null) {
                    ret!!.addAll(
                        parseNotices(
                            JSONArray(map["condition_data_notices"]),
                            NotificationData.DisplayMode.APPDATA_ONLY
                        )
                    )
                    notices.hasMore = true
                }
            } else {
                // エラー応答にメッセージが無い場合は解析失敗として扱う
                map["message"]!!
            }
        } catch (e: ParseException) {
            ret = null
        } catch (e: JSONException) {
            ret = null
        } catch (e: NullPointerException) {
            // The NullPointerException catch turns the missing-message case, and a null body, into
            // null items.
            ret = null
        }

        notices.items = ret
        return notices
    }

    public override fun buildBody() {
    }

    public override fun send() {
        // Signs the URL set by prepareUrl, so prepareUrl must run first.
        addSignedHeaders(getUrl(), deviceId)
    }

    fun fetchNotices(): NotificationList? {
        try {
            prepareUrl()
            // When S3 auth is disused, no token is checked and no signed headers are added; the
            // request goes out with whatever headers already exist.
            if (!AppMeta.isS3AuthDisuse(ContextHolder.requireContext())) {
                if (!isCredentialValid() && !TokenRequest(ContextHolder.requireContext()).fetchToken()) {
                    return null
                }
                send()
            }

            val json: String?
            json = apiClient?.sendRequest(headers, null, getUrl(), null)
            return parseResponse(json)
        } catch (e: Exception) {
            // Every failure, including a missing tagInf, collapses to null, so callers cannot tell
            // a network error from a token failure.
            return null
        }
    }

    fun sendTagRequest() {
        if (appKey == null) {
            return
        }
        try {
            val pname = mContext.packageName
            val event = tagInf!!.event
            // Passes null where prepareUrl passes deviceId, so the key sent in the payload is
            // built without the device id.
            val requestUrl = UrlBuilder.getNoticeListUrl(appKey!!, tagDir!!, host!!, event, null)

            val j = JSONObject()
            j.accumulate("os", "android")
            j.accumulate("appid", pname)
            j.accumulate("uuid", deviceId)
            j.accumulate("bucket", UrlBuilder.getBucketName())
            j.accumulate("key", requestUrl)
            j.accumulate("app_key", appKey)
            j.accumulate("tag_type", tagType)
            j.accumulate("tag_id", host)
            j.accumulate("event", event)

            // FCM送信準備
            val fcmManager = PPFcmManager.obtain(ContextHolder.requireContext())
            val ppTagInf = tagInf!!
            val requestSentTime = Date()

            // FCM初期化
            PPFirebaseAppManager.getInstance().initApp(fcmManager.context)

            val firebaseMessaging = FirebaseMessaging.getInstance()

            // FCMメッセージIDを生成
            val messageId = PPFcmManager.newMessageId()

            val senderId = PPFcmManager.senderId
            // The payload travels as a single JSON string under request_params, with request_type
            // naming the list kind.
            val remoteMessage = RemoteMessage.Builder(senderId)
                .setMessageId(messageId)
                .addData("request_params", j.toString())
                .addData("request_type", "noticeList")
                .setTtl(10)  // Time To Live: 10秒
                .build()

            // FCMで送信
            firebaseMessaging.send(remoteMessage)

            // リクエスト記録を保存
            NotificationStore.recordRequest(
                fcmManager.context,
                messageId,
                j,
                "noticeList",
                senderId
            )

            // pendingRequestsに追加
            val requestInfo: HashMap<String, Any> = HashMap()
            requestInfo["tagInfo"] = ppTagInf
            requestInfo["timestamp"] = requestSentTime
            requestInfo["requestMessage"] = remoteMessage
            // sendCount begins at 0 for this entry in pendingRequests, and the entry is added
            // before the timer starts so the timer can find it.
            requestInfo["sendCount"] = 0

            fcmManager.pendingRequests[messageId] = requestInfo

            // タイマーを開始
            fcmManager.startTimer()
        } catch (e: Exception) {
        }
    }

    /**
     * The only condition keys a notice may carry; hasConfigKey compares against these entries, so
     * adding an entry here makes that key accepted.
     */
    enum class NoticeConfigKey(val key: String) {
        NOTICE_SEGMENTS_CONFIG("notice_segments_config"),
        NOTICE_POI_CONFIG("notice_poi_config"),
        NOTICE_GROUP_ID_CONFIG("notice_group_id_config")
    }

    companion object {
        /**
         * Returns only notices inside their publish window whose conditions hold no unknown key. A
         * notice that throws while parsing is dropped alone; the rest of the array still parses.
         */
        private fun parseNotices(
            array: JSONArray,
            displayMode: NotificationData.DisplayMode
        ): ArrayList<NotificationData> {
            val ret = ArrayList<NotificationData>()
            val count = array.length()

            var startTime: String?
            var endTime: String?
            for (i in 0..<count) {
                val nd = NotificationData()
                try {
                    val o = array.getJSONObject(i)
                    startTime = o.getString("publish_start")
                    endTime = o.getString("publish_end")
                    // Both timestamps must match yyyy-MM-dd HH:mm:ss. A missing field or bad
                    // format throws and drops the notice.
                    val stnotice = DateUtils2.getMillisUntil(startTime!!, "yyyy-MM-dd HH:mm:ss")
                    val exnotice = DateUtils2.getMillisUntil(endTime!!, "yyyy-MM-dd HH:mm:ss")

                    // Kept when the start value is at most 59000 and the end value is positive. A
                    // start value of 30000 with an end value of 3600000 passes, while a start
                    // value of 60000 is skipped.
                    if (stnotice <= 59000L && exnotice > 0L) {
                        nd.displayMode = displayMode
                        nd.setTag(o.getString("notice_id"))
                        // publish_start is stored in iconUrl and publish_end in sound, so readers
                        // of this data find the window in those fields.
                        nd.iconUrl = startTime!!
                        nd.sound = endTime!!
                        if (o.has("title")) {
                            nd.title = o.getString("title")
                        }
                        if (o.has("message")) {
                            nd.message = o.getString("message")
                        }
                        if (o.has("url")) {
                            nd.imageUrl = o.getString("url")
                        }
                        if (o.has("distribution_notice_data")) {
                            nd.category = o.getString("distribution_notice_data")
                        }
                        // Without its own notice_frequency_config, a notice's type is left at the
                        // NotificationData default rather than inheriting the app-level config.
                        if (!o.isNull("notice_frequency_config")) {
                            nd.type = parseFrequencyConfig(o.getJSONObject("notice_frequency_config"))
                        }
                        if (!o.isNull("conditions")) {
                            val obj = o.getJSONObject("conditions")
                            // For example, conditions holding notice_poi_config and an extra key
                            // "foo" drops the notice before anything is added.
                            if (hasConfigKey(obj)) {
                                // 未知の条件キーを含む通知は除外
                                continue
                            }
                            if (!obj.isNull(NoticeConfigKey.NOTICE_SEGMENTS_CONFIG.key)) {
                                // unpack segment group
                                val segments = obj
                                    .getJSONObject(NoticeConfigKey.NOTICE_SEGMENTS_CONFIG.key)
                                    .getJSONArray("segments")
                                // A partial segment list from parseSegments is kept; it is not
                                // treated as a failure.
                                nd.actions = parseSegments(segments)
                            }

                            if (!obj.isNull(NoticeConfigKey.NOTICE_POI_CONFIG.key)) {
                                // unpack POI's
                                val poi_config = obj
                                    .getJSONObject(NoticeConfigKey.NOTICE_POI_CONFIG.key)
                                    .getJSONObject("poi")
                                // parse poi
                                nd.style = parsePoiConfig(poi_config)
                            }

                            if (!obj.isNull(NoticeConfigKey.NOTICE_GROUP_ID_CONFIG.key)) {
                                // unpack groupId
                                nd.url =
                                    obj
                                        .getJSONObject(NoticeConfigKey.NOTICE_GROUP_ID_CONFIG.key)
                                        .getString("group_id")
                                
                            }
                        }

                        // Reached only when the window check passes and no unknown condition key
                        // was found.
                        ret.add(nd)
                    }
                } catch (e: Exception) {
                    // 不正な通知は読み飛ばす
                }
            }
            return ret
        }

        /**
         * Each segment object becomes one ConditionMap: segment_group_andor sets its condition,
         * and every other key must hold an array of strings. On an exception the segments finished
         * so far are returned and the failing one is discarded.
         */
        private fun parseSegments(array: JSONArray): List<ConditionMap> {
            val ret: MutableList<ConditionMap> = ArrayList<ConditionMap>()
            try {
                val count = array.length()
                var i = 0
                while (i < count) {
                    val segmentObj = array.getJSONObject(i)
                    val cMap = ConditionMap()
                    val it = segmentObj.keys()

                    while (it.hasNext()) {
                        val attr = it.next()
                        if ("segment_group_andor" == attr) {
                            // If a segment repeats nothing else, the map holds only the and/or
                            // condition and no attributes.
                            cMap.condition = segmentObj.getString("segment_group_andor")
                        } else {
                            cMap.put(
                                attr,
                                JsonUtils.toStringArray(segmentObj.getJSONArray(attr))
                            )
                        }
                    }
                    ret.add(cMap)
                    i++
                }
            } catch (e: JSONException) {
            } catch (e: Exception) {
            }
            return ret
        }

        /**
         * A null config yields zero limits and a 00:00 to 00:00 NG window. Otherwise the required
         * keys are read in order, and an exception stops the read, so fields after the failing key
         * keep their ErrorFrequency() initial values.
         */
        private fun parseFrequencyConfig(config: JSONObject?): ErrorFrequency {
            val freq = ErrorFrequency()
            if (config == null) {
                freq.pushLimit = 0
                freq.pushIntervalTime = 0
                freq.userPushIntervalTime = 0
                freq.maxNoticeCount = 0
                freq.ngStartTime = "00:00"
                freq.ngEndTime = "00:00"
                freq.resetFrequencyDate = null
                freq.repushUntilOpened = 0
            } else {
                try {
                    freq.pushLimit =
                        config.getInt("push_limit")
                    freq.pushIntervalTime = config.getInt("push_interval_time")
                    freq.userPushIntervalTime = config.getInt("user_push_interval_time")
                    freq.maxNoticeCount = config.getInt("max_notice_count")
                    freq.ngStartTime = config.getString("ng_start_time")
                    freq.ngEndTime = config.getString("ng_end_time")
                    // reset_frequency_date and repush_until_opened are optional and are read only
                    // after all six required keys succeed.
                    if (config.has("reset_frequency_date")) {
                        val obj = config.getJSONObject("reset_frequency_date")
                        freq.resetFrequencyDate = StringUtil.jsonToStringMap(obj)
                    }
                    if (config.has("repush_until_opened")) {
                        freq.repushUntilOpened = config.getInt("repush_until_opened")
                    }
                } catch (e: Exception) {
                }
            }
            return freq
        }

        /**
         * unpack POI's
         *
         * @param poiConfig
         * @return
         */
        private fun parsePoiConfig(poiConfig: JSONObject): NoticeTarget {
            val poi_target = NoticeTarget()
            try {
                // If POI is missing, neither field is set; if only geoareatag_id is missing, ids
                // stays filled and the partly filled target is returned.
                poi_target.ids = JsonUtils.toStringArray(poiConfig.getJSONArray("POI"))
                poi_target.title = poiConfig.getString("geoareatag_id")
            } catch (e: Exception) {
            }
            return poi_target
        }

        /**
         * [obj] に [NoticeConfigKey] 以外のキーが含まれていれば true を返す
         *
         * @param obj
         * @return
         */
        private fun hasConfigKey(obj: JSONObject): Boolean {
            // Returns at the first key not found among NoticeConfigKey entries. An empty
            // conditions object returns false, so the notice is kept.
            val it = obj.keys()
            while (it.hasNext()) {
                val key = it.next()
                var known = false
                for (type in NoticeConfigKey.entries) {
                    if ((key == type.key)) {
                        known = true
                        break
                    }
                }
                if (!known) {
                    return true
                }
            }

            return false
        }

    }
}
