/*
 * Keeps app-private SharedPreferences data through PrefsHelper: a log of push-message exchanges,
 * plus notification counters and markers. The log is one JSON array stored as text under
 * "fcm_info_list" in the "pp_fcm_info" file. Each log writer reads the whole array, extends or
 * rebuilds it, and writes it back, and all four do nothing unless AppMeta.isSdkDevelop(context)
 * returns true. recordRequest creates entries, recordRetry chains retry ids onto them,
 * recordResponse attaches replies and markRequestTimeout flags them, so each lookup finds an entry
 * only after the earlier steps ran. Counters live in "pp_notification_data".
 */
package jp.evvetro.android.notification.store

import android.content.Context
import android.text.TextUtils
import com.google.firebase.messaging.RemoteMessage
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtils2
import org.json.JSONArray
import org.json.JSONObject

object NotificationStore {
    // メッセージ関連情報の保存
    @JvmStatic
    fun recordRequest(
        context: Context,
        messageId: String,
        requestParam: JSONObject,
        requestType: String,
        requestUrl: String
    ) {
        // Appends one entry per call with no duplicate check, so logging the same messageId twice
        // leaves two entries, and later lookups by that id touch only the first. The entry starts
        // with request_timeout_flag false, which markRequestTimeout can later flip.
        if (AppMeta.isSdkDevelop(context)) {
            try {
                requestParam.toString()
                val fcmInfoListStr =
                    PrefsHelper.getPrefString(
                        context,
                        "pp_fcm_info",
                        "fcm_info_list"
                    )
                // A missing or empty stored string starts a fresh array. Stored text that is not a
                // JSON array throws and is caught below, leaving the stored log untouched.
                val fcmInfoList = if (!TextUtils.isEmpty(fcmInfoListStr)) JSONArray(fcmInfoListStr) else JSONArray()
                val fcmInfo = JSONObject()
                fcmInfo.put("message_id", messageId)
                fcmInfo.put("request_param", requestParam)
                fcmInfo.put("request_type", requestType)
                fcmInfo.put("request_url", requestUrl)
                fcmInfo.put(
                    "request_time",
                    DateUtils2.formatMillis(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS")
                )
                fcmInfo.put("request_timeout_flag", false)
                fcmInfo.toString(3)
                // JSONArray.put appends at the end, so the log stays in call order, oldest first.
                fcmInfoList.put(fcmInfo)
                PrefsHelper.setPrefString(
                    context,
                    "pp_fcm_info",
                    "fcm_info_list",
                    fcmInfoList.toString()
                )
            } catch (e: Exception) {
                // Any failure, such as malformed stored JSON, is only printed. The method returns
                // normally and nothing is written.
                e.printStackTrace()
                e.message
            }
        }
    }

    // メッセージ再送関連情報の保存
    @JvmStatic
    fun recordRetry(context: Context, exId: String, messageId: String) {
        // Links a resend to the entry of the message it replaces: exId is the earlier id and
        // messageId the new one. Example: for an entry with message_id "m1", recordRetry(ctx,
        // "m1", "m2") sets request_retry_id_1 to "m2". Then recordRetry(ctx, "m2", "m3") matches
        // that field and sets request_retry_id_2 to "m3". A further retry with exId "m3" matches
        // neither field and changes nothing.
        if (AppMeta.isSdkDevelop(context)) {
            try {
                val fcmInfoListStr =
                    PrefsHelper.getPrefString(
                        context,
                        "pp_fcm_info",
                        "fcm_info_list"
                    )
                // With no stored log there is no entry to link, so nothing is written.
                if (TextUtils.isEmpty(fcmInfoListStr)) {
                    return
                }
                val fcmInfoList = JSONArray(fcmInfoListStr)
                // The array is copied entry by entry into a new one, with the match edited as it
                // passes, and the copy replaces the stored text. Entry order is kept.
                val fcmInfoListNew = JSONArray()
                var isFound = false
                val fcmInfoListSize = fcmInfoList.length()
                for (i in 0 until fcmInfoListSize) {
                    val fcmInfo = fcmInfoList.getJSONObject(i)
                    // isFound stops matching after the first hit, so only the earliest entry with
                    // that id changes. Both checks still run on the matching entry itself.
                    if (!isFound) {
                        // Calling again with the same exId matches message_id again and overwrites
                        // request_retry_id_1 and its time rather than adding fields.
                        if (fcmInfo.has("message_id") &&
                            fcmInfo.getString("message_id") == exId
                        ) {
                            fcmInfo.put("request_retry_id_1", messageId)
                            fcmInfo.put(
                                "request_retry_time_1",
                                DateUtils2.formatMillis(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS")
                            )
                            isFound = true
                        }
                        if (fcmInfo.has("request_retry_id_1") &&
                            fcmInfo.getString("request_retry_id_1") == exId
                        ) {
                            fcmInfo.put("request_retry_id_2", messageId)
                            fcmInfo.put(
                                "request_retry_time_2",
                                DateUtils2.formatMillis(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS")
                            )
                            isFound = true
                        }
                    }
                    fcmInfoListNew.put(fcmInfo)
                }
                PrefsHelper.setPrefString(
                    context,
                    "pp_fcm_info",
                    "fcm_info_list",
                    fcmInfoListNew.toString()
                )
            } catch (e: Exception) {
                e.printStackTrace()
                e.message
            }
        }
    }

    // メッセージレスポンス関連情報の保存
    @JvmStatic
    fun recordResponse(context: Context, remoteMessage: RemoteMessage) {
        // Attaches a received message's data map, sender (response_sender_id) and arrival time to
        // the logged request it answers.
        if (AppMeta.isSdkDevelop(context)) {
            try {
                val fcmInfoListStr =
                    PrefsHelper.getPrefString(
                        context,
                        "pp_fcm_info",
                        "fcm_info_list"
                    )
                val fcmInfoList = if (!TextUtils.isEmpty(fcmInfoListStr)) JSONArray(fcmInfoListStr) else JSONArray()
                val requestType = remoteMessage.data["request_type"]
                // The reply's own message_id is matched against an entry's message_id or either
                // retry id. So a reply carrying "m2" lands on the entry first logged as "m1" once
                // recordRetry has linked them.
                val exId = remoteMessage.data["message_id"]
                // JSONObject(map) copies the data entries, so responseInfo holds every key of the
                // message's data payload.
                val responseInfo = remoteMessage.data?.let { JSONObject(it) } ?: JSONObject()
                // Only the three listed request types are matched against existing entries, and
                // only when the log is non-empty. Any other type, a missing type, or an empty log
                // takes the else branch.
                if (!TextUtils.isEmpty(requestType) &&
                    fcmInfoList.length() > 0 &&
                    (
                        requestType == "beaconAuth" ||
                            requestType == "noticeList" ||
                            requestType == "userInfo"
                        )
                ) {
                    // If no entry matches exId, the array is written back unchanged and the
                    // response is stored nowhere.
                    val fcmInfoListNew = JSONArray()
                    var isFound = false
                    val fcmInfoListSize = fcmInfoList.length()
                    for (i in 0 until fcmInfoListSize) {
                        val fcmInfo = fcmInfoList.getJSONObject(i)
                        // The three checks run in order on each entry, so a later matching field
                        // on the same entry overwrites the same three keys. Entries after the
                        // first match are left as they are.
                        if (!isFound) {
                            if (fcmInfo.has("message_id") &&
                                fcmInfo.getString("message_id") == exId
                            ) {
                                fcmInfo.put("response_info", responseInfo)
                                fcmInfo.put("response_sender_id", remoteMessage.from)
                                fcmInfo.put(
                                    "response_time",
                                    DateUtils2.formatMillis(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS")
                                )
                                isFound = true
                            }
                            if (fcmInfo.has("request_retry_id_1") &&
                                fcmInfo.getString("request_retry_id_1") == exId
                            ) {
                                fcmInfo.put("response_info", responseInfo)
                                fcmInfo.put("response_sender_id", remoteMessage.from)
                                fcmInfo.put(
                                    "response_time",
                                    DateUtils2.formatMillis(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS")
                                )
                                isFound = true
                            }
                            if (fcmInfo.has("request_retry_id_2") &&
                                fcmInfo.getString("request_retry_id_2") == exId
                            ) {
                                fcmInfo.put("response_info", responseInfo)
                                fcmInfo.put("response_sender_id", remoteMessage.from)
                                fcmInfo.put(
                                    "response_time",
                                    DateUtils2.formatMillis(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS")
                                )
                                isFound = true
                            }
                        }
                        fcmInfoListNew.put(fcmInfo)
                    }
                    PrefsHelper.setPrefString(
                        context,
                        "pp_fcm_info",
                        "fcm_info_list",
                        fcmInfoListNew.toString()
                    )
                } else {
                    // Other types get a stand-alone entry built from the reply. A null exId or
                    // requestType makes JSONObject.put leave that key out.
                    val fcmInfo = JSONObject()
                    fcmInfo.put("message_id", exId)
                    fcmInfo.put("request_type", requestType)
                    fcmInfo.put("response_info", responseInfo)
                    fcmInfo.put("response_sender_id", remoteMessage.from)
                    fcmInfo.put(
                        "response_time",
                        DateUtils2.formatMillis(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS")
                    )
                    responseInfo.toString(3)
                    fcmInfoList.put(fcmInfo)
                    PrefsHelper.setPrefString(
                        context,
                        "pp_fcm_info",
                        "fcm_info_list",
                        fcmInfoList.toString()
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                e.message
            }
        }
    }

    // メッセージタイムアウト関連情報の保存
    @JvmStatic
    fun markRequestTimeout(context: Context, exId: String) {
        // Only the second-retry id is checked, so a timeout reported for the original id or the
        // first retry id changes nothing. In the recordRetry example, only markRequestTimeout(ctx,
        // "m3") sets request_timeout_flag to true.
        if (AppMeta.isSdkDevelop(context)) {
            try {
                val fcmInfoListStr =
                    PrefsHelper.getPrefString(
                        context,
                        "pp_fcm_info",
                        "fcm_info_list"
                    )
                if (TextUtils.isEmpty(fcmInfoListStr)) {
                    return
                }
                val fcmInfoList = JSONArray(fcmInfoListStr)
                val fcmInfoListNew = JSONArray()
                var isFound = false
                val fcmInfoListSize = fcmInfoList.length()
                for (i in 0 until fcmInfoListSize) {
                    val fcmInfo = fcmInfoList.getJSONObject(i)
                    if (!isFound &&
                        fcmInfo.has("request_retry_id_2") &&
                        fcmInfo.getString("request_retry_id_2") == exId
                    ) {
                        fcmInfo.put("request_timeout_flag", true)
                        isFound = true
                    }
                    // Every entry is copied across whether or not it matched, so the rewrite
                    // changes only that one flag.
                    fcmInfoListNew.put(fcmInfo)
                }
                PrefsHelper.setPrefString(
                    context,
                    "pp_fcm_info",
                    "fcm_info_list",
                    fcmInfoListNew.toString()
                )
            } catch (e: Exception) {
                e.printStackTrace()
                e.message
            }
        }
    }

    /**
     * Reads 0 until a count has been written.
     */
    @JvmStatic
    fun getDatabaseErrorCount(context: Context): Int =
        PrefsHelper.getPrefIntOrDefault(
            context,
            "pp_notification_data",
            "database_error_count",
            0
        )

    @JvmStatic
    fun setDatabaseErrorCount(context: Context, count: Int) {
        // Negative counts are ignored and leave the stored value as it was. Zero is accepted, so
        // setDatabaseErrorCount(ctx, 0) clears the count.
        if (count < 0) return
        PrefsHelper.setPrefInt(
            context,
            "pp_notification_data",
            "database_error_count",
            count
        )
    }

    /**
     * Null until setLastNoticedDate stores a value. The text is kept as given, with no format
     * check.
     */
    @JvmStatic
    fun getLastNoticedDate(context: Context): String? =
        PrefsHelper.getPrefString(
            context,
            "pp_notification_data",
            "last_noticed_date"
        )

    @JvmStatic
    fun setLastNoticedDate(context: Context, date: String?) {
        // A null date is dropped instead of clearing the stored one.
        if (date == null) return
        PrefsHelper.setPrefString(
            context,
            "pp_notification_data",
            "last_noticed_date",
            date
        )
    }

    /**
     * The notice id itself is the preference key, so per-notice counts share the
     * "pp_notification_data" file with fixed keys such as "database_error_count". A null id reads
     * as 0.
     */
    @JvmStatic
    fun getNoticeCount(context: Context, id: String?): Int {
        if (id == null) return 0
        return PrefsHelper.getPrefIntOrDefault(
            context,
            "pp_notification_data",
            id,
            0
        )
    }

    /**
     * Read-then-write: a stored 4 becomes 5. An empty noticeId reads 0, and PrefsHelper skips the
     * write, so nothing is stored.
     */
    @JvmStatic
    fun incrementNoticeCount(context: Context, noticeId: String) {
        val count = getNoticeCount(context, noticeId)
        PrefsHelper.setPrefInt(
            context,
            "pp_notification_data",
            noticeId,
            count + 1
        )
    }

    /**
     * Writes an explicit 0 instead of removing the key; getNoticeCount returns 0 either way.
     */
    @JvmStatic
    fun resetNoticeCount(context: Context, id: String?) {
        if (id == null) return
        PrefsHelper.setPrefInt(
            context,
            "pp_notification_data",
            id,
            0
        )
    }

    /**
     * Returns an empty string rather than null when no id has been stored.
     */
    @JvmStatic
    fun getLastNoticeClickActionId(context: Context): String =
        PrefsHelper.getPrefString(
            context,
            "pp_notification_data",
            "last_notice_click_action_id"
        ) ?: ""

    @JvmStatic
    fun setLastNoticeClickActionId(context: Context, id: String?) {
        if (id == null) return
        PrefsHelper.setPrefString(
            context,
            "pp_notification_data",
            "last_notice_click_action_id",
            id
        )
    }

    /**
     * The key is "last_noticed_date_" plus the id, e.g. "last_noticed_date_42". This keeps each
     * notice's date apart from the global last_noticed_date.
     */
    @JvmStatic
    fun getLastNoticedDateFor(context: Context, noticeId: String): String? =
        PrefsHelper.getPrefString(
            context,
            "pp_notification_data",
            "last_noticed_date_" + noticeId
        )

    /**
     * Unlike setLastNoticedDate, a null date is passed through. SharedPreferences treats putString
     * with null as removing the key, so the getter then returns null.
     */
    @JvmStatic
    fun setLastNoticedDateFor(context: Context, noticeId: String, date: String?) {
        PrefsHelper.setPrefString(
            context,
            "pp_notification_data",
            "last_noticed_date_" + noticeId,
            date
        )
    }

    /**
     * Nothing in this object resets the value when the day changes; it changes only through
     * setNoticedCountDaily.
     */
    @JvmStatic
    fun getNoticedCountDaily(context: Context): Int =
        PrefsHelper.getPrefIntOrDefault(
            context,
            "pp_notification_data",
            "noticed_count_daily",
            0
        )

    @JvmStatic
    fun setNoticedCountDaily(context: Context, count: Int) {
        // Same rule as setDatabaseErrorCount: negative values are ignored and zero is allowed.
        if (count < 0) return
        PrefsHelper.setPrefInt(
            context,
            "pp_notification_data",
            "noticed_count_daily",
            count
        )
    }
}
