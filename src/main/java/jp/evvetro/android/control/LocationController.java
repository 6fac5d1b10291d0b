/*
 * Starts, stops and feeds geo-area monitoring, keeping a geoarea start flag in PermissionFlags.
 * start needs GeoAreaUtils to allow monitoring, then loads configs and syncs the geo list through
 * PPS3Manager. It passes the best known location to GeoAreaManager and, only if that refresh
 * succeeds, records a servicestart_geo event and sets the flag. sendLocation forwards later
 * locations only while both the permission flag and the start flag are set. stop clears the
 * session and the flag.
 */
package jp.evvetro.android.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.beacon.GeoProximityTracking;
import jp.evvetro.android.beacon.LogSendNetworkManager;
import jp.evvetro.android.manager.PPS3Manager;
import jp.evvetro.android.tasks.GeoAreaManager;
import jp.evvetro.android.util.GeoAreaUtils;
import jp.evvetro.android.util.LocationHelper;
import jp.evvetro.android.notification.store.PermissionFlags;
import jp.evvetro.android.notification.store.ProfilePrefs;

public final class LocationController {
    public static final Companion Companion = new Companion((byte) 0);
    private static final LocationController INSTANCE = new LocationController();

    // Private constructor for singleton pattern
    private LocationController() {
    }

    // Provides the singleton instance of LocationController
    public static final LocationController getInstance() {
        return INSTANCE;
    }

    // Starts location tracking if permissions and settings allow
    public static void start(Context context) {
        GeoAreaUtils geoAreaUtils = GeoAreaUtils.INSTANCE;
        // No start-flag check comes first, so each allowed call reloads configs, resyncs the geo
        // list and inserts another servicestart_geo event.
        if (!GeoAreaUtils.canMonitorGeoAreas(context)) {
            return;
        }

        PPS3Manager.Companion factory = PPS3Manager.Companion;
        PPS3Manager s3manager = PPS3Manager.Companion.getInstance(context);

        // Load configuration and initialize geofence list
        s3manager.loadConfigs(false);
        s3manager.syncGeoList();

        // Try to update location
        GeoAreaManager geoManager = GeoAreaManager.INSTANCE;
        LocationHelper locationHelper = LocationHelper.INSTANCE;
        Location bestLocation = LocationHelper.getBestLocation(context);
        // A false result from refreshLocation clears the flag and skips the event, leaving the
        // service marked as not started.
        if (!GeoAreaManager.refreshLocation(context, bestLocation)) {
            // Failed to start geoarea service, disable flag
            PermissionFlags prefs = PermissionFlags.INSTANCE;
            PermissionFlags.disableGeoareaStartFlag(context);
            return;
        }

        // Geofence service started successfully, send log event
        EventSender eventSender = EventSender.INSTANCE;
        try {
            Context appContext = context.getApplicationContext();
            GeoProximityTracking proximityData = new GeoProximityTracking(appContext);
            eventSender.insertEvent("servicestart_geo", proximityData.buildUrl(), context);

            // Check if event should be sent based on interval preference
            ProfilePrefs prefs = ProfilePrefs.INSTANCE;
            SharedPreferences pref = ProfilePrefs.getPrefs(context);
            // The stored interval is looked up under the enum constant's name as key; 86400 is
            // used when that key has never been written.
            int interval = pref.getInt(ProfilePrefs.SendIntervalKey.PP_SEND_GEOAREASTART.name(), 86400);
            if (EventSender.shouldSend(context, "servicestart_geo", interval)) {
                LogSendNetworkManager.Companion companion = LogSendNetworkManager.Companion;
                LogSendNetworkManager instance = LogSendNetworkManager.Companion.getInstance(context);
                LogSendNetworkManager.sendRequest(instance, "servicestart_geo");
            }
        } catch (Exception e) {
            // Any Exception from the event steps is dropped, so the start flag below is still set.
            e.getMessage();
        }

        PermissionFlags prefs2 = PermissionFlags.INSTANCE;
        PermissionFlags.enableGeoareaStartFlag(context);
    }

    // Stops location tracking and clears session data
    public static void stop(Context context) {
        GeoAreaManager geoAreaManager = GeoAreaManager.INSTANCE;
        // stop runs with no flag check: the session is cleared and the flag reset even if start
        // never succeeded.
        GeoAreaManager.clearSession(context);

        PermissionFlags prefs = PermissionFlags.INSTANCE;
        PermissionFlags.disableGeoareaStartFlag(context);
    }

    // Sends the current location to the geofence manager
    public static void sendLocation(Context context) {
        PermissionFlags prefs = PermissionFlags.INSTANCE;
        // Both checks must pass: the permission flag, and the start flag that start sets only
        // after a successful refresh.
        if (!PermissionFlags.isStartPermissionsGeoareaFlag(context)) {
            return;
        }
        if (!PermissionFlags.isGeoareaStartFlag(context)) {
            return;
        }

        LocationHelper locationHelper = LocationHelper.INSTANCE;
        Location bestLocation = LocationHelper.getBestLocation(context);

        // Pass location to geofence manager
        GeoAreaManager geoAreaManager = GeoAreaManager.INSTANCE;
        GeoAreaManager.updateLocation(context, bestLocation, true, true);
    }

    // Companion class
    public static final class Companion {
        private Companion() {
        }

        public Companion(byte defaultConstructorMarker) {
            this();
        }
    }
}
