package jp.evvetro.android.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import java.util.Date
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.data.entity.Attachment
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.notification.store.LogDataStore
import jp.evvetro.android.notification.store.PermissionFlags
import jp.evvetro.android.store.SldRepository
import jp.evvetro.android.tasks.PPScheduleReceiver
import org.json.JSONArray
import org.json.JSONObject

/**
 * 位置情報の取得・判定と、定期的な位置情報更新(PPScheduleReceiver の "jp.pp.android.location.changed")の開始・停止。
 */
object LocationHelper {

    /** 定期位置情報更新の間隔(ミリ秒) */
    private const val UPDATE_INTERVAL = 5 * 60 * 1000L

    /** 位置情報を新しいとみなす期間(ミリ秒)。GeoLocationManager.isRecentlyUpdated と同じ1分。 */
    private const val FRESH_PERIOD = 60 * 1000L

    /**
     * 端末の位置情報設定が有効か
     */
    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return LocationManagerCompat.isLocationEnabled(manager)
    }

    /**
     * GPS またはネットワークの位置情報プロバイダが有効か
     */
    @JvmStatic
    fun isLocationProviderEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    @JvmStatic
    fun hasFineLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * ジオエリアの判定に位置情報を使えるか(位置情報が有効で、詳細な位置情報の権限がある)
     */
    @JvmStatic
    fun isGeoAreaAvailable(context: Context): Boolean {
        return isLocationEnabled(context) && hasFineLocationPermission(context)
    }

    /**
     * 位置情報のステータス。利用可能なら"1"、それ以外は"0"。
     */
    @JvmStatic
    fun getLocationStatus(context: Context): String {
        return if (isLocationEnabled(context)) "1" else "0"
    }

    /**
     * 2点間の距離が半径(メートル)以内か
     */
    @JvmStatic
    fun isWithinDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double, radius: Int): Boolean {
        val results = FloatArray(1)
        Location.distanceBetween(lat1, lon1, lat2, lon2, results)
        return results[0] <= radius
    }

    /**
     * プロバイダの最後の位置情報。権限がない・取得できない場合は null。
     */
    @SuppressLint("MissingPermission")
    @JvmStatic
    fun getLastKnownLocation(context: Context, provider: String): Location? {
        return try {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return null
            manager.getLastKnownLocation(provider)
        } catch (e: SecurityException) {
            e.message
            null
        } catch (e: IllegalArgumentException) {
            e.message
            null
        }
    }

    /**
     * GPS とネットワークの最後の位置情報のうち新しいほう
     */
    @JvmStatic
    fun getBestLocation(context: Context): Location? {
        val gps = if (hasFineLocationPermission(context)) getLastKnownLocation(context, LocationManager.GPS_PROVIDER) else null
        val network = getLastKnownLocation(context, LocationManager.NETWORK_PROVIDER)
        if (gps == null) return network
        if (network == null) return gps
        return if (gps.time >= network.time) gps else network
    }

    /**
     * 位置情報が直近(1分以内)に取得されたものか
     */
    @JvmStatic
    fun isLocationFresh(context: Context, location: Location): Boolean {
        val diff = Date().time - location.time
        return diff in 0 until FRESH_PERIOD
    }

    /**
     * 直近に取得された位置情報。なければ null。
     */
    @JvmStatic
    fun getRecentLocation(context: Context): Location? {
        val location = getBestLocation(context) ?: return null
        return if (isLocationFresh(context, location)) location else null
    }

    private fun createUpdatePendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, PPScheduleReceiver::class.java)
        intent.action = "jp.pp.android.location.changed"
        intent.setPackage(context.packageName)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getBroadcast(context, -584, intent, flags)
    }

    /**
     * 定期的な位置情報更新を開始する。結果は PPScheduleReceiver に届く。
     */
    @SuppressLint("MissingPermission")
    @JvmStatic
    fun startLocationUpdates(context: Context) {
        if (!hasFineLocationPermission(context)) {
            return
        }
        try {
            val request = LocationRequest.create()
            request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            request.setInterval(UPDATE_INTERVAL)
            request.setFastestInterval(UPDATE_INTERVAL)
            LocationServices.getFusedLocationProviderClient(context)
                .requestLocationUpdates(request, createUpdatePendingIntent(context))
            LogDataStore.setRequestLocationUpdatesTime(context, Date().time)
        } catch (e: Exception) {
            EventSender.reportError(context, ExceptionWrapper.wrap(e))
        }
    }

    /**
     * 定期的な位置情報更新を停止する。
     */
    @JvmStatic
    fun stopLocationUpdates(context: Context) {
        try {
            LocationServices.getFusedLocationProviderClient(context)
                .removeLocationUpdates(createUpdatePendingIntent(context))
            LogDataStore.clearRequestLocationUpdatesTime(context)
        } catch (e: Exception) {
            EventSender.reportError(context, ExceptionWrapper.wrap(e))
        }
    }

    /**
     * SDK起動中であれば定期的な位置情報更新を(再)登録する。
     */
    @JvmStatic
    fun scheduleLocationTask(context: Context) {
        if (PermissionFlags.isRemoteStopPpsdkFlag(context) || !PermissionFlags.isServiceStartFlag(context)) {
            return
        }
        startLocationUpdates(context)
    }

    /**
     * 位置情報(と Wi-Fi 情報)を位置情報ログとして保存する。保存したログは位置履歴として送信される。
     */
    @JvmStatic
    fun sendLocationWithWifi(context: Context, location: Location?, scanList: List<ScanResult?>?, wifiInfo: WifiInfo?) {
        if (location == null) {
            return
        }
        try {
            val point = JSONObject()
            point.put("lat", location.latitude.toString())
            point.put("lon", location.longitude.toString())
            point.put("hor_ac", location.accuracy.toString())
            point.put("time", location.time.toString())
            if (wifiInfo != null) {
                point.put("bssid", wifiInfo.bssid)
            }
            if (scanList != null) {
                val wifiList = JSONArray()
                for (scan in scanList) {
                    if (scan == null) continue
                    val wifi = JSONObject()
                    wifi.put("bssid", scan.BSSID)
                    wifi.put("rssi", scan.level.toString())
                    wifiList.put(wifi)
                }
                point.put("wifi", wifiList)
            }
            val attachment = Attachment()
            attachment.url = JSONArray().put(point).toString()
            SldRepository.insertSld(context, attachment)
        } catch (e: Exception) {
            EventSender.reportError(context, ExceptionWrapper.wrap(e))
        }
    }
}
