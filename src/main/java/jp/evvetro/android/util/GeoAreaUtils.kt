/*
 * Turns the geo-area JSON into Route, GeoPoint and Waypoint objects, decides whether geo-area
 * monitoring may run, and keeps the stored circle monitoring list in step with the current
 * location and with the registered geofences. parseTagMap is called first; its map is passed to
 * parseGeoAreas, which uses parseCircleCoordinates and parseTags for each area. Each area's
 * numeric ID is copied into Route.stepCount, GeoPoint.tileX and Waypoint.order, which ties the
 * three together. The two prune methods read and write the list through GeofenceStore, and
 * pruneMonitoringAreas fires GeoAreaExitTask for each area it drops.
 */
package jp.evvetro.android.util

import android.content.Context
import android.location.Location
import android.text.TextUtils
import jp.evvetro.android.data.entity.GeoPoint
import jp.evvetro.android.data.entity.Route
import jp.evvetro.android.data.entity.Waypoint
import jp.evvetro.android.geoarea.GeoAreaSessionStore
import jp.evvetro.android.tasks.AppConfigManager
import jp.evvetro.android.tasks.GeoAreaExitTask
import jp.evvetro.android.notification.store.GeofenceStore
import jp.evvetro.android.notification.store.PermissionFlags
import org.json.JSONArray
import org.json.JSONObject
import java.util.Objects

/**
 * 位置情報関連のユーティリティクラス
 */
object GeoAreaUtils {

    /**
     * ジオエリアのタグID一覧からhashmapを生成します
     * @param geoAreaTagListStr ジオエリアのタグID一覧(JSON形式)
     * @return HashMap<String, String>
     */
    @JvmStatic
    fun parseTagMap(geoAreaTagListStr: String): HashMap<String, String> {
        // Each element must be an object with string "id" and "name"; a later duplicate id
        // overwrites an earlier one, e.g. [{id:"a",name:"x"},{id:"a",name:"y"}] gives {a=y}.
        val tagMap: HashMap<String, String> = HashMap()

        if (TextUtils.isEmpty(geoAreaTagListStr)) {
            return tagMap
        }

        // Malformed JSON or a missing key throws JSONException to the caller, because this method
        // has no catch.
        val jsonArray = JSONArray(geoAreaTagListStr)
        for (i in 0..<jsonArray.length()) {
            val geoAreaItem = jsonArray.getJSONObject(i)
            val tagId = geoAreaItem.getString("id")
            val tagName = geoAreaItem.getString("name")
            tagMap[tagId] = tagName
        }

        return tagMap
    }

    /**
     * ジオエリアのタグIDからエリアタグリストを生成します
     * @param geofenceId geofenceId
     * @param arrayGeoareaTags タグID一覧
     * @param tagMap タグIDから名称に対応させるマップ
     * @return List<Waypoint>
     */
    private fun parseTags(geofenceId: Int, arrayGeoareaTags: JSONArray, tagMap: HashMap<String, String>): List<Waypoint> {
        // One Waypoint per tag ID, in array order; each gets the area's numeric ID in order, the
        // tag ID in title2 and the tag's name in memo.
        val waypoints: MutableList<Waypoint> = mutableListOf()
        for (j in 0..<arrayGeoareaTags.length()) {
            val waypoint = Waypoint()
            waypoint.order = geofenceId
            waypoint.title2 = arrayGeoareaTags.get(j) as String
            // A tag ID that is not in tagMap throws here; inside parseGeoAreas that exception is
            // caught and the whole area is skipped, not just this tag.
            waypoint.memo = tagMap[arrayGeoareaTags.get(j) as String]!!
            waypoints.add(waypoint)
        }

        return waypoints
    }

