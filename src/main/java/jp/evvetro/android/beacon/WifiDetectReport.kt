/*
 * Builds the tracking request sent when a Wi-Fi network is detected. It carries a copy of the
 * Wi-Fi details as a JSON parameter plus an optional detection time and location, and each
 * optional parameter is left out when its value is null.
 */
package jp.evvetro.android.beacon

import android.content.Context
import java.util.HashMap
import org.json.JSONObject

/**
 * WifiDetectReport class
 * ::
 * Wifi検知時計測(entity)クラス
 */
class WifiDetectReport : TrackingRequest {

    private var wifiInfo: HashMap<String, String>? = null
    private val detectTime: String?
    private val detectLocation: String?

    /**
     * コンストラクタ
     * @param context Context
     * @param wifi WIFI設定情報
     * @param detectTime Wifi検知時間
     * @param detectLocation 検知した位置情報
     */
    constructor(
        context: Context, wifi: HashMap<String, String>?, detectTime: String?,
        detectLocation: String?
    ) : super(context) {
        if (wifi != null) {
            // Copies the map, so later changes to the caller's map do not change what is sent.
            this.wifiInfo = HashMap(wifi)
        }
        this.detectTime = detectTime
        this.detectLocation = detectLocation
    }

    override fun getType(): String {
        return "wifi_detect"
    }

    override fun appendParameters() {
        // パラメータ
        uriBuilder.appendQueryParameter("cp_act", "wifi_detect")
        if (wifiInfo != null) {
            // Each key/value pair in the map becomes one member of a JSON object, which is sent as
            // a single string parameter.
            val jsonWifiInfo = JSONObject(wifiInfo!! as Map<*, *>)
            uriBuilder.appendQueryParameter("cp_wifi_info_json", jsonWifiInfo.toString())
        }
        if (detectTime != null) {
            uriBuilder.appendQueryParameter("cp_detect_time", detectTime)
        }
        if (detectLocation != null) {
            uriBuilder.appendQueryParameter("cp_detect_location", detectLocation)
        }
    }
}
