/*
 * Handles Google Play services geofence broadcasts for geo areas on a background handler thread.
 * onReceive posts a task that checks the geo-area start flag and the detection limit, then routes
 * enter transitions to geofenceEnter and exit transitions to geofenceExit. Enter opens or extends
 * per-area sessions in the pp_geo_session.txt file and reports new ones; exit hands circle areas
 * to GeoAreaExitTask and stops monitoring them. Both then pass the event to GeofenceEventTask and
 * may register the triggering location for polygon detection through setGeoAreaForPolygonDetect.
 */
package jp.evvetro.android.geoarea.receiver;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.control.SdkController;
import jp.evvetro.android.errorcause.GeoAreaBroadcaster;
import jp.evvetro.android.data.entity.Route;
import jp.evvetro.android.store.SpotStore;
import jp.evvetro.android.geoarea.GeoAreaSession;
import jp.evvetro.android.geoarea.GeoAreaSessionStore;
import jp.evvetro.android.tasks.AppConfigManager;
import jp.evvetro.android.tasks.GeoAreaExitTask;
import jp.evvetro.android.tasks.GeoAreaManager;
import jp.evvetro.android.tasks.GeoAreaReporter;
import jp.evvetro.android.tasks.GeofenceEventTask;
import jp.evvetro.android.tasks.HandlerThreads;
import jp.evvetro.android.util.AppMeta;
import jp.evvetro.android.util.DateUtils2;
import jp.evvetro.android.util.LocalFileStore;
import jp.evvetro.android.notification.store.GeofenceStore;
import jp.evvetro.android.notification.store.LogDataStore;
import jp.evvetro.android.notification.store.PermissionFlags;



public final class PPGeoAreaReceiver extends BroadcastReceiver {