    /**
     * フェンス一覧からルートリストを生成します
     * @param geoDataListStr ジオエリア一覧
     * @param tagMap タグIDから名称に対応させるマップ
     * @return List<Route>
     */
    @JvmStatic
    fun parseGeoAreas(geoDataListStr: String, tagMap: HashMap<String, String>): List<Route> {
        // An area is dropped if it has no positive-parsing ID, no integer radius or no tags, or if
        // any step throws; the remaining areas are returned in input order.
        val routes: MutableList<Route> = mutableListOf()

        if (TextUtils.isEmpty(geoDataListStr)) {
            return routes
        }

        val jsonArray = JSONArray(geoDataListStr)
        for (i in 0..<jsonArray.length()) {
            // The try covers a single area, so a bad entry drops only that area and the loop goes
            // on.
            try {
                val geoAreaItem = jsonArray.getJSONObject(i)

                val geoareaDetail = geoAreaItem.getJSONObject("geoarea_detail")
                val geoAreaId = geoAreaItem.getString("geoarea_id")
                // The ID arrives as a string; "15" gives 15, while "x15" or "" fall back to 0 and
                // are skipped on the next line, as is a literal "0".
                val geofenceId = parseIntOrDefault(geoAreaId, 0)
                if (0 == geofenceId) {
                    continue
                }

                // A null result means the radius did not parse as an integer, so the area is not
                // registered.
                val points = parseCircleCoordinates(geoareaDetail, geofenceId) ?: continue

                val arrayGeoareaTags = geoAreaItem.getJSONArray("geoarea_tags")
                if (0 == arrayGeoareaTags.length()) {
                    continue // タグ割り当てがないエリアは登録スキップ
                }

                val route = Route()
                route.points = points
                route.waypoints = parseTags(geofenceId, arrayGeoareaTags, tagMap)
                // stepCount, totalSeconds and transportMode hold the area ID, area_type and
                // shape_type, and readers of Route must use these fields with that meaning.
                route.stepCount = geofenceId
                route.totalSeconds = geoAreaItem.getInt("area_type")
                route.setName(geoAreaItem.getString("name"))
                route.transportMode = geoAreaItem.getInt("shape_type")

                // shape_type が 2 の場合は outline_top_coordinate から範囲を設定
                if (2 == route.transportMode) {
                    // For this shape the north-east corner goes into end* and the south-west
                    // corner into start*, so end holds the larger latitude for a normal box.
                    val outlineCoordinate = geoareaDetail.getJSONObject("outline_top_coordinate")
                    // 北東
                    val northEast = outlineCoordinate.getJSONObject("north_east")
                    route.endLatitude = StringUtil.parseDoubleOrZero(northEast.getString("latitude"))
                    route.endLongitude = StringUtil.parseDoubleOrZero(northEast.getString("longitude"))
                    // 南西
                    val southWest = outlineCoordinate.getJSONObject("south_west")
                    route.startLatitude = StringUtil.parseDoubleOrZero(southWest.getString("latitude"))
                    route.startLongitude = StringUtil.parseDoubleOrZero(southWest.getString("longitude"))
                }

                if (10 > i) {
                    for (point in route.points!!) {
                        point.tileX
                    }
                    for (wp in route.waypoints!!) {
                        wp.order
                        wp.title2!!
                    }
                }
                routes.add(route)
            } catch (e: Exception) {
                e.localizedMessage
                e.message
            }
        }

        return routes
    }

    /**
     * ジオエリアから円監視用座標を生成します
     * @param geoar ジオエリア情報
     * @param geofenceId ジオエリアID
     * @return 円監視用座標のリスト
     */
    private fun parseCircleCoordinates(geoar: JSONObject, geofenceId: Int): List<GeoPoint>? {
        // -1 doubles as the parse-failure sentinel, so both a non-integer radius such as "10.5"
        // and an explicit "-1" produce null.
        val radiusValue = parseIntOrDefault(geoar.getString("radius"), -1)
        if (-1 == radiusValue) {
            return null
        }
        val points: MutableList<GeoPoint> = mutableListOf()
        val coordinateList = geoar.getJSONArray("coordinate_list")
        // An empty coordinate_list gives an empty list, not null, so the area is still kept by the
        // caller.
        for (i in 0 until coordinateList.length()) {
            val coordinate = coordinateList.getJSONObject(i)
            val point = GeoPoint()
            point.tileX = geofenceId
            // tileY holds each coordinate's "num" and level holds the radius shared by every point
            // of the area.
            point.tileY = coordinate.getInt("num")
            point.pointLatitude = StringUtil.parseDoubleOrZero(coordinate.getString("latitude"))
            point.pointLongitude = StringUtil.parseDoubleOrZero(coordinate.getString("longitude"))
            point.level = radiusValue
            points.add(point)
        }
        return points
    }

