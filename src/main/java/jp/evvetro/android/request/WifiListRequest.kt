/*
 * Downloads a gzipped Wi-Fi list JSON file from an S3 URL and mirrors it into the local Wi-Fi
 * location store. isUpToDate drives the flow: prepareUrl builds the URL, send adds signed headers
 * when S3 auth is in use, the API client fetches the body, and the response is flattened into a
 * string map. A status of 2000 with a new "created" time leads to saveWifiList. That method turns
 * the entries into Coupon rows, replaces the stored tables, and keeps two modified-time keys in
 * LogDataStore in step.
 */
package jp.evvetro.android.request

import android.content.Context
import android.net.ParseException
import android.text.TextUtils
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.data.entity.Coupon
import jp.evvetro.android.data.entity.CouponDetail
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.json.JsonUtils
import jp.evvetro.android.network.UrlBuilder
import jp.evvetro.android.notification.store.LogDataStore
import jp.evvetro.android.store.WifiLocationRepository
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtils2
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WifiListRequest(context: Context) : BaseRequest(context) {

    companion object {
    }

    override fun buildBody() {
    }

    override fun prepareUrl() {
        // Without an app key, setUrl is skipped and url keeps whatever value it already had.
        val appKey = this.appKey ?: return
        val url = UrlBuilder.getS3FileUrl(appKey, "wifi", "wifi_list.json.gz", deviceId)
        setUrl(url)
    }

    override fun send() {
        url
        // Signs using the current url and deviceId, so prepareUrl must run first for the signature
        // to match the requested URL.
        addSignedHeaders(url, deviceId)
    }

    fun isUpToDate(): Boolean {
        try {
            prepareUrl()
            // When S3 auth is in use, a valid credential or a successfully fetched token is
            // required before signing; otherwise the method returns false without sending any
            // request.
            if (!AppMeta.isS3AuthDisuse(ContextHolder.requireContext())) {
                if (BaseRequest.isCredentialValid() || TokenRequest(ContextHolder.requireContext()).fetchToken()) {
                    send()
                } else {
                    return false
                }
            }
            val params = HashMap<String, String>()
            var jsonStr: String? = ""

            // A failed request is reported and treated as an empty response
            try {
                val client = apiClient
                jsonStr = if (client != null) {
                    // saveWifiList later reads and rewrites LogDataStore's modified time under
                    // this same "wifi_list_last_modified" key.
                    client.sendRequest(headers, null, url, "wifi_list_last_modified")
                } else {
                    null
                }
            } catch (e: Exception) {
                e.message
                EventSender.reportError(ContextHolder.requireContext(), ExceptionWrapper.wrap(e))
            }
            if (!TextUtils.isEmpty(jsonStr)) {
                // A null client or an empty body leaves params empty, so status stays 0 and the
                // result is false. Malformed JSON throws JSONException, which is caught below and
                // also returns false.
                val json = JSONObject(jsonStr!!)
                params.putAll(JsonUtils.INSTANCE.flatten(json))
            }
            var status = 0
            if (!TextUtils.isEmpty(params["status_code"])) {
                try {
                    // A non-numeric status_code is ignored and leaves status at 0.
                    status = Integer.parseInt(params["status_code"]!!)
                } catch (e: NumberFormatException) {
                }

            }
            // Only 2000 counts as success; for example, "status_code":"2000" parses to 2000 and
            // reaches the save path.
            if (2000 == status) {

                // if created date is same, we skip saving data.
                val prevDate = LogDataStore.getCreateTime(ContextHolder.requireContext(), "wifi_list_created_date")
                // An equal creation time means this list is already stored, so the method returns
                // true without touching the tables. The time is only written after a successful
                // save, so a failed save is retried on the next call.
                if (prevDate == DateUtils2.parseTimeMillis(params["created"], "yyyy-MM-dd HH:mm:ss")) {
                    return true
                } else {
                    var isSaved = false
                    isSaved = saveWifiList(params)
                    if (isSaved) {
                        LogDataStore.setCreateTime(ContextHolder.requireContext(), "wifi_list_created_date", DateUtils2.parseTimeMillis(params["created"], "yyyy-MM-dd HH:mm:ss"))
                        return true
                    }
                    return false
                }
            } else {
                val message = params["status_code"]
                return false
            }
        } catch (e: ParseException) {
            e.message
        } catch (e: JSONException) {
            e.message
        } catch (e: NullPointerException) {
            e.message
            EventSender.reportError(ContextHolder.requireContext(), ExceptionWrapper.wrap(e))
        } catch (e: Exception) {
            e.message
            EventSender.reportError(ContextHolder.requireContext(), ExceptionWrapper.wrap(e))
        }

        return false
    }

    private fun saveWifiList(params: HashMap<String, String>): Boolean {
        val result: Boolean
        val coupons = ArrayList<Coupon>()
        val jsons: JSONArray
        try {
            // "data" must hold a JSON array string; if it is missing or invalid, the method
            // returns false before any table is changed.
            jsons = JSONArray(params["data"])
        } catch (e: Exception) {
            e.message
            return false
        }

        // Tags are optional; when "tags" is absent, tagMap stays empty.
        var tags: JSONArray? = JSONArray()
        try {
            if (params["tags"] != null) {
                tags = JSONArray(params["tags"])
            }
        } catch (e: Exception) {
            e.message
            return false
        }

        val tagMap = HashMap<String, String>()
        try {
            // Each tag needs both an "id" and a "name". A later duplicate id overwrites the
            // earlier name.
            for (i in 0 until tags!!.length()) {
                val obj = tags.getJSONObject(i)
                val key = obj.getString("id")
                val value = obj.getString("name")
                tagMap[key] = value

            }
        }catch (e: Exception) {
            e.message
            return false
        }

        try {
            for (j in 0 until jsons.length()) {
                val jobj = jsons.getJSONObject(j)
                val coupon = Coupon()
                val wiFiTags = ArrayList<CouponDetail>()
                //Create Coupon Detail

                if (!jobj.isNull("wifi_tags")) {
                    val wifiTagjsons = JSONArray(jobj.getString("wifi_tags"))
                    val wifiTagCount = wifiTagjsons.length()
                    for (k in 0 until wifiTagCount) {
                        val couponDetail = CouponDetail()
                        // Each tag id on an entry becomes one CouponDetail, with label set to the
                        // entry id, value to the tag id, and unit to the tag name. A tag id
                        // missing from tagMap fails the !! check, so the whole save returns false.
                        couponDetail.setLabel(jobj.getString("id"))
                        couponDetail.setValue(wifiTagjsons.get(k) as String)
                        couponDetail.setUnit(tagMap[wifiTagjsons.get(k) as String]!!)
                        wiFiTags.add(couponDetail)
                    }
                }

                // Wi-Fi fields are stored in Coupon fields: id→code, wifi_uuid→title3,
                // visibility→imageUrl, bssid→description, name→startDate, latitude→endDate,
                // longitude→terms. A missing key makes getString throw, and the save returns
                // false.
                coupon.setCode(jobj.getString("id"))
                coupon.setTitle3(jobj.getString("wifi_uuid"))
                coupon.imageUrl = jobj.getString("visibility")
                coupon.setDescription(jobj.getString("bssid"))
                coupon.setStartDate(jobj.getString("name"))
                coupon.setEndDate(jobj.getString("latitude"))
                coupon.setTerms(jobj.getString("longitude"))
                coupon.details = wiFiTags
                coupons.add(coupon)
            }
        } catch (e: Exception) {
            e.message
            return false
        }

        try {
            // Existing data is dropped before new rows are saved, the BSSID table first and then
            // the Wi-Fi table. Either drop failing returns false.
            if ( WifiLocationRepository.hasData(ContextHolder.requireContext()) ) {
                val isDel = WifiLocationRepository.dropBssidTable(ContextHolder.requireContext())
                if (!isDel) {
                    return false
                }
                val isDel2 = WifiLocationRepository.dropWifiTable(ContextHolder.requireContext())
                if (!isDel2) {
                    return false
                }
            }
        } catch (e: Exception) {
            e.message
            return false
        }

        result = try {
            // An empty "data" array still counts as success, and the tables stay cleared.
            if (coupons.size > 0) {
                WifiLocationRepository.saveEntities(ContextHolder.requireContext(), coupons)
            } else {
                // it is valid response with no data.
                true
            }
        } catch (e: Exception) {
            e.message
            return false
        }

        try {
            // On success, the fetched last-modified time is recorded as the save time. On failure,
            // the last-modified key is rolled back to the time of the last successful save.
            if (result) {
                val lastDate = LogDataStore.getModifiedTime(ContextHolder.requireContext(), "wifi_list_last_modified")
                LogDataStore.setModifiedTime(ContextHolder.requireContext(), "wifi_list_db_save_date", lastDate)
            } else {
                val lastDate = LogDataStore.getModifiedTime(ContextHolder.requireContext(), "wifi_list_db_save_date")
                LogDataStore.setModifiedTime(ContextHolder.requireContext(), "wifi_list_last_modified", lastDate)
            }
        } catch (e: Exception) {
            // Errors here are ignored, and result is still returned.
            e.message
        }

        return result
    }

}
