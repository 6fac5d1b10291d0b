/*
 * Tests whether a location lies inside a polygon given as an ordered list of GeoPoint vertices,
 * using a winding number in which latitude acts as x and longitude as y.
 */
package jp.evvetro.android.geoarea;

import android.location.Location;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class GeoPolygonChecker {
    public static final jp.evvetro.android.geoarea.GeoPolygonChecker INSTANCE;

    static {
        INSTANCE = new jp.evvetro.android.geoarea.GeoPolygonChecker();
    }

    private GeoPolygonChecker() {
    }

    /**
     * Positive when the location lies to the left of the edge from current to geoPoint, negative
     * to the right, and zero on its line.
     */
    private static double crossProduct(jp.evvetro.android.data.entity.GeoPoint current, jp.evvetro.android.data.entity.GeoPoint geoPoint, Location location) {
        return (geoPoint.pointLatitude - current.pointLatitude) * (location.getLongitude() - current.pointLongitude) - (location.getLatitude() - current.pointLatitude) * (geoPoint.pointLongitude - current.pointLongitude);
    }

    public static boolean isInsidePolygon(List<jp.evvetro.android.data.entity.GeoPoint> galdEntityList, Location location) {
        Intrinsics.checkNotNullParameter(galdEntityList, "galdEntityList");
        Intrinsics.checkNotNullParameter(location, "location");
        // Only consecutive pairs form edges, so the closing edge is tested only if the last vertex
        // repeats the first; fewer than two points give false.
        int loop = galdEntityList.size() - 1;
        int first = 0;
        int i = 0;
        while (first < loop) {
            jp.evvetro.android.data.entity.GeoPoint current = galdEntityList.get(first++);
            jp.evvetro.android.data.entity.GeoPoint geoPoint = galdEntityList.get(first);
            if (current.pointLongitude <= location.getLongitude()) {
                if ((geoPoint.pointLongitude > location.getLongitude()) && jp.evvetro.android.geoarea.GeoPolygonChecker.crossProduct(current, geoPoint, location) > 0) {
                    i++;
                }
            } else {
                if ((geoPoint.pointLongitude <= location.getLongitude()) && jp.evvetro.android.geoarea.GeoPolygonChecker.crossProduct(current, geoPoint, location) < 0) {
                    i--;
                }
            }
        }
        // Any nonzero winding count means inside.
        return i != 0;
    }
}
