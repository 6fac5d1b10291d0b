/*
 * Downloads the beacon list file from a storage URL built from the app key and device id, and
 * copies it into the local beacon tables. execute runs the whole flow: it builds the URL, signs
 * the headers when storage auth is in use, fetches and flattens the JSON, checks the status code,
 * and only then calls parseBeaconList. parseBeaconList turns each beacon into a Contact with one
 * ShopItem per tag, clears existing rows and saves the new ones. Timestamps in LogDataStore link
 * the steps: the stored created date skips unchanged lists, and copying between the save date and
 * the last-modified value commits or rolls back a sync.
 */
package jp.evvetro.android.request

import android.content.Context
import android.net.ParseException
import android.text.TextUtils
import java.util.Date
import jp.evvetro.android.data.entity.Contact
import jp.evvetro.android.data.entity.ShopItem
import jp.evvetro.android.store.BeaconDataRepository
import jp.evvetro.android.store.BeaconRepository
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.network.UrlBuilder
import jp.evvetro.android.json.JsonUtils
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtils2
import jp.evvetro.android.util.StringUtil
import jp.evvetro.android.notification.store.LogDataStore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * execute must call prepareUrl before send, because send passes the URL that prepareUrl sets to
 * addSignedHeaders.
 */
class BeaconListRequest(private val ctx: Context) : BaseRequest(ctx) {

    override fun prepareUrl() {
        // Without an app key this returns early, leaving any URL the base request already holds.
        val appKey = appKey ?: return
        setUrl(UrlBuilder.getS3FileUrl(appKey, "beacon", "ppbeacon_list.json.gz", deviceId))
    }

    /**
     * No body is built; sendRequest is called with a null body.
     */
    override fun buildBody() {}

    override fun send() {
        url
        addSignedHeaders(url, deviceId)
    }

    /**
     * Returns true when the stored list is current or was saved. Returns false on a failed token
     * fetch, a status other than 2000, a failed save or any caught exception.
     */
    fun execute(): Boolean {
        try {
            prepareUrl()

            // When storage auth is not in use, the request goes out with no token check and no
            // signed headers.
            if (!AppMeta.isS3AuthDisuse(ctx)) {
                // 有効期限切れチェック
                if (!isCredentialValid() && !TokenRequest(ctx).fetchToken()) {
                    // A token is fetched only when the stored credential is invalid, and a failed
                    // fetch ends the sync.
                    return false
                }

                send()
            }

            var responseBody: String? = ""
            try {
                // A failed fetch is reported and leaves the body empty. That gives status 0 below
                // and a false result.
                responseBody = apiClient?.sendRequest(headers, null, url, "ppbeacon_list_last_modified")
            } catch (ex: Exception) {
                // エラーログ送信
                EventSender.reportError(ctx, ExceptionWrapper.wrap(ex))
            }

            val serverTime: Long = apiClient!!.lastUpdated

            var jsonMap = HashMap<String, String>()
            if (!TextUtils.isEmpty(responseBody)) {
                val jsonObject = JSONObject(responseBody!!)
                // The flattened map is the only source for the "status_code", "created", "data"
                // and "tags" values read later.
                jsonMap = JsonUtils.INSTANCE.flatten(jsonObject)
            }

            var statusCode = 0
            var createdDate: Long = 0
            if (!TextUtils.isEmpty(jsonMap["status_code"])) {
                try {
                    // Example: "2000" parses to 2000 and passes. "abc" or a missing key keeps 0,
                    // so execute returns false.
                    statusCode = jsonMap["status_code"]!!.toInt()
                } catch (e: NumberFormatException) {
                    // 数値でない場合は0のまま
                }
            }

            // 取得したstatus_codeが2000以外の場合
            if (2000 != statusCode) {
                return false
            } else {
                // 最終同期時間を保存(サーバ・端末時間をミリ秒単位(UTC)で)
                LogDataStore.setCreateTime(ctx, "ppbeacon_list_server_date", serverTime)
                // Server and client times are saved on every 2000 response, even when the list
                // turns out to be unchanged.
                LogDataStore.setCreateTime(ctx, "ppbeacon_list_client_date", Date().time)
                createdDate = LogDataStore.getCreateTime(ctx, "ppbeacon_list_created_date")
            }

            // A "created" value equal to the stored one, both as milliseconds, skips parsing. Any
            // difference rewrites the beacon data.
            if (createdDate == DateUtils2.parseTimeMillis(jsonMap["created"], "yyyy-MM-dd HH:mm:ss")) {
                // 作成日時が保存済みのものと同じなら更新不要
                return true
            } else {
                val result = parseBeaconList(jsonMap)
                // The created date is stored only after a successful save. A failed save is
                // therefore retried on the next run even if the list is unchanged.
                if (result) {
                    // PPビーコンの更新
                    LogDataStore.setCreateTime(
                        ctx,
                        "ppbeacon_list_created_date",
                        DateUtils2.parseTimeMillis(
                            jsonMap["created"],
                            "yyyy-MM-dd HH:mm:ss"
                        )
                    )
                    return true
                } else {
                    return false
                }
            }
        } catch (e: ParseException) {
        } catch (e: JSONException) {
        } catch (e:NullPointerException) {
            // エラーログ送信
            EventSender.reportError(ctx, ExceptionWrapper.wrap(e))
        } catch (ex: Exception) {
            // エラーログ送信
            EventSender.reportError(ctx, ExceptionWrapper.wrap(ex))
        }
        // Reached only from the catch blocks. Parse and JSON errors arrive here silently, while
        // null pointers and other exceptions are reported first.
        return false
    }

