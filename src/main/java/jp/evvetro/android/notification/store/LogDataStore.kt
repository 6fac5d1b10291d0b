/*
 * Keeps timestamps, lists and diagnostic histories for logging in one preference file through
 * PrefsHelper. Most members are getter and setter pairs for Long timestamps. Some are keyed by
 * fixed names and others by caller strings such as a BSSID, beacon ID or log type, so all those
 * keys share one namespace. Lists are stored as JSON or delimited text, and the append methods
 * read the current text, add to it and write the whole value back. markPolygonEvent needs the zone
 * list that appendPolygonGeoInfo writes and does nothing until it exists.
 */
package jp.evvetro.android.notification.store

import android.content.Context
import android.location.Location
import android.text.TextUtils
import java.util.TreeSet
import jp.evvetro.android.util.NetworkUtils
import org.json.JSONArray
import org.json.JSONObject

object LogDataStore {

	private const val PREF_NAME = "pp_logs_data"

	fun getCreateTime(context: Context, createPrefKey: String): Long {
		return PrefsHelper.getPrefLong(context, PREF_NAME, createPrefKey)
	}

	fun setCreateTime(context: Context, createPrefKey: String, time: Long) {
		PrefsHelper.setPrefLong(context, PREF_NAME, createPrefKey, time)
	}

	fun getModifiedTime(context: Context, modifiedPrefKey: String): Long {
		return PrefsHelper.getPrefLong(context, PREF_NAME, modifiedPrefKey)
	}

	fun setModifiedTime(context: Context, modifiedPrefKey: String, time: Long) {
		PrefsHelper.setPrefLong(context, PREF_NAME, modifiedPrefKey, time)
	}

	fun getLocationLogCreated(context: Context): Long {
		return PrefsHelper.getPrefLong(context, PREF_NAME, "location_log_created")
	}

	@JvmStatic
	fun setLocationLogCreated(context: Context, time: Long) {
		PrefsHelper.setPrefLong(context, PREF_NAME, "location_log_created", time)
	}

	/**
	 * The BSSID, beacon ID and log type strings are used directly as keys, so the same string
	 * passed to getBssidTime, getBeaconTime or getLogTime reads the same entry.
	 */
	fun getBssidTime(context: Context, bssid: String): Long {
		return PrefsHelper.getPrefLong(context, PREF_NAME, bssid)
	}

	fun setBssidTime(context: Context, bssid: String, time: Long) {
		PrefsHelper.setPrefLong(context, PREF_NAME, bssid, time)
	}

	fun getBeaconTime(context: Context, beaconId: String): Long {
		return PrefsHelper.getPrefLong(context, PREF_NAME, beaconId)
	}

	fun setBeaconTime(context: Context, beaconId: String, time: Long) {
		PrefsHelper.setPrefLong(context, PREF_NAME, beaconId, time)
	}

	fun getUserStatisticsLogStarted(context: Context): Long {
		return PrefsHelper.getPrefLong(context, PREF_NAME, "user_statistics_log_started")
	}

	fun setUserStatisticsLogStarted(context: Context, time: Long) {
		PrefsHelper.setPrefLong(context, PREF_NAME, "user_statistics_log_started", time)
	}

	fun getLogTime(context: Context, logType: String): Long {
		// Unlike the other Long getters here, this one passes an explicit default of 0L for an
		// absent entry.
		return PrefsHelper.getPrefLongOrDefault(context, PREF_NAME, logType, 0L)
	}

	fun setLogTime(context: Context, logType: String, time: Long) {
		PrefsHelper.setPrefLong(context, PREF_NAME, logType, time)
	}

	fun getRequestLocationUpdatesTime(context: Context): Long {
		return PrefsHelper.getPrefLong(context, PREF_NAME, "request_location_updates_time_key")
	}

	fun setRequestLocationUpdatesTime(context: Context, time: Long) {
		PrefsHelper.setPrefLong(context, PREF_NAME, "request_location_updates_time_key", time)
	}

	fun clearRequestLocationUpdatesTime(context: Context) {
		PrefsHelper.removePref(context, PREF_NAME, "request_location_updates_time_key")
	}

	@JvmStatic
	fun setGeoAreaRegisterTime(context: Context, time: Long) {
		PrefsHelper.setPrefLong(context, PREF_NAME, "geo_area_register_time_key", time)
	}

