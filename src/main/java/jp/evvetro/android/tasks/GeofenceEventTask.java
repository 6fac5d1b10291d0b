/*
 * Handles a geofencing event when the polygon feature is enabled. It runs two passes over the
 * event's triggering location. The first pass walks the stored polygon sessions: a session whose
 * route still contains the location is written back, and one whose route no longer does gets a
 * LEFT result that is broadcast and reported before the session is deleted. The second pass loads
 * the routes near the location and opens a new session with an AT result for each polygon entered
 * that has no session yet, as long as the AppConfigManager detection limit has not been reached.
 * Sessions are looked up by the route's stepCount as a string and appended as lines to
 * "pp_geo_polygon_session.txt".
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.GeofencingEvent;

import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPGeoAreaPolygon;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.PPGeoAreaTag;
import jp.evvetro.android.errorcause.GeoAreaBroadcaster;
import jp.evvetro.android.data.entity.GeoPoint;
import jp.evvetro.android.data.entity.Route;
import jp.evvetro.android.store.SpotStore;
import jp.evvetro.android.geoarea.GeoAreaSession;
import jp.evvetro.android.geoarea.GeoAreaSessionStore;
import jp.evvetro.android.geoarea.GeoPolygonChecker;
import jp.evvetro.android.geoarea.PolygonGeoAreaSession;
import jp.evvetro.android.util.DateUtils2;
import jp.evvetro.android.util.LocalFileStore;
import jp.evvetro.android.notification.store.AppConfigPrefs;
import kotlin.jvm.internal.Intrinsics;

public final class GeofenceEventTask
extends GeoAreaReporter {
    public static final GeofenceEventTask.Companion companion = new GeofenceEventTask.Companion((byte) 0);

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte by) {
            this();
        }

        /**
         * Builds the result the same way as the circle version but with a polygon. It returns null
         * when the stored start time cannot be parsed, when geoAreaID is null or empty, or when
         * the route is null. A parse failure is not reported here.
         */
        public static PPGeoAreaResult buildResult(String geoAreaID, Route route, GeoAreaSession session, PPGeoAreaResult.PPGeoAreaResultStatus status) {
            Date eventTime = new Date();
            long elapsed;
            Date startTime;
            String sessionId;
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
                    exception.getMessage();
                    startTime = null;
                }
                DateUtils2 dateUtils2 = DateUtils2.INSTANCE;
                elapsed = DateUtils2.getElapsedSeconds(eventTime, startTime);
                sessionId = session.getGeoAreaSessionId();
            }
            if (startTime == null) {
                return null;
            }
            PPGeoAreaPolygon polygon;
            // TextUtils.isEmpty is true for both null and "".
            if (TextUtils.isEmpty(geoAreaID) || route == null) {
                polygon = null;
            } else {
                String routeName = route.name;
                GeoAreaReporter.Helper helper = GeoAreaReporter.helper;
                List<PPGeoAreaTag> tags = GeoAreaReporter.Helper.buildTags(route.waypoints, status);
                List<Location> locations = GeoAreaReporter.Helper.buildLocations(geoAreaID, route.points);
                polygon = new PPGeoAreaPolygon(geoAreaID, routeName, tags, locations);
            }
            if (polygon != null) {
                return new PPGeoAreaResult(sessionId, startTime, eventTime, elapsed, status, polygon);
            }
            return null;
        }

        public static void handleGeofenceEvent(Context context, GeofencingEvent geofencingEvent) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(geofencingEvent, "geofencingEvent");
            AppConfigPrefs appConfigPrefs = AppConfigPrefs.INSTANCE;
            if (!AppConfigPrefs.isPolygonEnabled(context)) {
                return;
            }
            Location location = geofencingEvent.getTriggeringLocation();
            GeoAreaSessionStore geoAreaSessionStore = GeoAreaSessionStore.INSTANCE;
            List<PolygonGeoAreaSession> list = GeoAreaSessionStore.loadPolygonSessions(context);
            if (list != null) {
                list.size();
                Intrinsics.checkNotNullExpressionValue(location, "currentLocation");
                // Stored sessions are checked before the nearby spots are loaded and handled.
                checkGeoAreas(context, list, location);
            }
            SpotStore spotStore = SpotStore.INSTANCE;
            Intrinsics.checkNotNullExpressionValue(location, "currentLocation");
            List<Route> list2 = SpotStore.loadSpots(context, location);
            if (list2 != null && !list2.isEmpty()) {
                handleNearbyGeoAreas(context, list2, location);
            }
        }

        /**
         * Each route with points goes through four cases. Inside with no session: a new AT session
         * is opened. Inside with a session: the session is saved again. Outside with a session:
         * LEFT is emitted and the session is deleted. Outside with no session: nothing happens.
         */
        private static void handleNearbyGeoAreas(Context context, List<Route> routes, Location location) {
            routes.size();
            for (Route route : routes) {
                List<GeoPoint> geoPoints = route.points;
                // Routes whose points are null or empty are skipped and never get a session.
                if (geoPoints == null || geoPoints.size() == 0) continue;
                GeoAreaSessionStore geoAreaSessionStore = GeoAreaSessionStore.INSTANCE;
                PolygonGeoAreaSession polygonGeoAreaSession = GeoAreaSessionStore.loadPolygonSession(context, String.valueOf(route.stepCount));
                // Close the polygon by repeating its first point
                geoPoints.add(geoPoints.get(0));
                GeoPolygonChecker geoPolygonChecker = GeoPolygonChecker.INSTANCE;
                if (GeoPolygonChecker.isInsidePolygon(geoPoints, location)) {
                    if (polygonGeoAreaSession == null) {
                        AppConfigManager.Companion companion = AppConfigManager.Companion;
                        // No new session starts once the detect limit is reached. Once a session is
                        // opened, countGeoAreaDetection is called.
                        if (companion.obtain(context).isGeoAreaDetectLimitReached()) continue;
                        String geoAreaID = String.valueOf(route.stepCount);
                        // Passing no session gives the new result a random session ID, a start
                        // time equal to the event time and an elapsed time of 0.
                        PPGeoAreaResult pPGeoAreaResult = buildResult(geoAreaID, route, null, PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT);
                        if (pPGeoAreaResult == null) continue;
                        GeoAreaBroadcaster geoAreaBroadcaster = GeoAreaBroadcaster.INSTANCE;
                        GeoAreaBroadcaster.notifyAt(context, pPGeoAreaResult);
                        GeoAreaReporter.Helper helper = GeoAreaReporter.helper;
                        GeoAreaReporter.Helper.reportAt(context, geoAreaID, pPGeoAreaResult);
                        String geoAreaSessionID = pPGeoAreaResult.getGeoAreaSessionID();
                        Date startTime = pPGeoAreaResult.getStartTime();
                        Intrinsics.checkNotNullParameter(context, "context");
                        Intrinsics.checkNotNullParameter(geoAreaID, "geoAreaID");
                        Intrinsics.checkNotNullParameter(geoAreaSessionID, "geoAreaPolygonSessionID");
                        Intrinsics.checkNotNullParameter(startTime, "startDate");
                        DateUtils2 dateUtils2 = DateUtils2.INSTANCE;
                        String startDate = DateUtils2.formatDate(startTime, "yyyy/MM/dd HH:mm:ss.SSS");
                        // The formatted start time is passed for both date fields, and the whole
                        // route is stored as JSON next to the IDs.
                        String sessionLine = GeoAreaSessionStore.encodeSessionMapWithPolygons(geoAreaID, geoAreaSessionID, startDate, startDate, GeoAreaSessionStore.toJsonString(route));
                        LocalFileStore.INSTANCE.writeLine("pp_geo_polygon_session.txt", GeoAreaSessionStore.getSessionDirectory(context), sessionLine, true);
                        // The counter only grows after the session line has been written; a route
                        // whose result could not be built adds nothing to it.
                        companion.obtain(context).countGeoAreaDetection();
                        continue;
                    }
                    clearGeoArea(context, polygonGeoAreaSession);
                    continue;
                }
                if (polygonGeoAreaSession == null) continue;
                handleLeftGeoArea(context, route, polygonGeoAreaSession);
            }
        }

        /**
         * Uses the session's own geoAreaId, not the route's stepCount, for both the result and the
         * report. A null geoAreaId throws NullPointerException. The session is deleted only after
         * the broadcast.
         */
        private static void handleLeftGeoArea(Context context, Route route, GeoAreaSession session) {
            if (session == null) {
                return;
            }
            String geoAreaID = session.geoAreaId;
            if (geoAreaID == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            PPGeoAreaResult pPGeoAreaResult = buildResult(geoAreaID, route, session, PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_LEFT);
            if (pPGeoAreaResult == null) {
                return;
            }
            GeoAreaBroadcaster geoAreaBroadcaster = GeoAreaBroadcaster.INSTANCE;
            GeoAreaBroadcaster.notifyLeft(context, pPGeoAreaResult);
            String reportedGeoAreaID = session.geoAreaId;
            if (reportedGeoAreaID != null) {
                GeoAreaReporter.Helper helper = GeoAreaReporter.helper;
                GeoAreaReporter.Helper.reportLeft(context, reportedGeoAreaID, pPGeoAreaResult);
            }
            GeoAreaSessionStore geoAreaSessionStore = GeoAreaSessionStore.INSTANCE;
            GeoAreaSessionStore.deletePolygonSession(context, session.getGeoAreaSessionId());
        }

        /**
         * Only writes the session back through savePolygonSession; nothing is removed here, and a
         * null session is ignored.
         */
        private static void clearGeoArea(Context context, PolygonGeoAreaSession localGeofencePolygonSession) {
            if (localGeofencePolygonSession == null) {
                return;
            }
            GeoAreaSessionStore geoAreaSessionStore = GeoAreaSessionStore.INSTANCE;
            GeoAreaSessionStore.savePolygonSession(context, localGeofencePolygonSession);
        }

        /**
         * For each stored session, it takes the route kept inside that session and reloads the
         * session by that route's stepCount. The point-in-polygon test uses route.points as
         * stored, without appending a closing point. If the reload returns null, neither branch
         * has any effect.
         */
        private static void checkGeoAreas(Context context, List<PolygonGeoAreaSession> localGeofencePolygonSessions, Location currentLocation) {
            if (context == null || localGeofencePolygonSessions == null) {
                return;
            }
            for (PolygonGeoAreaSession localGeofencePolygonSession : localGeofencePolygonSessions) {
                Route route = localGeofencePolygonSession.geoAreaEntity;
                if (route == null) continue;
                GeoAreaSessionStore geoAreaSessionStore = GeoAreaSessionStore.INSTANCE;
                PolygonGeoAreaSession polygonGeoAreaSession = GeoAreaSessionStore.loadPolygonSession(context, String.valueOf(route.stepCount));
                GeoPolygonChecker geoPolygonChecker = GeoPolygonChecker.INSTANCE;
                List<GeoPoint> points = route.points;
                if (points == null) {
                    // A stored route without a points list stops the whole pass with
                    // NullPointerException.
                    Intrinsics.throwNpe();
                    throw null;
                }
                if (GeoPolygonChecker.isInsidePolygon(points, currentLocation)) {
                    clearGeoArea(context, polygonGeoAreaSession);
                    continue;
                }
                handleLeftGeoArea(context, route, polygonGeoAreaSession);
            }
        }
    }
}
