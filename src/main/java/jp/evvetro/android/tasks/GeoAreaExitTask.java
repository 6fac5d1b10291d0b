/*
 * Closes the stored session of a circular geo area when the device leaves it. It loads the session
 * by area ID, looks up the route using the ID parsed as a number, and builds a circle and a LEFT
 * result. It then broadcasts the result, reports it, and deletes the session. A missing session, a
 * null route, an empty location list or an unparsable start time ends the call quietly, and in
 * that case the session stays stored.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.location.Location;

import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPGeoAreaCircle;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.errorcause.GeoAreaBroadcaster;
import jp.evvetro.android.data.entity.GeoPoint;
import jp.evvetro.android.data.entity.Route;
import jp.evvetro.android.store.SpotStore;
import jp.evvetro.android.error.exception.ExceptionWrapper;
import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.geoarea.GeoAreaSession;
import jp.evvetro.android.geoarea.GeoAreaSessionStore;
import jp.evvetro.android.util.DateUtils2;
import kotlin.jvm.internal.Intrinsics;

public final class GeoAreaExitTask
extends GeoAreaReporter {
    public static final GeoAreaExitTask.Companion companion = new GeoAreaExitTask.Companion((byte) 0);

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte by) {
            this();
        }

        /**
         * Turns the ID into a number for the spot lookup: "12" gives 12. Non-numeric text such as
         * "abc" or "12a" gives 0, so findSpot is then asked for spot 0.
         */
        public static int parseGeoAreaId(String geoAreaID) {
            try {
                return Integer.valueOf(geoAreaID);
            }
            catch (NumberFormatException numberFormatException) {
                return 0;
            }
        }

        /**
         * Uses the route's stepCount as the circle ID, the first built location as its centre, and
         * the level of the route's first point. Returns null when the route is null or no
         * locations could be built.
         */
        public static PPGeoAreaCircle buildCircle(Route route, PPGeoAreaResult.PPGeoAreaResultStatus status) {
            if (route == null) {
                return null;
            }
            String geoAreaID = String.valueOf(route.stepCount);
            String routeName = route.name;
            GeoAreaReporter.Helper helper = GeoAreaReporter.helper;
            List<Location> locations = GeoAreaReporter.Helper.buildLocations(geoAreaID, route.points);
            if (!locations.isEmpty()) {
                Location center = locations.get(0);
                List<GeoPoint> points = route.points;
                if (points == null) {
                    // route.points must be non-null here, because its first element supplies the
                    // circle's level.
                    Intrinsics.throwNpe();
                    throw null;
                }
                int level = points.get(0).level;
                return new PPGeoAreaCircle(geoAreaID, routeName, GeoAreaReporter.Helper.buildTags(route.waypoints, status), center, level);
            }
            return null;
        }

        /**
         * Returns null when the circle is null. With no session it uses a fresh random session ID,
         * sets the start time to now and sets elapsed to 0. With a session it parses the stored
         * start time; if parsing fails, the error is reported and null is returned.
         */
        public static PPGeoAreaResult buildResult(Context context, GeoAreaSession session, PPGeoAreaCircle circle, PPGeoAreaResult.PPGeoAreaResultStatus status) {
            if (circle == null) {
                return null;
            }
            Date eventTime = new Date();
            String sessionId;
            long elapsed;
            Date startTime;
            if (session == null) {
                GeoAreaReporter.Helper helper = GeoAreaReporter.helper;
                sessionId = GeoAreaReporter.Helper.randomSessionId();
                elapsed = 0L;
                startTime = eventTime;
            } else {
                try {
                    DateUtils2 dateUtils2 = DateUtils2.INSTANCE;
                    startTime = DateUtils2.parseDate(session.startTime, "yyyy/MM/dd HH:mm:ss.SSS");
                }
                catch (Exception exception) {
                    EventSender.reportError(context, ExceptionWrapper.wrap(exception));
                    startTime = null;
                }
                DateUtils2 dateUtils2 = DateUtils2.INSTANCE;
                elapsed = DateUtils2.getElapsedSeconds(eventTime, startTime);
                sessionId = session.getGeoAreaSessionId();
            }
            if (startTime == null) {
                return null;
            }
            return new PPGeoAreaResult(sessionId, startTime, eventTime, elapsed, status, circle);
        }

        public static void handleExit(Context context, String geoAreaID) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(geoAreaID, "geoAreaID");
            GeoAreaSessionStore geoAreaSessionStore = GeoAreaSessionStore.INSTANCE;
            GeoAreaSession geoAreaSession = GeoAreaSessionStore.loadGeoAreaSession(context, geoAreaID);
            if (geoAreaSession == null) {
                return;
            }
            SpotStore spotStore = SpotStore.INSTANCE;
            // parseGeoAreaId maps non-numeric IDs to 0 before the lookup.
            Route route = SpotStore.findSpot(context, parseGeoAreaId(geoAreaID));
            PPGeoAreaResult.PPGeoAreaResultStatus status = PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_LEFT;
            PPGeoAreaResult result = buildResult(context, geoAreaSession, buildCircle(route, status), status);
            if (result == null) {
                return;
            }
            GeoAreaBroadcaster geoAreaBroadcaster = GeoAreaBroadcaster.INSTANCE;
            // The broadcast comes first, then the report, then the session deletion. If either of
            // the first two throws, nothing catches it here, so the exception reaches the caller
            // and the session stays stored.
            GeoAreaBroadcaster.notifyLeft(context, result);
            GeoAreaReporter.Helper helper = GeoAreaReporter.helper;
            GeoAreaReporter.Helper.reportLeft(context, geoAreaID, result);
            GeoAreaSessionStore.deleteGeoAreaSession(context, geoAreaSession.getGeoAreaSessionId());
        }
    }
}