    /**
     * Maps the "data" and "tags" arrays into Contacts, replaces stored beacon data and returns
     * whether the save worked. Every failure path restores "ppbeacon_list_last_modified" from
     * "ppbeacon_list_db_save_date".
     */
    private fun parseBeaconList(values: HashMap<String, String>): Boolean {
        var contactResult = false
        try {
            val contactList: MutableList<Contact> = ArrayList()
            val beaconDataArray = JSONArray(values["data"])
            val tagsDataMap: HashMap<String, String>
            val tagsDataArray = JSONArray(values["tags"])
            tagsDataMap = HashMap()
            // タグIDからタグ名を引く対応表
            val tagData = tagsDataArray.length()
            // Example: tags [{"id":"7","name":"gate"}] gives the map 7 to gate, which fills each
            // item's price field below.
            for (i in 0 until tagData) {
                val tags = tagsDataArray.getJSONObject(i)
                val tagId = tags.getString("id")
                val tagName = tags.getString("name")
                tagsDataMap[tagId] = tagName
            }

            run {
                val beaconData = beaconDataArray.length()
                for (i in 0 until beaconData) {
                    val beacons = beaconDataArray.getJSONObject(i)

                    val productNo = beacons.getString("product_no")

                    // The tag list is read as text and then parsed as its own JSON array.
                    val beaconTagIds = JSONArray(beacons.getString("beacon_tags"))
                    val contact_entity_list = ArrayList<ShopItem>()
                    // タグ数分ループ
                    beaconTagIds.length()
                    val deviceIdArrayCount = beaconTagIds.length()
                    for (j in 0 until deviceIdArrayCount) {
                        val itemCode = ShopItem()
                        itemCode.setItemName(productNo)
                        // Each tag id must be a string and present in the tag map. Otherwise the
                        // cast or the !! throws, the outer catch reports it and the whole list is
                        // rejected.
                        itemCode.setItemCode(beaconTagIds[j] as String)
                        itemCode.setItemPrice(tagsDataMap[beaconTagIds[j] as String]!!)
                        itemCode.setItemImageUrl("p")
                        contact_entity_list.add(itemCode)
                    }

                    // One Contact per beacon: product number as name, beacon name as email, keys
                    // in address and zip, dates in country and memo. A missing field throws and
                    // rejects the whole list.
                    val contact = Contact()
                    contact.setName(productNo)
                    contact.setEmail(beacons.getString("name"))
                    contact.latitude = StringUtil.parseDoubleOrZero(beacons.getString(JSON_KEY_LATITUDE))
                    contact.longitude = StringUtil.parseDoubleOrZero(beacons.getString(JSON_KEY_LONGITUDE))
                    contact.setPhone(beacons.getString("property"))
                    contact.setAddress(beacons.getString("beaconkey"))
                    contact.setZip(beacons.getString("hashkey"))
                    contact.setCountry(beacons.getString("beacon_date"))
                    contact.setMemo(beacons.getString("server_date"))
                    contact.entries = contact_entity_list

                    contactList.add(contact)
                }
            }

            // 既存データがある場合は保存前に片付ける
            if (BeaconDataRepository.hasBeaconData(ctx)) {
                // Both clean-up steps must succeed before saving. If either fails, the
                // last-modified value is rolled back and nothing new is written.
                if (!BeaconDataRepository.runBeaconTableStatement(ctx)) {
                    LogDataStore.setModifiedTime(ctx, "ppbeacon_list_last_modified",
                        LogDataStore.getModifiedTime(ctx, "ppbeacon_list_db_save_date"))
                    return false
                } else {
                    if (!BeaconRepository.deleteByKind(ctx, "p")) {
                        LogDataStore.setModifiedTime(ctx, "ppbeacon_list_last_modified",
                            LogDataStore.getModifiedTime(ctx, "ppbeacon_list_db_save_date"))
                        return false
                    }
                }
            }

            // ビーコン一覧をDBに保存
            contactResult = if (contactList.size > 0) {
                BeaconDataRepository.saveBeaconDataList(ctx, contactList)
            } else {
                true
            }
            // A commit copies last-modified into the save date, and a failure copies it back, so
            // the two keys are equal after either outcome.
            if (contactResult) {
                // 更新時間(最終同期時間)の保存
                LogDataStore.setModifiedTime(ctx, "ppbeacon_list_db_save_date",
                    LogDataStore.getModifiedTime(ctx, "ppbeacon_list_last_modified"))
            } else {
                // 更新時間(最終同期時間)のロールバック
                LogDataStore.setModifiedTime(ctx, "ppbeacon_list_last_modified",
                    LogDataStore.getModifiedTime(ctx, "ppbeacon_list_db_save_date"))
            }
        } catch (ex: Exception) {
            // エラーログ送信
            EventSender.reportError(ctx, ExceptionWrapper.wrap(ex))
            // Any exception rolls back the same way as a failed save.
            LogDataStore.setModifiedTime(ctx, "ppbeacon_list_last_modified",
                LogDataStore.getModifiedTime(ctx, "ppbeacon_list_db_save_date"))
            contactResult = false
        }
        return contactResult
    }

    companion object {
        /**
         * Field names for the coordinates in each data entry.
         */
        private const val JSON_KEY_LATITUDE = "latitude"
        private const val JSON_KEY_LONGITUDE = "longitude"
    }
}