    /**
     * ジオエリアの監視を行える状態かを判定します。
     *
     * @param context コンテキスト
     * @return 監視可能な場合はtrue
     */
    @JvmStatic
    fun canMonitorGeoAreas(context: Context): Boolean {
        // Returns true only when both start permission flags are set, the first connectivity state
        // is true, the detect limit has not been reached, neither remote stop flag is set and the
        // geo-area start flag is clear, checked in that order.
        if (!PermissionFlags.isStartPermissionsPpsdkFlag(context)
            || !PermissionFlags.isStartPermissionsGeoareaFlag(context)
        ) {
            PermissionFlags.isStartPermissionsPpsdkFlag(context)
            PermissionFlags.isStartPermissionsGeoareaFlag(context)
            return false
        }

        // Only element 0 of the connectivity array is consulted here.
        val connection: BooleanArray = SystemInfo.getConnectivityStates(context)
        if (!connection[0]) {
            return false
        }

        val appConfig = AppConfigManager.obtain(context)
        // A reached geo area detect limit returns false, as does a set start flag, so this is true
        // only when nothing is running.
        if (appConfig.isGeoAreaDetectLimitReached()) {
            return false
        }

        if (PermissionFlags.isRemoteStopPpsdkFlag(context) || PermissionFlags.isRemoteStopGeoareaFlag(context)) {
            PermissionFlags.isRemoteStopPpsdkFlag(context)
            PermissionFlags.isRemoteStopGeoareaFlag(context)
            return false
        }

        // The last step inverts the start flag, so a set flag gives false.
        return !PermissionFlags.isGeoareaStartFlag(context)
    }

    /**
     * 現在保持している監視リストから離脱済みのエリアを除外します。
     * 保持リストが空の場合は何もしません。
     *
     * @param context コンテキスト
     * @param currentLocation 現在の位置情報
     */
    fun pruneMonitoringAreas(context: Context, currentLocation: Location) {
        // Each stored entry needs "lat", "lon", "radius" and "geo_id"; entries outside their
        // radius are handed to the exit task and left out of the rewritten list.
        try {
            val positions = GeofenceStore.getCircleMonitoringList(context)
            currentLocation.toString()
            Objects.toString(positions)
            // An empty list returns before any exit handling or saving.
            if (0 == positions.length()) {
                return
            }
            val newPositions = JSONArray()
            // Exit handling happens during the loop, so if a later entry throws, earlier exits
            // have already fired but the catch skips the save and the stored list keeps them.
            for (i in 0..<positions.length()) {
                val pos = positions.getJSONObject(i)
                // 半径外なら離脱済みとして除去
                if (!LocationHelper.isWithinDistance(
                        currentLocation.latitude, currentLocation.longitude,
                        pos.getDouble("lat"), pos.getDouble("lon"),
                        pos.getInt("radius")
                    )
                ) {
                    val geoId = pos.getString("geo_id")
                    GeoAreaExitTask.Companion.handleExit(context, geoId)
                    continue
                }
                newPositions.put(pos)
            }
            // 監視対象が変化していなければ保存不要
            if (newPositions.length() != positions.length()) {
                GeofenceStore.saveCircleMonitoringList(context, newPositions)
            }
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * 登録済みのジオフェンスのうち、ジオエリア情報を取得できるものを監視リストに追加して保存します。
     *
     * @param context コンテキスト
     */
    fun pruneRegisteredGeoAreas(context: Context) {
        // Appends every registered geofence that has a non-empty "geo_id" and a loadable session
        // to the circle monitoring list, then saves it once.
        try {
            val registeredGeofences = GeofenceStore.getRegisteredGeofences(context)
            // ジオフェンスが登録されていない場合は何もしない
            if (0 == registeredGeofences.length()) {
                return
            }
            // 位置情報の監視対象リストを取得する
            val positions = GeofenceStore.getCircleMonitoringList(context)
            // 監視リストへの追加有無
            var registered = false
            // 登録されているエリアを採用する
            for (i in 0..<registeredGeofences.length()) {
                val geofence = registeredGeofences.getJSONObject(i)
                val geoId = geofence.getString("geo_id")
                // ジオエリアIDがなければ継続
                if (TextUtils.isEmpty(geoId)) {
                    continue
                }
                // ジオエリアIDからジオエリアの状態を取得
                val geoareaState = GeoAreaSessionStore.loadGeoAreaSession(context, geoId)
                // 取得できなければ継続
                if (null == geoareaState) {
                    continue
                }
                geofence.toString()
                // 登録されているジオエリアを設定
                positions.put(geofence)
                registered = true
            }
            // 追加されていなければ終了
            if (!registered) {
                return
            }
            // 追加したジオエリアを保存する
            GeofenceStore.saveCircleMonitoringList(context, positions)
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * 文字列を数値化し、失敗時にはデフォルト値を返します。
     * @param value 数値にしたい文字列
     * @param defaultValue 変換に失敗した場合のデフォルト値
     * @return 数値に変換された値
     */
    private fun parseIntOrDefault(value: String, defaultValue: Int): Int {
        // Leading zeros are accepted ("007" gives 7), but surrounding spaces, decimals and values
        // outside the Int range return defaultValue.
        return try {
            value.toInt()
        } catch (e: NumberFormatException) {
            defaultValue
        }
    }
}
