/*
 * SpotStore assembles and stores route records using three stores from ReadDatabaseAccess: routes,
 * waypoints and points, which share an area id. Reads start from point rows or a route query, cut
 * point lists to the 90 nearest when needed, then attach each route's waypoints and points.
 * saveAll writes routes, waypoint rows and point rows in one SQLite transaction inside a
 * LockRetry. Most queries run as tasks through runWithRetry and cast the untyped result. A missing
 * store or a result of the wrong type becomes null, false or 0.
 */
package jp.evvetro.android.store

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import jp.evvetro.android.data.LockRetry
import jp.evvetro.android.data.dao.ClearTask
import jp.evvetro.android.data.dao.GeoAreaDao
import jp.evvetro.android.data.dao.GeoAreaLocationDao
import jp.evvetro.android.data.dao.GeoAreaTagDao
import jp.evvetro.android.data.entity.GeoPoint
import jp.evvetro.android.data.entity.Route
import jp.evvetro.android.data.notice.ReadDatabaseAccess
import jp.evvetro.android.data.provider.GeoAreaDatabase

internal object SpotStore {

    // Keeps at most 90 points, nearest first; without a usable location only the first 90.
    private fun nearestPoints(list: List<GeoPoint>, currentLocation: Location?): List<GeoPoint> {
        list.size.toString()

        val maxPoints = 90
        val points = ArrayList<GeoPoint>(maxPoints)
        // A latitude or longitude of exactly 0.0 counts as no location. The list is then returned
        // as it is, or as a subList view of its first 90 entries.
        if (null == currentLocation ||
                0.0 == currentLocation.latitude || 0.0 == currentLocation.longitude) {
            return if (maxPoints < list.size) list.subList(0, maxPoints) else list
        }
        val results = FloatArray(1)
        // Keyed by GeoPoint, so points that are equal collapse into one entry and the last
        // distance computed wins.
        val pointMap = HashMap<GeoPoint, Float>()
        for (point in list) {
            Location.distanceBetween(
                    currentLocation.latitude, currentLocation.longitude,
                    point.pointLatitude, point.pointLongitude,
                    results)
            // distanceBetween gives metres, and point.level is subtracted so a larger level ranks
            // a point as nearer. For example, 12000 m with level 3000 gives 9000 and is kept,
            // while 12000 m with level 1000 gives 11000 and is dropped.
            val relativeDistance = results[0] - point.level
            // Points beyond 10000 after the adjustment are excluded, so the result can hold fewer
            // than 90 points or none at all.
            if (relativeDistance > 10000f) {
                continue
            }
            pointMap.put(point, relativeDistance)
        }
        // sortedWith is stable and toMap keeps insertion order, so iterating the map visits points
        // in ascending adjusted distance. Ties keep the HashMap's iteration order.
        val sortedByPoint = pointMap.entries
                .map { Pair(it.key, it.value) }
                .sortedWith( Comparator { o1, o2 -> compareValues(o1.second, o2.second)} )
                .toMap()
        sortedByPoint.toString()
        for (entry in sortedByPoint.entries) {
            entry.key.toString()

            // Stops once 90 points are collected; the nearest ones were added first.
            if (maxPoints <= points.size) {
                break
            }
            points.add(entry.key)
        }
        return points
    }