    /**
     * Processes each triggering fence by its request id: exactly "PolyGeoAreaLarge" marks the
     * large polygon fence, other ids containing "PolyGeoArea" are only logged in SDK develop
     * builds, and every other id is treated as a circle geo area with a session. An empty or null
     * fence list returns before GeofenceEventTask and the location update run.
     */
    private final void geofenceEnter(final Context context, GeofencingEvent geofencingEvent) {
        // Stays true unless the large polygon fence is among the triggers; when true, the
        // triggering location is registered for polygon detection at the end.
        boolean isNillCircle = true;
        List<Geofence> geofenceList = geofencingEvent.getTriggeringGeofences();
        if (geofenceList == null || geofenceList.size() == 0) {
            return;
        }
        Objects.toString(geofencingEvent.getTriggeringLocation());

        for (Geofence geo : geofenceList) {
            Intrinsics.checkNotNullExpressionValue(geo, "geo");
            geo.getRequestId();

            if (!TextUtils.isEmpty(geo.getRequestId())) {
                String requestId = geo.getRequestId();
                Intrinsics.checkNotNullExpressionValue(requestId, "geo.requestId");
                if (requestId.contains("PolyGeoArea")) {
                    boolean equals = Intrinsics.areEqual(geo.getRequestId(), "PolyGeoAreaLarge");
                    if (equals) {
                        isNillCircle = false;
                    } else {
                        AppMeta appMeta = AppMeta.INSTANCE;
                        if (AppMeta.isSdkDevelop(context)) {
                            LogDataStore logDataStore = LogDataStore.INSTANCE;
                            String requestId2 = geo.getRequestId();
                            Intrinsics.checkNotNullExpressionValue(requestId2, "geo.requestId");
                            logDataStore.markPolygonEvent(context, requestId2);
                        }
                    }
                } else {
                    GeoAreaExitTask.Companion companion = GeoAreaExitTask.companion;
                    String requestId3 = geo.getRequestId();
                    Intrinsics.checkNotNullExpressionValue(requestId3, "geo.requestId");
                    Intrinsics.checkNotNullParameter(context, "context");

                    AppConfigManager.Companion configCompanion = AppConfigManager.Companion;
                    // Once the detect limit is reached, the fence is skipped. After a new session
                    // is written below, countGeoAreaDetection is called.
                    if (configCompanion.obtain(context).isGeoAreaDetectLimitReached()) {
                        continue;
                    }

                    GeoAreaSessionStore geoAreaSessionStore = GeoAreaSessionStore.INSTANCE;
                    // An existing session means the area is still occupied, so it is only
                    // extended; a missing one starts a new session and a report.
                    GeoAreaSession session = GeoAreaSessionStore.loadGeoAreaSession(context, requestId3);
                    SpotStore spotStore = SpotStore.INSTANCE;
                    // The Route is looked up by the geo area id parsed from the request id, and
                    // the result is built with AT status from a circle for that Route.
                    Route route = SpotStore.INSTANCE.findSpot(context, GeoAreaExitTask.Companion.parseGeoAreaId(requestId3));
                    PPGeoAreaResult result = GeoAreaExitTask.Companion.buildResult(context, session, GeoAreaExitTask.Companion.buildCircle(route, PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT), PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT);
                    // A null result drops this fence alone; the loop continues with the next one.
                    if (result == null) {
                        continue;
                    }
                    // New session: broadcast and report the AT result, then write a line keyed by
                    // the request id whose start and end are both the result's start time, and
                    // count the detection only after that write.
                    if (session == null) {
                        GeoAreaBroadcaster geoAreaBroadcaster = GeoAreaBroadcaster.INSTANCE;
                        GeoAreaBroadcaster.notifyAt(context, result);
                        GeoAreaReporter.Helper helper = GeoAreaReporter.helper;
                        GeoAreaReporter.Helper.reportAt(context, requestId3, result);
                        String geoAreaSessionId = result.getGeoAreaSessionID();
                        Date startTime = result.getStartTime();
                        Intrinsics.checkNotNullParameter(geoAreaSessionId, "geoAreaSessionID");
                        Intrinsics.checkNotNullParameter(startTime, "startDate");
                        DateUtils2 dateUtils = DateUtils2.INSTANCE;
                        String startdate = DateUtils2.formatDate(startTime, "yyyy/MM/dd HH:mm:ss.SSS");
                        String sess = GeoAreaSessionStore.encodeSessionMap(requestId3, geoAreaSessionId, startdate, startdate);
                        LocalFileStore.INSTANCE.writeLine("pp_geo_session.txt", GeoAreaSessionStore.getSessionDirectory(context), sess, true);
                        configCompanion.obtain(context).countGeoAreaDetection();
                    } else {
                        session.getGeoAreaSessionId();
                        DateUtils2 dateUtils = DateUtils2.INSTANCE;
                        // Existing session: the stored line is replaced, matched by its session
                        // id, keeping the stored geo area id and start time and setting the end
                        // time to now; nothing is broadcast or reported.
                        String eventdate = DateUtils2.formatDate(new Date(), "yyyy/MM/dd HH:mm:ss.SSS");
                        String geoAreaId = session.geoAreaId;
                        // A session lacking its geo area id or start time throws here; the
                        // exception is caught in the task built by onReceive, which abandons the
                        // remaining fences and the rest of this event.
                        if (geoAreaId == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }
                        String sessionId = session.getGeoAreaSessionId();
                        String startdate = session.startTime;
                        if (startdate == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }
                        String sess = GeoAreaSessionStore.encodeSessionMap(geoAreaId, sessionId, startdate, eventdate);
                        LocalFileStore.INSTANCE.replaceLine("pp_geo_session.txt", GeoAreaSessionStore.getSessionDirectory(context), session.getGeoAreaSessionId(), sess);
                    }
                }
            }
        }
        // Runs for the whole event once all fences are handled, whatever their kinds.
        GeofenceEventTask.Companion companion2 = GeofenceEventTask.companion;
        GeofenceEventTask.Companion.handleGeofenceEvent(context, geofencingEvent);
        AppConfigManager.Companion companion3 = AppConfigManager.Companion;
        // A reached detect limit gets a beacon scan instead of a polygon location update.
        if (companion3.obtain(context).isGeoAreaDetectLimitReached()) {
            SdkController.Companion companion4 = SdkController.Companion;
            SdkController.getInstance();
            SdkController.startBeaconScan(context);

            return;
        }
        // A null triggering location makes the not-null check throw, which the task's catch
        // absorbs.
        Location loc = geofencingEvent.getTriggeringLocation();
        Intrinsics.checkNotNullExpressionValue(loc, "geofencingEvent.triggeringLocation");
        setGeoAreaForPolygonDetect(context, isNillCircle, loc);
    }