	fun getBssidList(context: Context): Set<String> {
		val listJson = PrefsHelper.getPrefString(context, PREF_NAME, "pp_wifi_bssid_list_key")
		// A TreeSet keeps the result sorted and drops duplicates; if parsing fails partway, the
		// elements added before the failure are kept and the error is swallowed.
		return TreeSet<String>().apply {
			if (!TextUtils.isEmpty(listJson)) {
				try {
					val jsonArray = JSONArray(listJson)
					val size = jsonArray.length()
					for (i in 0 until size) {
						add(jsonArray.getString(i))
					}
				} catch (e: Exception) {
				}
			}
		}
	}

	fun saveBssidList(context: Context, bssidSet: Set<String>) {
		try {
			// An empty set writes nothing, so the previously stored list remains and cannot be
			// cleared through this method.
			if (bssidSet.isEmpty()) {
				return
			}
			val jsonArray = JSONArray()
			for (bssid in bssidSet) {
				jsonArray.put(bssid)
			}
			PrefsHelper.setPrefString(
				context,
				PREF_NAME,
				"pp_wifi_bssid_list_key",
				jsonArray.toString()
			)
		} catch (e: Exception) {
		}
	}

	fun clearDetailLocationHistory(context: Context) {
		// Clearing stores null under the key through setPrefString rather than calling removePref.
		PrefsHelper.setPrefString(context, PREF_NAME, "detail_location_history_key", null)
	}

	fun getDetailLocationHistory(context: Context): String? {
		return PrefsHelper.getPrefString(context, PREF_NAME, "detail_location_history_key")
	}

	fun clearDetailToBeLocationHistory(context: Context) {
		PrefsHelper.setPrefString(context, PREF_NAME, "detail_to_be_location_history_key", null)
	}

	fun getDetailToBeLocationHistory(context: Context): String? {
		return PrefsHelper.getPrefString(context, PREF_NAME, "detail_to_be_location_history_key")
	}

	fun getBssidHistory(context: Context): JSONArray {
		try {
			val historyJson = PrefsHelper.getPrefString(
				context,
				PREF_NAME,
				"pp_wifi_bssid_history_key"
			)
			// Missing, empty or unparseable text all yield a new empty array, so callers get a
			// JSONArray in every case.
			if (!TextUtils.isEmpty(historyJson)) {
				return JSONArray(historyJson)
			}
		} catch (e: Exception) {
		}
		return JSONArray()
	}

	/**
	 * Appends one record to a "|"-separated history string; each record joins size, file count,
	 * current millis and a trigger label with underscores, then adds a status suffix.
	 */
	fun appendSendLogSize(
		context: Context, logSize: Int, fileCnt: Int,
		trigger: String?, isHttpFailed: Boolean, isHttpErrorUnKnown: Boolean, isSplitLog: Boolean
	) {
		try {
			val sbSendLog = StringBuilder()
			val currentSize = PrefsHelper.getPrefString(
				context,
				PREF_NAME,
				"send_log_size_history_key"
			)
			if (!TextUtils.isEmpty(currentSize)) {
				sbSendLog.append(currentSize).append("|")
			}
			// Example: logSize 1200, fileCnt 3, trigger "wifi", split and not failed gives
			// "1200_3_<millis>_即時:wifi[分割]", placed after "|" when earlier history exists.
			sbSendLog.append(logSize).append("_").append(fileCnt)
			sbSendLog.append("_").append(System.currentTimeMillis()).append("_")
			sbSendLog.append(if (trigger == null) "全送信" else "即時:$trigger")
			// When both size and file count are zero, only isHttpErrorUnKnown picks the suffix,
			// and the split and failure flags are ignored.
			if (logSize == 0 && fileCnt == 0) {
				val error = if (isHttpErrorUnKnown) {
					"(ネットワークエラー)"
				} else {
					"(送信ログなし)"
				}
				sbSendLog.append(error)
			} else {
				if (isSplitLog) {
					sbSendLog.append("[分割]")
				}
				if (isHttpFailed) {
					val error = "(失敗)"
					sbSendLog.append(error)
				}
			}
			PrefsHelper.setPrefString(
				context,
				PREF_NAME,
				"send_log_size_history_key",
				sbSendLog.toString()
			)
		} catch (e: Exception) {
			e.message
		}
	}