    @JvmStatic
    fun findSpots(context: Context, currentLocation: Location?): List<Route>? {
        val pointStore = ReadDatabaseAccess.getPointStore(context)
        pointStore ?: return null

        // Without a location every point row is loaded; otherwise the store is asked only for
        // points near the given coordinates.
        val locationsTask = if(currentLocation == null) {
            GeoAreaLocationDao.FindAllTask(pointStore)
        } else {
            currentLocation.toString()
            GeoAreaLocationDao.FindNearbyTask(pointStore, currentLocation.latitude, currentLocation.longitude)
        }

        // A task result that is not a MutableList of points is treated the same as a failed query
        // and yields null.
        val locations = locationsTask
                .runWithRetry()
                ?.let { it as? MutableList<GeoPoint> }
        locations ?: return null
        locations.size.toString()

        // Trimming runs only above 90 rows. With a null location nearestPoints just keeps the
        // first 90.
        val newLocations = if(90 < locations.size) nearestPoints(locations, currentLocation) else locations

        val routeStore = ReadDatabaseAccess.getRouteStore(context)
        val waypointStore = ReadDatabaseAccess.getWaypointStore(context)
        routeStore.toString()
        waypointStore.toString()
        if (routeStore == null || waypointStore == null) {
            return null
        }

        val routeEntityList = ArrayList<Route>()
        for(point in newLocations) {
            // The point's tileX serves as the area id for both the route and waypoint lookups.
            // Points whose tileX matches no route are skipped.
            val entity = routeStore.getByGeoAreaId(point.tileX)
            entity ?: continue

            // Each route gets only the single point that found it, so two points sharing a tileX
            // produce two entries in the list.
            val locationList = ArrayList<GeoPoint>()
            locationList.add(point)
            entity.points = locationList

            entity.waypoints = waypointStore.loadByAreaId(point.tileX)

            routeEntityList.add(entity)
        }
        routeEntityList.size.toString()
        return routeEntityList
    }

    @JvmStatic
    fun findSpot(context: Context, areaId: Int): Route? {
        val routeStore = ReadDatabaseAccess.getRouteStore(context)
        routeStore ?: return null
        val entity = routeStore.getByGeoAreaId(areaId)
        entity ?: return null
        val waypointStore = ReadDatabaseAccess.getWaypointStore(context)
        waypointStore ?: return null
        val waypointList = waypointStore.loadByAreaId(areaId)
        entity.waypoints = waypointList
        val pointStore = ReadDatabaseAccess.getPointStore(context)
        pointStore ?: return null
        entity.points = pointStore.getByGeoAreaId(areaId)
        return entity
    }

    @JvmStatic
    fun hasAllTables(context: Context): Boolean {
        var emptyAll = 0
        emptyAll += if(GeoAreaDao.ClearAllTask(
                        GeoAreaDao(
                                ReadDatabaseAccess.getReadHelper(context)?.writableDatabase
                                        ?: return false))
                        .runWithRetry()
                        ?.let { it as? Boolean }
                        ?: false) 1 else 0
        emptyAll += if(ClearTask(
                        GeoAreaTagDao(
                                ReadDatabaseAccess.getReadHelper(context)?.writableDatabase
                                        ?: return false))
                        .runWithRetry()
                        ?.let { it as? Boolean }
                        ?: false) 1 else 0
        emptyAll += if(GeoAreaLocationDao.ClearAllTask(
                        GeoAreaLocationDao(
                                ReadDatabaseAccess.getReadHelper(context)?.writableDatabase
                                        ?: return false))
                        .runWithRetry()
                        ?.let { it as? Boolean }
                        ?: false) 1 else 0
        val empty = emptyAll == 3
        return empty
    }

