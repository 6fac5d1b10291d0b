/*
 * Fetches a gzipped beacon list from a storage URL built from the app key and, when the reply
 * reports status 2000 with a new creation time, rebuilds the local beacon store from it.
 * prepareUrl must run before send, because send signs headers for the url it set. updateBeaconList
 * drives the whole flow, signing only when S3 auth is in use, and hands the flattened reply to
 * saveBeaconList. saveBeaconList turns the tag and beacon arrays into Shop and ShopItem records
 * and replaces the repository contents. It then keeps the two modified-time entries in
 * LogDataStore in step.
 */
package jp.evvetro.android.request

import android.content.Context
import android.net.ParseException
import android.text.TextUtils
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.data.entity.Shop
import jp.evvetro.android.data.entity.ShopItem
import jp.evvetro.android.store.BeaconRepository
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.network.UrlBuilder
import jp.evvetro.android.json.JsonUtils
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtils2
import jp.evvetro.android.util.StringUtil
import jp.evvetro.android.notification.store.LogDataStore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BeaconListRequest2(context: Context) : BaseRequest(context) {
    override fun buildBody() {
        // No-op
    }

    override fun prepareUrl() {
        // With no app key the method returns early and url keeps its previous value.
        val currentAppKey = appKey ?: return
        val url = UrlBuilder.getS3FileUrl(
            currentAppKey,
            "beacon",
            "beacon_list.json.gz",
            deviceId
        )
        this.url = url
    }

    override fun send() {
        val s3Url = url
        // Only adds signed headers; the request itself is made in updateBeaconList through
        // apiClient.
        addSignedHeaders(s3Url, deviceId)
    }

    fun updateBeaconList(): Boolean {
        var isUpdate = false
        var data: HashMap<String, String>
        try {
            prepareUrl()
            // Headers are signed only when isCredentialValid() is true or TokenRequest.fetchToken()
            // succeeds; otherwise no request is made and false is returned.
            if (!AppMeta.isS3AuthDisuse(ContextHolder.requireContext())) {
                val now = isCredentialValid()
                if (now || TokenRequest(ContextHolder.requireContext()).fetchToken()) {
                    send()
                } else {
                    return false
                }
            }

            // When S3 auth is disused this point is reached without signing, and the request uses
            // the headers already held.
            data = HashMap()
            var apiResponse: String? = ""
            try {
                // A failure here is reported but not rethrown, so apiResponse stays empty, data
                // stays empty and statusCode remains 0, making the method return false.
                apiResponse = apiClient?.sendRequest(headers, null, url, "beacon_list_last_modified")
            } catch (e: Exception) {
                e.message
                EventSender.reportError(ContextHolder.requireContext(), ExceptionWrapper.wrap(e))
            }

            // saveBeaconList later parses the "data" and "tags" entries of this map as JSON array
            // text.
            if (!TextUtils.isEmpty(apiResponse)) {
                val jsonObject = JSONObject(apiResponse!!)
                data = JsonUtils.INSTANCE.flatten(jsonObject)
            }
            var statusCode = 0
            if (!TextUtils.isEmpty(data["status_code"])) {
                try {
                    // A non-numeric status_code is ignored, leaving 0, which is handled like any
                    // other non-2000 code.
                    statusCode = Integer.parseInt(data["status_code"]!!)
                } catch (e: NumberFormatException) {
                    e.message
                }
            }
            // Only status 2000 leads to comparing creation times or saving; every other code
            // leaves isUpdate false.
            if (2000 == statusCode) {
                val oldCreated = LogDataStore.getCreateTime(
                    ContextHolder.requireContext(),
                    "beacon_list_created_date"
                )
                val newCreated = DateUtils2.parseTimeMillis(
                    data["created"],
                    "yyyy-MM-dd HH:mm:ss"
                )
                // If both times parse to the same milliseconds, the stored list is taken as
                // current and true is returned without rewriting it.
                if (oldCreated == newCreated) {
                    isUpdate = true
                } else {
                    val isSave = saveBeaconList(data)
                    if (isSave) {
                        // The creation time is stored only after a successful save, so after a
                        // failed save the times still differ and the next call tries the save
                        // again.
                        LogDataStore.setCreateTime(
                            ContextHolder.requireContext(),
                            "beacon_list_created_date",
                            DateUtils2.parseTimeMillis(
                                data["created"],
                                "yyyy-MM-dd HH:mm:ss"
                            )
                        )
                        isUpdate = true
                    } else {
                        isUpdate = false
                    }
                }
            } else {
                val errorCode = data["status_code"]
            }
        } catch (e: ParseException) {
            e.message
        } catch (e: JSONException) {
            e.message
        } catch (e: Exception) {
            e.message
            EventSender.reportError(ContextHolder.requireContext(), ExceptionWrapper.wrap(e))
        }
        // isUpdate is set only at the end of the 2000 branch, so any exception caught above yields
        // false.
        return isUpdate
    }

    private fun saveBeaconList(data: HashMap<String, String>): Boolean {
        var isSave = false
        try {
            val shops: MutableList<Shop> = ArrayList()
            val jsonArrayData = JSONArray(data["data"])
            val jsonArrayTags = JSONArray(data["tags"])
            // Maps each tag id to its name; the ShopItem loop below looks tags up here.
            val tags = HashMap<String, String>()
            var rowCount: Int
            var colCount: Int
            for (i in 0..<jsonArrayTags.length()) {
                val tagsValue = jsonArrayTags.getJSONObject(i)
                val tagKey = tagsValue.getString("id")
                val tagValue = tagsValue.getString("name")
                tags[tagKey] = tagValue
            }
            for (j in 0..<jsonArrayData.length()) {
                val `object` = jsonArrayData.getJSONObject(j)
                val beaconTags = JSONArray(`object`.getString("beacon_tags"))
                val name = `object`.getString("name")
                val uuid = `object`.getString("beacon_uuid")
                try {
                    // A beacon whose major or minor is not a whole number is skipped, not stored.
                    rowCount = `object`.getString("beacon_major").toInt()
                    colCount = `object`.getString("beacon_minor").toInt()
                } catch (e: NumberFormatException) {
                    continue
                }
                val phoneNum = `object`.getString("property")
                // For uuid "ABC", major 1 and minor 2 this gives "ABC_1_2", shared by every item
                // of that beacon.
                val itemName = uuid + "_" + rowCount + "_" + colCount
                val items: MutableList<ShopItem> = ArrayList()
                for (k in 0..<beaconTags.length()) {
                    val item = ShopItem()
                    item.itemName = itemName
                    item.itemCode = beaconTags[k] as String
                    // A tag id absent from the tags array fails the !! here; the generic catch
                    // reports it and the save returns false.
                    item.itemPrice = tags[beaconTags[k] as String]!!
                    item.itemImageUrl = "i"
                    items.add(item)
                }
                val mShop = Shop()
                // Shop fields carry beacon data: uuid in name, beacon name in address, major and
                // minor in rowCount and columnCount, property in phone.
                mShop.name = uuid
                mShop.address = name
                mShop.rowCount = rowCount
                mShop.columnCount = colCount
                mShop.latitude = StringUtil.parseDoubleOrZero(`object`.getString("latitude"))
                mShop.longitude = StringUtil.parseDoubleOrZero(`object`.getString("longitude"))
                mShop.phone = phoneNum
                mShop.items = items
                shops.add(mShop)
            }

            // Existing data is deleted before new rows are written; if either delete fails, the
            // method returns false without saving or touching the timestamps.
            if (BeaconRepository.hasBeaconData(ContextHolder.requireContext())) {
                var deleteSuccess = BeaconRepository.deleteAll(ContextHolder.requireContext())
                if (!deleteSuccess) {
                    return false
                } else {
                    deleteSuccess = BeaconRepository.deleteByKind(ContextHolder.requireContext(), "i")
                    if (!deleteSuccess) {
                        return false
                    }
                }
            }
            // An empty beacon list counts as a successful save, leaving the store empty after the
            // deletes.
            if (shops.size > 0) {
                isSave = BeaconRepository.replaceAll(ContextHolder.requireContext(), shops)
            } else {
                isSave = true
            }
            if (isSave) {
                // On success the saved-date entry takes the last-modified value; on failure the
                // else branch rolls last-modified back to the saved date.
                LogDataStore.setModifiedTime(
                    ContextHolder.requireContext(),
                    "beacon_list_db_save_date",
                    LogDataStore.getModifiedTime(ContextHolder.requireContext(), "beacon_list_last_modified")
                )
            } else {
                LogDataStore.setModifiedTime(
                    ContextHolder.requireContext(),
                    "beacon_list_last_modified",
                    LogDataStore.getModifiedTime(ContextHolder.requireContext(), "beacon_list_db_save_date")
                )
            }
        } catch (e: JSONException) {
            // JSON errors return false without being reported; other exceptions are sent through
            // EventSender.
            e.message
        } catch (e: Exception) {
            e.message
            EventSender.reportError(ContextHolder.requireContext(), ExceptionWrapper.wrap(e))
        }
        return isSave
    }

    companion object
}
