package jp.evvetro.android.geoarea

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import jp.evvetro.android.data.entity.Route
import jp.evvetro.android.geoarea.receiver.PPGeoAreaReceiver
import jp.evvetro.android.notification.store.AppConfigPrefs
import jp.evvetro.android.notification.store.LogDataStore
import jp.evvetro.android.notification.store.PrefsHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * ジオエリア監視クラス
 *
 * Keeps the nearby areas in memory and registers them as Play-services geofences, whose events go
 * to PPGeoAreaReceiver. Circle areas are fenced by their geo id; with polygons on, each polygon
 * point gets a "PolyGeoArea_i" fence and the current location a "PolyGeoAreaLarge" fence.
 */
class GeoAreaStoreHolder private constructor(context: Context) {

    val context: Context? = context.applicationContext

    /**
     * 登録するジオフェンス一覧
     */
    val geoAreaList: MutableList<Geofence> = ArrayList()

    /**
     * Nearby areas from SpotStore; fenced at each location change.
     */
    private var routes: List<Route> = ArrayList()

    private val geofencingClient: GeofencingClient = LocationServices.getGeofencingClient(context.applicationContext)

    fun hasGeoAreas(): Boolean = routes.isNotEmpty()

    fun setGeoAreas(geoAreas: List<Route>?) {
        routes = if (geoAreas != null) ArrayList(geoAreas) else ArrayList()
    }

    /**
     * Fences the stored areas around the new location. A null location changes nothing.
     */
    fun onLocationChanged(location: Location?) {
        val appContext = context ?: return
        if (location == null) {
            return
        }
        val withPolygon = AppConfigPrefs.isPolygonEnabled(appContext)
        val areas = ArrayList<Geofence>()
        val polygonPoints = ArrayList<Location>()
        for (route in routes) {
            val points = route.points
            if (points == null || points.isEmpty()) {
                continue
            }
            // エリア判定の種別 1 : ポイントの時、それ以外 : ポリゴンの時
            if (1 == route.transportMode) {
                // The first point is the centre and its level the radius, as in the inside check.
                val center = points[0]
                val geoId = route.stepCount.toString()
                areas.add(createCircleArea(toLocation(geoId, center.pointLatitude, center.pointLongitude), center.level))
            } else if (withPolygon) {
                // Polygon fences are numbered in order, as LogDataStore.appendPolygonGeoInfo names them.
                for (point in points) {
                    val polygonPoint = toLocation("PolyGeoArea_${polygonPoints.size}", point.pointLatitude, point.pointLongitude)
                    polygonPoints.add(polygonPoint)
                    areas.add(createCircleArea(polygonPoint, 70))
                }
            }
        }
        if (withPolygon) {
            val current = toLocation("PolyGeoAreaLarge", location.latitude, location.longitude)
            areas.add(createCircleArea(current, 1000))
            LogDataStore.appendPolygonGeoInfo(appContext, polygonPoints, location)
        }
        saveGeoAreas(areas, true)
    }

    fun clearGeoAreas() {
        geoAreaList.clear()
    }

    fun addGeoArea(geoArea: Geofence) {
        geoAreaList.add(geoArea)
    }

    /**
     * Replaces the registered geofences with geoAreas. When store is true, the circle areas are
     * kept in "pp_registered_geofence_list" so that they can be registered again after a reboot.
     */
    @SuppressLint("MissingPermission")
    fun saveGeoAreas(geoAreas: List<Geofence>, store: Boolean) {
        val appContext = context ?: return
        val areas = ArrayList(geoAreas)
        geoAreaList.clear()
        geoAreaList.addAll(areas)
        if (store) {
            val jsonArray = JSONArray()
            for (area in areas) {
                if (area.requestId.contains("PolyGeoArea")) {
                    continue
                }
                val jsonObj = JSONObject()
                jsonObj.put("geo_id", area.requestId)
                jsonObj.put("lat", area.latitude)
                jsonObj.put("lon", area.longitude)
                jsonObj.put("radius", area.radius.toInt())
                jsonArray.put(jsonObj)
            }
            PrefsHelper.setPrefString(appContext, "pp_geo_data", "pp_registered_geofence_list", jsonArray.toString())
        }
        val pendingIntent = createGeofencePendingIntent(appContext)
        // The old fences are removed first; the new ones are added once the removal is done.
        geofencingClient.removeGeofences(pendingIntent).addOnCompleteListener {
            if (areas.isNotEmpty()) {
                val request = GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofences(areas)
                    .build()
                geofencingClient.addGeofences(request, pendingIntent)
                    .addOnFailureListener { e -> e.localizedMessage }
            }
        }
    }

    /**
     * Forgets the stored areas and removes every registered geofence.
     */
    fun resetGeoAreas() {
        routes = ArrayList()
        saveGeoAreas(ArrayList(), true)
    }

    /**
     * ジオフェンス監視の停止
     */
    fun stopMonitoring() {
        val appContext = context ?: return
        geofencingClient.removeGeofences(createGeofencePendingIntent(appContext))
            .addOnFailureListener { e -> e.localizedMessage }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: GeoAreaStoreHolder? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): GeoAreaStoreHolder {
            return instance ?: GeoAreaStoreHolder(context).also { instance = it }
        }

        /**
         * The location's provider name is the geofence request id (the geo id).
         */
        @JvmStatic
        fun createCircleArea(location: Location, radius: Int): Geofence {
            return Geofence.Builder()
                .setRequestId(location.provider ?: "")
                .setCircularRegion(location.latitude, location.longitude, radius.toFloat())
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                .build()
        }

        private fun toLocation(requestId: String, latitude: Double, longitude: Double): Location {
            val location = Location(requestId)
            location.latitude = latitude
            location.longitude = longitude
            return location
        }

        private fun createGeofencePendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, PPGeoAreaReceiver::class.java)
            // Geofencing adds the event to the intent, so it must be mutable from Android 12.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            return PendingIntent.getBroadcast(context, 0, intent, flags)
        }
    }
}