    @JvmStatic
    fun saveAll(context: Context, gadEntityList: List<Route>): Boolean {
        val result = object : LockRetry() {
            override fun execute(): Any? {
                // If no helper can be opened, execute returns false without touching the database.
                val helper = GeoAreaDatabase.factory.open(context) ?: return false
                var db: SQLiteDatabase ? = null
                try {
                    db = helper.writableDatabase
                    // Everything below runs in one transaction. A failure before
                    // setTransactionSuccessful, such as a null waypoints or points list hitting
                    // !!, leaves execute with an exception, and endTransaction in the finally
                    // block then rolls back all inserts.
                    db!!.beginTransaction()

                    val geoDao = GeoAreaDao(db)
                    geoDao.insertAll(gadEntityList)

                    val tagDao = GeoAreaTagDao(db)
                    val tagList = ArrayList<List<String>>()
                    val locDao = GeoAreaLocationDao(db)
                    val locationList = ArrayList<List<String>>()

                    for (entity in gadEntityList) {
                        for (waypoint in entity.waypoints!!) {
                            // Tag row columns are order, title2 and memo, followed by a constant
                            // "1".
                            val items = arrayListOf<String>(
                                    waypoint.order.toString(),
                                    waypoint.title2.toString(),
                                    waypoint.memo.toString(),
                                    "1"
                            )
                            tagList.add(items)
                        }

                        for (point in entity.points!!) {
                            // Location row columns are tileX, tileY, latitude, longitude and
                            // level, followed by a constant "1".
                            val items = arrayListOf<String>(
                                    point.tileX.toString(),
                                    point.tileY.toString(),
                                    point.pointLatitude.toString(),
                                    point.pointLongitude.toString(),
                                    point.level.toString(),
                                    "1"
                            )
                            locationList.add(items)
                        }
                    }
                    // Rows for all routes are collected first, so each table gets one insertAll
                    // call.
                    tagDao.insertAll(tagList)
                    tagList.clear()
                    locDao.insertAll(locationList)
                    locationList.clear()

                    db.setTransactionSuccessful()
                } finally {
                    db?.endTransaction()
                }
                return true
            }
        }
        .runWithRetry() ?: false
        // Any result that is not a Boolean, including null from runWithRetry, reports failure.
        return result as? Boolean ?: false
    }

    @JvmStatic
    fun loadSpots(context: Context, currentLocation: Location): List<Route>? {
        val dbHelper = ReadDatabaseAccess.getRouteStore(context)
        if (dbHelper == null) {
            return null
        }
        // Routes are selected by the route store's location query. A null, mistyped or empty
        // result is returned as null rather than an empty list.
        val entityList = GeoAreaDao.LocationQueryTask(dbHelper, currentLocation)
                .runWithRetry()
                ?.let {it as? List<Route>}
        if (entityList == null || entityList.isEmpty()) {
            entityList.toString()
            return null
        }

        val waypointStore = ReadDatabaseAccess.getWaypointStore(context)
        val pointStore = ReadDatabaseAccess.getPointStore(context)
        if (waypointStore == null || pointStore == null) {
            return null
        }

        for (entity in entityList) {
            // stepCount is the key used here to fetch each route's waypoints and points.
            entity.waypoints = waypointStore.loadByAreaId(entity.stepCount)
            entity.points = pointStore.getByGeoAreaId(entity.stepCount)
        }
        return entityList
    }

    @JvmStatic
    fun hasEntries(context: Context): Boolean {
        val routeStore = ReadDatabaseAccess.getRouteStore(context)
        routeStore ?: return false
        // A missing store, a null result or a non-Boolean result all read as false.
        return GeoAreaDao.FlagCheckTask(routeStore)
                .runWithRetry()
                ?.let { it as? Boolean }
                ?: false
    }

    @JvmStatic
    fun exists(context: Context, areaId: Int): Boolean {
        val routeStore = ReadDatabaseAccess.getRouteStore(context)
        routeStore ?: return false

        val row = routeStore.getByGeoAreaId(areaId)
        return row != null
    }

    @JvmStatic
    fun count(context: Context): Int {
        val routeStore = ReadDatabaseAccess.getRouteStore(context)
        routeStore ?: return 0

        // Returns 0 when the store is missing or the result is not an Int, so a failure reads the
        // same as an empty table.
        return GeoAreaDao.CountTask(routeStore)
                .runWithRetry()
                ?.let { it as? Int }
                ?: 0
    }

    @JvmStatic
    fun getIds(context: Context): List<Int>? {
        val routeStore = ReadDatabaseAccess.getRouteStore(context)
        routeStore ?: return null

        // Returns null when the store is missing or the result is not a MutableList.
        return GeoAreaDao.IdListTask(routeStore)
                .runWithRetry()
                ?.let { it as? MutableList<Int> }
    }
}
