/*
 * Stores geo-area sessions as one-line JSON records in text files under the app's session
 * directory, and reads them back. To save a session, encodeSessionMapWithPolygons builds a flat
 * string map, and toJsonString turns the area (a Route) into a nested JSON string inside it. To
 * load one, the store finds a line by a geo_area_id text token, then rebuilds the session with
 * parsePolygonSession and parseGeoArea. Plain sessions and polygon sessions are kept in two files
 * that share the directory from getSessionDirectory. Every entity carries five base fields,
 * written by writeBaseFields and read by readBaseFields.
 */
package jp.evvetro.android.geoarea

import android.content.Context
import jp.evvetro.android.data.entity.BaseModel
import jp.evvetro.android.data.entity.GeoPoint
import jp.evvetro.android.data.entity.Route
import jp.evvetro.android.data.entity.Waypoint
import jp.evvetro.android.util.DateUtils2
import jp.evvetro.android.util.LocalFileStore
import jp.evvetro.android.util.StringUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

internal object GeoAreaSessionStore {

    @JvmStatic
    fun encodeSessionMap(
        geoAreaId: String,
        geoAreaSessionId: String,
        startTime: String,
        lastUpdateTime: String): String {
        // The result is one JSON object with exactly four string keys. The last-update value is
        // what parseGeoAreaSession later reads into endTime.
        val map = HashMap<String, String>()
        map.put("geo_area_id", geoAreaId)
        map.put("geo_area_session_id", geoAreaSessionId)
        map.put("geo_area_start_time", startTime)
        map.put("geo_area_last_update_time", lastUpdateTime)
        return StringUtil.mapToJsonString(map)
    }

    @JvmStatic
    fun encodeSessionMapWithPolygons(
        geoAreaId: String,
        geoAreaSessionId: String,
        startTime: String,
        lastUpdateTime: String,
        polygonAreaList: String?): String {
        val map = HashMap<String, String>()
        map.put("geo_area_id", geoAreaId)
        map.put("geo_area_session_id", geoAreaSessionId)
        map.put("geo_area_start_time", startTime)
        map.put("geo_area_last_update_time", lastUpdateTime)
        // A null list leaves the key out instead of storing a null. parsePolygonSession checks
        // has() before reading the key, so a session saved without an area loads with
        // geoAreaEntity unset.
        if (polygonAreaList != null) {
            // The area is stored as a JSON string inside a string value. It ends up escaped in the
            // record and must be parsed a second time on load.
            map.put("geo_polygon_area_list", polygonAreaList)
        }
        return StringUtil.mapToJsonString(map)
    }

