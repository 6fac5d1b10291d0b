/*
 * Keeps one shared last location and uses it to decide when to look up nearby areas again through
 * SpotStore. The lookup result goes into the GeoAreaStoreHolder store and, when the debug geo-area
 * flag is on, is broadcast inside the app's own package. updateLocation skips the lookup unless
 * forced, the fix is stale or it has moved far enough; refreshLocation always looks up.
 * checkGeoAreas tests each Payload entry as a circle or a polygon and reports hits through
 * GeoAreaReporter and GeoAreaBroadcaster. clearSession empties the store and deletes the session
 * files.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.data.entity.GeoPoint;
import jp.evvetro.android.data.entity.Route;
import jp.evvetro.android.store.SpotStore;
import jp.evvetro.android.geoarea.GeoAreaSessionStore;
import jp.evvetro.android.geoarea.GeoAreaStoreHolder;
import jp.evvetro.android.geoarea.GeoPolygonChecker;
import jp.evvetro.android.model.Payload;
import jp.evvetro.android.errorcause.GeoAreaBroadcaster;
import jp.evvetro.android.util.AppMeta;
import jp.evvetro.android.util.DateUtils2;
import jp.evvetro.android.util.LocalFileStore;
import jp.evvetro.android.util.LocationHelper;
import jp.evvetro.android.notification.store.AppConfigPrefs;
import jp.evvetro.android.notification.store.LogDataStore;
import kotlin.jvm.internal.Intrinsics;

public final class GeoAreaManager {

    /**
     * 最後に取得した位置情報
     */
    private static Location lastLocation = null;

    /**
     * Every method is static, so this instance holds no state of its own.
     */
    public static final GeoAreaManager INSTANCE = new GeoAreaManager();

    private GeoAreaManager() {
    }

    /**
     * 位置情報の更新処理<br />
     * 最後に取得した位置情報から一定時間経った、あるいは一定距離(3km)以上離れている場合更新する
     *
     * @param context        コンテキスト
     * @param newLocation    新たに取得した位置情報
     * @param forceUpdate    強制更新
     * @param enqueueRequest ストアに位置情報を渡すか否か
     */
    public static void updateLocation(Context context, Location newLocation, boolean forceUpdate, boolean enqueueRequest) {
        // Only context is checked here; newLocation may be null and goes on to findSpots and the
        // store as is.
        Intrinsics.checkNotNullParameter(context, "context");
        Objects.toString(newLocation);
        Objects.toString(lastLocation);

        // When geo areas are unavailable nothing is changed, and enqueueRequest is ignored as
        // well.
        if (!LocationHelper.isGeoAreaAvailable(context)) {
            return;
        }

        boolean granted;
        // Throttling applies only when the update is not forced, the store already has areas and
        // both locations exist; if any of these is missing a lookup always runs, for example on
        // the first call when lastLocation is still null.
        if (!forceUpdate && GeoAreaStoreHolder.getInstance(context).hasGeoAreas()
                && newLocation != null && lastLocation != null) {
            // エリア情報が残っている場合は位置情報更新の条件を確認
            long lastTime = lastLocation.getTime();
            boolean expired = DateUtils2.isExpired(lastTime);
            boolean isInRange = LocationHelper.isWithinDistance(
                    newLocation.getLatitude(),
                    newLocation.getLongitude(),
                    lastLocation.getLatitude(),
                    lastLocation.getLongitude(),
                    3000);

            // Example: the last fix is 1 km away and not expired, so granted is false and the
            // stored areas stay; at 3.5 km away, or once the old time is expired, a new lookup
            // runs.
            granted = expired || !isInRange;
        } else {
            granted = true;
        }

        if (granted) {
            List<Route> geoAreas = SpotStore.findSpots(context, newLocation);
            // 取得したエリア情報をブロードキャストする
            broadcastGeoAreas(context, geoAreas, newLocation);

            // The broadcast above has already gone out even when the lookup gave null; only a
            // non-null list moves the reference point and replaces the stored areas.
            if (geoAreas != null) {
                // 位置情報を保持しておく
                lastLocation = newLocation;
                // log用データ保持を行う
                LogDataStore.setGeoAreaRegisterTime(context, System.currentTimeMillis());
                // GeoAreaStoreを更新
                GeoAreaStoreHolder.getInstance(context).setGeoAreas(geoAreas);
            }
        }

        // This does not depend on granted, so the store gets the location even when the area
        // lookup was skipped.
        if (enqueueRequest) {
            GeoAreaStoreHolder.getInstance(context).onLocationChanged(newLocation);
        }
    }

    /**
     * Unlike updateLocation this never throttles, broadcasts only a non-null result, records the
     * register time only in SDK develop builds, and always passes the location to the store.
     */
    public static boolean refreshLocation(Context context, Location newLocation) {
        Intrinsics.checkNotNullParameter(context, "context");
        Objects.toString(newLocation);

        if (!LocationHelper.isGeoAreaAvailable(context)) {
            return false;
        }

        // 即時GeoAreaの再エリア判定を行う
        List<Route> routes = SpotStore.findSpots(context, newLocation);
        if (routes != null) {
            routes.size();

            // 位置情報を保持しておく
            lastLocation = newLocation;
            // 取得したエリア情報をブロードキャストする
            broadcastGeoAreas(context, routes, newLocation);
            // log用データ保持を行う
            if (AppMeta.isSdkDevelop(context)) {
                LogDataStore.setGeoAreaRegisterTime(context, System.currentTimeMillis());
            }
            // GeoAreaStoreを更新
            GeoAreaStoreHolder.getInstance(context).setGeoAreas(routes);
        }

        // GeoAreaStoreにも位置情報を更新
        GeoAreaStoreHolder.getInstance(context).onLocationChanged(newLocation);

        // True means only that geo areas were available; it is returned even when the lookup gave
        // null.
        return true;
    }

    /**
     * 現在地が各エリア内にあるか判定し、エリア内であれば通知する
     *
     * @param context  コンテキスト
     * @param data     Payload Data格納オブジェクト
     * @param location 現在の位置情報
     */
    public static void checkGeoAreas(Context context, Payload data, Location location) {
        // A null location throws at once, while a null context or payload just returns without any
        // report.
        Intrinsics.checkNotNullParameter(location, "currentLocation");

        if (context == null || data == null) {
            return;
        }
        location.toString();
        // Read once before the loop; when it is false, every entry whose transportMode is not 1 is
        // skipped.
        boolean isPolygonEnabled = AppConfigPrefs.isPolygonEnabled(context);
        List<Route> geoAreas = data.entries;
        // A null entry list throws here, outside the per-area try block, so it ends the whole
        // check.
        if (geoAreas == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        for (Route geoArea : geoAreas) {
            try {
                // エリア判定の種別 1 : ポイントの時、それ以外 : ポリゴンの時
                if (1 == geoArea.transportMode) {
                    // The result is built before the distance test; a null result skips this area
                    // without any report.
                    final PPGeoAreaResult areaResult = GeoAreaExitTask.Companion.buildResult(
                            context,
                            null,
                            GeoAreaExitTask.Companion.buildCircle(geoArea, PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE),
                            PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE
                    );
                    if (areaResult == null) {
                        continue;
                    }
                    if (geoArea.points == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    // 座標がない場合は除外
                    if (!geoArea.points.isEmpty()) {
                        // Only the first point is used, and its level is passed as the distance
                        // limit for the circle.
                        GeoPoint point = geoArea.points.get(0);
                        boolean isWithin = LocationHelper.isWithinDistance(
                                location.getLatitude(),
                                location.getLongitude(),
                                point.pointLatitude,
                                point.pointLongitude,
                                point.level);
                        if (isWithin) {
                            // The log event is sent before the inside notice for the same result.
                            GeoAreaReporter.Helper.reportInside(context, String.valueOf(geoArea.stepCount), areaResult);
                            GeoAreaBroadcaster.notifyInside(context, areaResult);
                        }
                    }
                } else if (isPolygonEnabled) {
                    // A null result from buildResult skips the area before any coordinate test.
                    final PPGeoAreaResult areaResult = GeofenceEventTask.Companion.buildResult(
                            String.valueOf(geoArea.stepCount),
                            geoArea,
                            null,
                            PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_INSIDE
                    );
                    if (areaResult == null) {
                        continue;
                    }
                    boolean isWithin = false;
                    // 緯度経度のminとmax値から利用者の緯度経度を判定する
                    final double startLatitude = geoArea.startLatitude;
                    final double startLongitude = geoArea.startLongitude;
                    final double endLatitude = geoArea.endLatitude;
                    final double endLongitude = geoArea.endLongitude;
                    final double currentLatitude = location.getLatitude();
                    final double currentLongitude = location.getLongitude();
                    boolean latCheck = false;
                    boolean lngCheck = false;
                    // A cheap bounding-box test runs first and includes its edges: with start
                    // 35.0, end 35.1 and current 35.05 it passes; if start is greater than end it
                    // can never pass.
                    if (startLatitude <= currentLatitude && currentLatitude <= endLatitude) {
                        latCheck = true;
                    }
                    if (startLongitude <= currentLongitude && currentLongitude <= endLongitude) {
                        lngCheck = true;
                    }

                    if (latCheck && lngCheck) {
                        // 緯度経度範囲内である
                        final List<GeoPoint> points = geoArea.points;
                        if (points == null || points.size() == 0) {
                            continue;
                        }
                        // 始点を末尾に追加してポリゴンを閉じる
                        points.add(points.get(0));
                        isWithin = GeoPolygonChecker.isInsidePolygon(points, location);
                    }
                    if (isWithin) {
                        GeoAreaReporter.Helper.reportInside(context, String.valueOf(geoArea.stepCount), areaResult);
                        GeoAreaBroadcaster.notifyInside(context, areaResult);
                    }
                }
            } catch (Exception e) {
                e.getMessage();
            }

        }
    }

    /**
     * 端末内の地点情報を条件にエリア情報を内部に格納しているBroadcastを発行する
     *
     * @param targetLocation 条件であるロケーション
     */
    private static void broadcastGeoAreas(Context context, List<Route> routes, Location targetLocation) {
        // Broadcasting needs a context and the debug geo-area flag; otherwise it returns without
        // sending.
        if (context == null) {
            return;
        }
        if (!AppMeta.isDebugGeoArea(context)) {
            return;
        }
        try {
            final Intent pendingIntent = new Intent();
            pendingIntent.setAction("jp.evvetro.location.android.PP_GEO_AREA_ACTION");
            if (targetLocation != null) {
                pendingIntent.putExtra("pp_geo_area_location_list", targetLocation);
            }
            if (routes != null) {
                routes.size();
            }
            // A null list is sent as an empty ArrayList so the extra is always there; the cast
            // needs a Serializable list, and a ClassCastException is caught below.
            pendingIntent.putExtra("pp_geo_area_list", routes != null ? (Serializable) routes : new ArrayList<>());
            // Setting the package keeps the broadcast to receivers inside this app.
            pendingIntent.setPackage(context.getPackageName());
            context.sendBroadcast(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the stored areas and deletes both session files from the session directory;
     * lastLocation is not touched, so the next updateLocation still compares against it.
     */
    public static void clearSession(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (!LocationHelper.isGeoAreaAvailable(context)) {
            return;
        }
        // Does nothing when geo areas are unavailable, so the files stay in place then.
        GeoAreaStoreHolder.getInstance(context).resetGeoAreas();
        String dirPath = GeoAreaSessionStore.getSessionDirectory(context);
        LocalFileStore.INSTANCE.deleteFile("pp_geo_session.txt", dirPath);
        LocalFileStore.INSTANCE.deleteFile("pp_geo_polygon_session.txt", dirPath);
    }
}