	@Synchronized
	fun appendJobHistory(context: Context, jobId: Int) {
		try {
			val jobHistoryListKey = "pp_job_history_info_key"
			val pref = PrefsHelper.getPrefString(context, PREF_NAME, jobHistoryListKey)
			val jobHistories: JSONArray
			jobHistories = if (!TextUtils.isEmpty(pref)) {
				JSONArray(pref)
			} else {
				JSONArray()
			}
			val jobHistory = JSONObject()
			jobHistory.put("jobId", jobId)
			// Each entry holds the job ID, whether a network was connected at call time, and the
			// call time in milliseconds.
			jobHistory.put("isNetwork", NetworkUtils.isNetworkConnected(context))
			jobHistory.put("jobTime", System.currentTimeMillis())
			// Job IDs 2432 and 2433 belong to the logger, all others to the SDK
			jobHistory.put("jobType", if ((2432 == jobId || 2433 == jobId)) "Logger" else "PPSDK")
			jobHistories.put(jobHistory)
			jobHistories.toString()
			PrefsHelper.setPrefString(context, PREF_NAME, jobHistoryListKey, jobHistories.toString())
		} catch (e: Exception) {
			e.message
		}
	}

	/**
	 * Replaces the stored zone list rather than extending it: one entry per location in
	 * polygonGeoList with IDs PolyGeoArea_0, PolyGeoArea_1 and so on and radius 70, then one
	 * PolyGeoAreaLarge entry centred on current with radius 1000.
	 */
	@Synchronized
	fun appendPolygonGeoInfo(context: Context, polygonGeoList: List<Location>, current: Location) {
		try {
			val key = "pp_polygon_geo_info_key"
			val jArray = JSONArray()
			val size = polygonGeoList.size
			for (i in 0 until size) {
				val loc = polygonGeoList[i]
				val jInfo = JSONObject()
				val requestId = "PolyGeoArea_$i"
				jInfo.put("RequestId", requestId)
				jInfo.put("lat", loc.latitude)
				jInfo.put("lon", loc.longitude)
				jInfo.put("radius", 70)
				jArray.put(jInfo)
			}
			val jInfo = JSONObject()
			jInfo.put("RequestId", "PolyGeoAreaLarge")
			jInfo.put("lat", current.latitude)
			jInfo.put("lon", current.longitude)
			jInfo.put("radius", 1000)
			jArray.put(jInfo)
			jArray.toString(3)
			PrefsHelper.setPrefString(context, PREF_NAME, key, jArray.toString())
		} catch (e: Exception) {
			e.message
		}
	}

	@Synchronized
	fun markPolygonEvent(context: Context, requestId: String) {
		try {
			val currentHistoryKey = "pp_polygon_geo_info_key"
			val currentHistory = PrefsHelper.getPrefString(context, PREF_NAME, currentHistoryKey)
			// Returns without writing if requestId is empty or no zone list has been stored yet.
			if (TextUtils.isEmpty(requestId) || TextUtils.isEmpty(currentHistory)) {
				return
			}
			val historyKey = "pp_polygon_geo_info_history_key"
			val historyString = PrefsHelper.getPrefString(context, PREF_NAME, historyKey)
			val historyArray: JSONArray
			historyArray = if (!TextUtils.isEmpty(historyString)) {
				JSONArray(historyString)
			} else {
				JSONArray()
			}
			// Works on a parsed copy of the zone list and never rewrites the stored list, so each
			// snapshot marks only the entries matched in this call.
			val jArray = JSONArray(currentHistory)
			val bUpdate = JSONArray()
			val size = jArray.length()
			for (i in 0 until size) {
				val jInfo = jArray[i] as JSONObject
				if (requestId == jInfo.getString("RequestId")) {
					jInfo.put("isEvent", true)
					jInfo.put("time", System.currentTimeMillis())
				}
				bUpdate.put(jInfo)
			}
			// Each history element is the full zone array followed by the snapshot time in
			// milliseconds as its last element, so readers must treat that final item as a number
			// rather than a zone object.
			bUpdate.put(System.currentTimeMillis())
			historyArray.put(bUpdate)
			PrefsHelper.setPrefString(context, PREF_NAME, historyKey, historyArray.toString())
		} catch (e: Exception) {
			e.message
		}
	}
}