    @JvmStatic
    fun toJsonString(route: Route?): String? {
        // A null route gives null, and savePolygonSession's encoder then leaves the polygon key
        // out of the record.
        if (route == null) {
            return null
        }
        var result: String? = null
        try {
            // Route properties are written under geo-area key names, and parseGeoArea reads each
            // key back into the same property. Renaming a key means changing both sides together.
            val json = JSONObject()

            // Route固有フィルド
            json.put("geoAreaID", route.stepCount)
            json.put("geoAreaName", route.name)
            json.put("southWestLat", route.startLatitude)
            json.put("southWestLon", route.startLongitude)
            json.put("northEastLat", route.endLatitude)
            json.put("northEastLon", route.endLongitude)
            json.put("shapeType", route.transportMode)
            json.put("areaType", route.totalSeconds)

            // 基底クラスフィールド ...
            writeBaseFields(json, route);

            // way points
            val waypointsArray = JSONArray()
            // Both waypoints and points must be non-null. A null list throws NullPointerException,
            // which the JSONException handler below does not catch.
            for (waypoint in route.waypoints!!) {
                val filterObj = JSONObject()
                filterObj.put("geoAreaID", waypoint.order)
                filterObj.put("geoAreaTagID", waypoint.title2)
                filterObj.put("geoAreaTagName", waypoint.memo)

                // 基底クラスフィールド ...
                writeBaseFields(filterObj, waypoint);
                waypointsArray.put(filterObj)
            }
            json.put("geoAreaTags", waypointsArray)

            // points
            val pointArray = JSONArray()
            for (point in route.points!!) {
                val pointObj = JSONObject()
                pointObj.put("geoAreaID", point.tileX)
                pointObj.put("num", point.tileY)
                pointObj.put("geoAreaLatitude", point.pointLatitude)
                pointObj.put("geoAreaLongitude", point.pointLongitude)
                pointObj.put("geoAreaRadius", point.level)

                // 基底クラスフィールド ...
                writeBaseFields(pointObj, point);
                pointArray.put(pointObj)
            }
            json.put("geoAreaLocations", pointArray)
            // result stays null if any put throws, for example on a NaN latitude, because
            // JSONObject rejects non-finite numbers.
            result = json.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return result
    }

    @JvmStatic
    fun loadPolygonSessions(context: Context): List<PolygonGeoAreaSession>? {
        val lines =
            LocalFileStore.readLines("pp_geo_polygon_session.txt", getSessionDirectory(context))
                ?: return null
        // A null from readLines is passed on as null. Lines that fail to parse are dropped, so a
        // corrupt line shortens the list instead of failing the whole load.
        return lines.mapNotNull { line -> parsePolygonSession(line) }
    }

    @JvmStatic
    fun loadGeoAreaSession(context: Context, geoAreaId: String): GeoAreaSession? {
        // The token is the literal text "geo_area_id":"<id>", so a match needs the stored line to
        // contain exactly that quoted key-value text.
        val token = "geo_area_id" + "\":\"" + geoAreaId + "\""
        val json =
            LocalFileStore.findLine(
                "pp_geo_session.txt",
                getSessionDirectory(context),
                token) ?: return null
        return parseGeoAreaSession(json)
    }

    private fun parseGeoAreaSession(json: String): GeoAreaSession? {
        // Returns null if the line is not valid JSON or lacks any of the four keys, because
        // getString throws on a missing key.
        val result = GeoAreaSession()
        try {
            val root = JSONObject(json)
            result.geoAreaId = root.getString("geo_area_id")
            result.geoAreaSessionId = root.getString("geo_area_session_id")
            result.endTime = root.getString("geo_area_last_update_time")
            result.startTime = root.getString("geo_area_start_time")
        } catch (e: Exception) {
            e.message
            return null
        }
        return result
    }

    @JvmStatic
    fun savePolygonSession(context: Context, geoAreaSession: PolygonGeoAreaSession) {
        // The session id, or an empty string when it is null, is the key replaceLine uses to pick
        // which stored line this record replaces.
        val idempotencyKey = geoAreaSession.geoAreaSessionId.orEmpty()
        // Every save stamps the current time, so the stored last-update time records when the
        // write happened, not a value carried on the session.
        val lastUpdateTime = DateUtils2.formatDate(Date(), "yyyy/MM/dd HH:mm:ss.SSS")
        // geoAreaId and startTime must be set. If either is null, the call throws before anything
        // is written.
        val json = encodeSessionMapWithPolygons(
            geoAreaSession.geoAreaId!!,
            geoAreaSession.geoAreaSessionId.orEmpty(),
            geoAreaSession.startTime!!,
            lastUpdateTime,
            toJsonString(geoAreaSession.geoAreaEntity),
        )
        LocalFileStore.replaceLine(
            "pp_geo_polygon_session.txt",
            getSessionDirectory(context),
            idempotencyKey,
            json)
    }

    /** フィールド基本セット */
    private fun readBaseFields(data: BaseModel, json: JSONObject) {
        // Keys are read in order, and the first missing or mistyped one stops the rest. For
        // example, a missing "modified" leaves summary, score and title unchanged while rank and
        // subtitle are already set. The exception is swallowed, so callers carry on.
        try {
            data.rank = json.getInt("id")
            data.subtitle = json.getString("created")
            data.summary = json.getString("modified")
            data.score = json.getInt("ngFlag")
            data.title = json.getString("updateClass")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun writeBaseFields(json: JSONObject, data: BaseModel) {
        // Each BaseModel property is paired with the same key readBaseFields uses. A JSONException
        // is printed and swallowed, so the object may lack the keys after the failing one.
        try {
            json.put("id", data.rank)
            json.put("created", data.subtitle)
            json.put("modified", data.summary)
            json.put("ngFlag", data.score)
            json.put("updateClass", data.title)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun getSessionDirectory(context: Context): String {
        // Both session files live in this directory, so plain and polygon sessions are stored in
        // the same place.
        return LocalFileStore.getAppDirPath(context, "/files/ppsdk2/session/")
    }

    @JvmStatic
    fun loadPolygonSession(context: Context, geoAreaId: String): PolygonGeoAreaSession? {
        // Same lookup as loadGeoAreaSession, but against the polygon session file.
        val token = "geo_area_id" + "\":\"" + geoAreaId + "\""
        val json =
            LocalFileStore.findLine(
                "pp_geo_polygon_session.txt",
                getSessionDirectory(context),
                token) ?: return null
        return parsePolygonSession(json)
    }

    private fun parsePolygonSession(json: String): PolygonGeoAreaSession? {
        // Returns null on any exception, including a ClassCastException from parseGeoArea. A
        // JSONException inside the area never reaches this handler, because parseGeoArea handles
        // it itself.
        val result = PolygonGeoAreaSession()
        try {
            val root = JSONObject(json)
            result.geoAreaId = root.getString("geo_area_id")
            result.geoAreaSessionId = root.getString("geo_area_session_id")
            result.endTime = root.getString("geo_area_last_update_time")
            result.startTime = root.getString("geo_area_start_time")
            if (root.has("geo_polygon_area_list")) {
                val geoArea = root.getString("geo_polygon_area_list")
                result.geoAreaEntity = parseGeoArea(geoArea)
            }
        } catch (e: Exception) {
            e.message
            return null
        }
        return result
    }

    /**
     * On JSONException this returns a partly filled Route rather than null, with any unset
     * waypoints or points left as empty lists. A non-object array element throws
     * ClassCastException, which parsePolygonSession catches.
     */
    private fun parseGeoArea(json: String): Route {
        val result = Route()
        try {
            val root = JSONObject(json)

            // Route固有フィルド
            result.stepCount = root.getInt("geoAreaID")
            result.name = root.getString("geoAreaName")
            result.startLatitude = root.getDouble("southWestLat")
            result.startLongitude = root.getDouble("southWestLon")
            result.endLatitude = root.getDouble("northEastLat")
            result.endLongitude = root.getDouble("northEastLon")
            result.transportMode = root.getInt("shapeType")
            result.totalSeconds = root.getInt("areaType")

            // 基底クラスフィールド ...
            readBaseFields(result, root);

            // geoAreaTags
            val geoAreaTagsOb = root.getJSONArray("geoAreaTags")
            val wayPoints = ArrayList<Waypoint>()
            for (index in 0 until geoAreaTagsOb.length()) {
                val waypointOb = geoAreaTagsOb[index] as JSONObject
                val waypoint = Waypoint()
                waypoint.order = waypointOb.getInt("geoAreaID")
                waypoint.title2 = waypointOb.getString("geoAreaTagID")
                waypoint.memo = waypointOb.getString("geoAreaTagName")

                // 基底クラスフィールド ...
                readBaseFields(waypoint, waypointOb);
                wayPoints.add(waypoint)
            }
            // The list is assigned only after the whole loop succeeds. A failure on any tag leaves
            // waypoints unset and also skips the locations section.
            result.waypoints = wayPoints

            // geoAreaLocations
            val geoAreaLocationsOb = root.getJSONArray("geoAreaLocations")
            val geoLocations = ArrayList<GeoPoint>()
            for (index in 0 until geoAreaLocationsOb.length()) {
                val geoAreaLocationOb = geoAreaLocationsOb[index] as JSONObject
                val geoLocation = GeoPoint()
                geoLocation.tileX = geoAreaLocationOb.getInt("geoAreaID")
                geoLocation.tileY = geoAreaLocationOb.getInt("num")
                geoLocation.pointLatitude = geoAreaLocationOb.getDouble("geoAreaLatitude")
                geoLocation.pointLongitude = geoAreaLocationOb.getDouble("geoAreaLongitude")
                geoLocation.level = geoAreaLocationOb.getInt("geoAreaRadius")

                // 基底クラスフィールド ...
                readBaseFields(geoLocation, geoAreaLocationOb);
                geoLocations.add(geoLocation)
            }
            // This is reached only if every location parsed, so partial location lists are never
            // kept.
            result.points = geoLocations
        } catch (e: JSONException) {
            e.printStackTrace()
            if (result.waypoints == null) result.waypoints = ArrayList<Waypoint>()
            if (result.points == null) result.points = ArrayList<GeoPoint>()
        }
        return result
    }

    @JvmStatic
    fun deleteGeoAreaSession(context: Context, geoAreaSessionID: String) {
        // Removes by session id, while loadGeoAreaSession looks lines up by geo-area id.
        LocalFileStore.deleteLine(
            "pp_geo_session.txt",
            getSessionDirectory(context),
            geoAreaSessionID)
    }

    @JvmStatic
    fun deletePolygonSession(context: Context, geoAreaPolygonSessionID: String) {
        // Uses the same key that savePolygonSession passes to replaceLine, so a saved polygon
        // session can be removed by its session id.
        LocalFileStore.deleteLine(
            "pp_geo_polygon_session.txt",
            getSessionDirectory(context),
            geoAreaPolygonSessionID)
    }
}