    /**
     * Exit hands each circle geo area to GeoAreaExitTask.handleExit and removes its id from the
     * monitored set; ids containing "PolyGeoArea" are skipped here. Unlike enter, this method
     * makes no detection-limit check, and the location update always runs.
     */
    private final void geofenceExit(Context context, GeofencingEvent geofencingEvent) {
        List<Geofence> geofenceList = geofencingEvent.getTriggeringGeofences();
        if (geofenceList == null || geofenceList.size() == 0) {
            return;
        }
        Objects.toString(geofencingEvent.getTriggeringLocation());
        ArrayList<String> idsToRemove = new ArrayList<>();

        for (Geofence geo : geofenceList) {
            Intrinsics.checkNotNullExpressionValue(geo, "geo");
            geo.getRequestId();
            String requestId = geo.getRequestId();
            Intrinsics.checkNotNullExpressionValue(requestId, "geo.requestId");
            if (!requestId.contains("PolyGeoArea")) {
                GeoAreaExitTask.Companion companion = GeoAreaExitTask.companion;
                String requestId2 = geo.getRequestId();
                Intrinsics.checkNotNullExpressionValue(requestId2, "geo.requestId");
                GeoAreaExitTask.Companion.handleExit(context, requestId2);
                idsToRemove.add(geo.getRequestId());
            }
        }

        GeofenceStore geofenceStore = GeofenceStore.INSTANCE;
        // Called even when no circle fence exited, with an empty list.
        GeofenceStore.removeMonitoredGeoIds(context, idsToRemove);

        GeofenceEventTask.Companion companion2 = GeofenceEventTask.companion;
        GeofenceEventTask.Companion.handleGeofenceEvent(context, geofencingEvent);

        Location loc2 = geofencingEvent.getTriggeringLocation();
        Intrinsics.checkNotNullExpressionValue(loc2, "geofencingEvent.triggeringLocation");
        // true forces the polygon location registration on every exit, including exit from the
        // large polygon fence.
        setGeoAreaForPolygonDetect(context, true, loc2);
    }

    /**
     * ポリゴン用の現在地登録
     */
    private final void setGeoAreaForPolygonDetect(Context context, boolean isNillArea, Location location) {
        // false means the large polygon fence was entered on this event, so no location is
        // registered.
        if (isNillArea) {
            GeoAreaManager geoAreaManager = GeoAreaManager.INSTANCE;
            GeoAreaManager.updateLocation(context, location, false, true);
        }
    }

    /**
     * The broadcast is handled off the main thread: the work is wrapped in a Runnable and posted
     * to the geo-area handler thread after the app context is set there.
     */
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final Context context2 = context;
        Intrinsics.checkNotNullParameter(context2, "context");
        final Intent intent2 = intent;
        Intrinsics.checkNotNullParameter(intent2, "intent");
        try {
            Runnable working = new Runnable() {
                @Override
                public final void run() {
                    try {

                        PermissionFlags permissionFlags = PermissionFlags.INSTANCE;
                        if (!PermissionFlags.isGeoareaStartFlag(context2)) {
                            return;
                        }

                        AppConfigManager.Companion companion = AppConfigManager.Companion;
                        // A reached detect limit only restarts the beacon scan; the geofence event
                        // is not processed.
                        if (companion.obtain(context2).isGeoAreaDetectLimitReached()) {
                            if (PermissionFlags.isGeoareaStartFlag(context2)) {
                                SdkController.Companion companion2 = SdkController.Companion;
                                SdkController.getInstance();
                                SdkController.startBeaconScan(context2);
                                return;
                            }
                            return;
                        } else {
                            // A null event or one with an error is dropped without further work.
                            GeofencingEvent geofencingEvent2 = GeofencingEvent.fromIntent(intent2);
                            if (geofencingEvent2 == null) {
                                return;
                            } else {
                                if (geofencingEvent2.hasError()) {
                                    return;
                                } else {
                                    int geofenceTransition = geofencingEvent2.getGeofenceTransition();
                                    // 1 and 2 are the Geofence enter and exit transition codes;
                                    // dwell and any other code are ignored.
                                    if (geofenceTransition == 1) {
                                        geofenceEnter(context, geofencingEvent2);
                                        return;
                                    } else if (geofenceTransition != 2) {
                                        return;
                                    } else {
                                        geofenceExit(context, geofencingEvent2);
                                        return;
                                    }
                                }
                            }
                        }
                    } catch (java.lang.Exception cause) {
                        // Any exception thrown while handling the event ends the task here with no
                        // further handling.
                        cause.getMessage();
                    }
                }
            };

            HandlerThreads.INSTANCE.setAppContext(context);

            HandlerThreads.postGeoAreaThread(working);
            return;
        } catch (java.lang.Exception cause2) {
            // This catch covers only setting the context and posting; failures inside the task are
            // caught in run.
            cause2.getMessage();
        }
    }
}
