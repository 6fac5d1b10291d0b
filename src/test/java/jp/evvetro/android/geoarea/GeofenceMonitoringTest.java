/*
 * Drives the started SDK's geofence monitoring under Robolectric with simulated GPS fixes and an
 * FCM push, collecting every GEOAREA broadcast the app sends. Each test first calls startAt, which
 * places the device and waits until area 1001 is fenced; later steps move the device or deliver a
 * push and then wait on the collected broadcasts through has.
 */
package jp.evvetro.android.geoarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import com.dalvirio.surya.android.simplecamera.PushMessagingService;
import com.google.firebase.messaging.FirebaseMessagingService;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.constants.ProjectNumberProvider;
import jp.evvetro.android.notification.store.GeofenceStore;
import jp.evvetro.android.SdkHost;
import server.SdkServer;

/** Geofence monitoring from the SDK's start, moving the device into and out of the listed circle area 1001. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceMonitoringTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SdkHost host;
    private SdkServer server;
    /**
     * Every GEOAREA intent received during the test; it is never cleared.
     */
    private final List<Intent> geoAreaBroadcasts = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        host = new SdkHost();
        server = host.server;
        // Registered as not exported, so only broadcasts from this app reach it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                geoAreaBroadcasts.add(intent);
            }
        }, new IntentFilter("jp.evvetro.android.GEOAREA"), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void moveIntoAndOutOfAreaGivesEnterAndExit() throws Exception {
        startAt(35.700000, 139.767125); // about 2 km north of Tokyo Station

        // About 2 km south, into area 1001; the enter shows as a broadcast with the at extra.
        move(35.681236, 139.767125);
        SdkHost.await(() -> has("ppsdk_action_geo_area_at"));
        assertTrue(GeoAreaSessionStore.loadGeoAreaSession(app, "1001") != null);

        SdkHost.settle(); // the enter re-picks the areas around the new place and fences them again
        // Back to the starting point, outside the area again.
        move(35.700000, 139.767125);
        SdkHost.await(() -> has("ppsdk_action_geo_area_left"));

        // Stopping must unregister every fence and drop the area's saved session, as checked
        // below.
        PPSDKManager.stopGeofenceMonitoring(app);
        SdkHost.await(() -> !PPSDKManager.isGeoAreaStarted(app));
        assertEquals(0, GeofenceStore.getRegisteredGeofences(app).length());
        assertTrue(GeoAreaSessionStore.loadGeoAreaSession(app, "1001") == null);
    }

    /** Starts the SDK and its geofence monitoring with the device at this place. */
    private void startAt(double latitude, double longitude) throws Exception {
        // The fix is set before the SDK starts so its first location is already this place.
        move(latitude, longitude);
        host.startSdk();
        PPSDKManager.startGeofenceMonitoring(app);
        // Both conditions are needed: started alone does not mean area 1001 has been fenced yet.
        SdkHost.await(() -> PPSDKManager.isGeoAreaStarted(app) && GeofenceStore.getRegisteredGeofences(app).toString().contains("1001"));
        SdkHost.settle();
    }

    /** An inside push reaches the app's FCM service; the device stands in area 2001 of the push's list, so it is reported inside. */
    @Test
    public void insidePushReportsTheListedAreaTheDeviceIsIn() throws Exception {
        startAt(35.700000, 139.767125);
        // The push carries the project number as sender, a message id, the inside push request
        // type and its id.
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("from", ProjectNumberProvider.getProjectNumber())
                .putExtra("google.message_id", "m-77")
                .putExtra("request_type", "insidePush")
                .putExtra("pp2_asns_inside_push_id", "77");
        // Creating the service and starting it with the intent hands the message to its handler as
        // FCM delivery would.
        Robolectric.buildService(PushMessagingService.class, push).create().startCommand(0, 1);
        SdkHost.await(() -> has("ppsdk_action_geo_area_inside"));
        // An inside report must not also be announced as an enter.
        assertFalse(has("ppsdk_action_geo_area_at"));
    }

    /**
     * Matches any collected intent carrying the extra, in any order; once seen it stays true for
     * the rest of the test.
     */
    private boolean has(String extra) {
        for (Intent intent : geoAreaBroadcasts) {
            if (intent.hasExtra(extra)) {
                return true;
            }
        }
        return false;
    }

    private void move(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Running the main looper's queued work delivers the fix to listeners before the caller
        // continues.
        ShadowLooper.idleMainLooper();
    }
}
