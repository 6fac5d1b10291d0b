/*
 * Robolectric tests of the SDK's Wi-Fi detection, each started through SdkHost with the two Wi-Fi
 * permissions and stopped through its server in finally. The first test runs the scan cycle by
 * hand: fireAlarm calls the receiver of the scheduled scan alarm, alarmSeconds reads how far off
 * the next one is, and the scan results and cached entries are set between calls to steer arrive,
 * visit and depart. The second drives callNotificationForWifi through the failure helper. belowO
 * must run before startWifiDetection, since the third test, which skips it, expects detection not
 * to start.
 */
package jp.evvetro.android.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.Collections;
import java.util.Map;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.PPWifiVisit;
import jp.evvetro.android.SdkHost;
import jp.evvetro.android.tasks.PPScheduleReceiver;
import jp.evvetro.android.wifi.visit.WifiCacheEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;
import server.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class WifiDetectionTest {
    /** The detection runs below Android O only: the device reports API 25 (Robolectric's runtime stays at 35). */
    private static void belowO() {
        ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 25);
    }

    /**
     * Action of the scan alarm's intent; both alarm helpers find the alarm among all scheduled
     * ones by it.
     */
    private static final String ALARM = "jp.evvetro.android.wifi.receiver.ALARM_ACTION";

    @Test
    public void listedBssidArrivesIsSightedAndDepartsAtTheConfigIntervals() throws Exception {
        belowO();
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        // The returned host's server records the SDK's requests, which the arrive and depart log
        // checks below read.
        SdkServer server = new SdkHost().startSdk(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE).server;
        try {
            wifi.setWifiEnabled(true);
            PPSDKManager.startWifiDetection(app);
            // Starting completes asynchronously, so the alarm is read only once isWifiStarted
            // turns true.
            SdkHost.await(() -> PPSDKManager.isWifiStarted(app));
            // With nothing in range the next scan is 600 s away; after an arrival it drops to 60
            // s.
            assertEquals(600, alarmSeconds(app));

            // The scan result carries only SSID and BSSID, so the name "Station lobby" checked
            // below comes from the SDK's own list, not the scan.
            shadowOf(wifi).setScanResults(Collections.singletonList(
                    ShadowScanResult.newInstance("StationLobby", "00:11:22:33:44:55", "", -50, 2412)));
            // One call is one scan cycle, run on the test thread, not by advancing any clock.
            fireAlarm(app);
            PPWifiVisit arrive = SdkHost.awaitBroadcast(app, "jp.evvetro.android.WIFI", "ppsdk_action_wifi_arrive");
            assertEquals("StationLobby", arrive.getPpWifi().getWifiUuid());
            assertEquals("00:11:22:33:44:55", arrive.getPpWifi().getBssid());
            assertEquals("Station lobby", arrive.getPpWifi().getName());
            SdkHost.awaitBroadcast(app, "jp.evvetro.android.WIFI_TAG", "ppsdk_action_wifi_tag_arrive");
            assertEquals(60, alarmSeconds(app));

            // The same BSSID seen again on the next cycle gives a visit, not a second arrive.
            fireAlarm(app);
            SdkHost.awaitBroadcast(app, "jp.evvetro.android.WIFI", "ppsdk_action_wifi_visit");

            // Lost: not seen for four minutes, past three scan intervals.
            shadowOf(wifi).setScanResults(Collections.emptyList());
            // The field names "tracker" and "entries" are bound by string, so renaming either in
            // WifiManagerWrapper breaks this test only at run time.
            Map<String, WifiCacheEntry> entries = ReflectionHelpers.getField(
                    ReflectionHelpers.getField(WifiManagerWrapper.getInstance(), "tracker"), "entries");
            for (WifiCacheEntry entry : entries.values()) {
                // 240_000 ms is four minutes, shifting every entry's last sighting into the past
                // instead of waiting.
                entry.lastSeenAt -= 240_000;
            }
            fireAlarm(app);
            PPWifiVisit depart = SdkHost.awaitBroadcast(app, "jp.evvetro.android.WIFI", "ppsdk_action_wifi_depart");
            // The shared session id ties the departure to the arrival seen earlier.
            assertEquals(arrive.getWifiSessionID(), depart.getWifiSessionID());
            // The server log fills asynchronously; the arrive line is sent earlier, so once the
            // depart line is there one read covers both. The BSSID's colons are URL-encoded as
            // %3A.
            SdkHost.await(() -> String.join("\n", server.logs()).contains("cp_type=wifi_proximity&cp_proximity=depart"));
            String logs = String.join("\n", server.logs());
            assertTrue(logs.contains("cp_type=wifi_proximity&cp_proximity=arrive&cp_bssid=00%3A11%3A22%3A33%3A44%3A55"));

            PPSDKManager.stopWifiDetection(app);
            SdkHost.await(() -> !PPSDKManager.isWifiStarted(app));
        } finally {
            server.stop();
        }
    }

    @Test
    public void callNotificationForWifiChecksTheBssidAndItsTags() throws Exception {
        belowO();
        Application app = RuntimeEnvironment.getApplication();
        SdkServer server = new SdkHost().startSdk(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE).server;
        try {
            ((WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setWifiEnabled(true);
            PPSDKManager.startWifiDetection(app);
            SdkHost.await(() -> PPSDKManager.isWifiStarted(app));
            // A five-group address fails with 1005; a six-group one other than the listed :55
            // fails with 1006.
            assertEquals(1005, failure(app, "00:11:22:33:44"));
            assertEquals(1006, failure(app, "00:11:22:33:44:66"));
            // A listed BSSID: its tag 401's notice from the server's list is shown.
            assertEquals(0, failure(app, "00:11:22:33:44:55"));
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            // The notice is posted asynchronously, so the first notification is read only once one
            // exists.
            SdkHost.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
            assertEquals("Station lobby", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
        } finally {
            server.stop();
        }
    }

    /**
     * Returns the first failure code, or 0 when success or nothing is reported within about 2 s;
     * the one-element array lets the anonymous listener write the result.
     */
    private static int failure(Application app, String bssid) throws Exception {
        int[] code = {0};
        PPSDKManager.callNotificationForWifi(app, bssid, new PPSDKManagerListener() {
            @Override
            public void onSuccessServiceStart() {
            }

            @Override
            public void onFailureServiceStart(int errorCode) {
                code[0] = errorCode;
            }
        });
        // Each of at most 40 rounds runs the main looper's posted callbacks and then waits 50 ms,
        // about 2 s in all.
        for (int i = 0; i < 40 && code[0] == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return code[0];
    }

    @Test
    public void detectionDoesNotRunFromOreo() throws Exception {
        // belowO is not called, so SDK_INT keeps Robolectric's runtime value and detection must
        // stay off.
        Application app = RuntimeEnvironment.getApplication();
        SdkServer server = new SdkHost().startSdk(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE).server;
        try {
            ((WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setWifiEnabled(true);
            PPSDKManager.startWifiDetection(app);
            // Nothing turns true here to await, so a fixed half-second wait gives a start time to
            // happen.
            Thread.sleep(500);
            assertFalse(PPSDKManager.isWifiStarted(app));
        } finally {
            server.stop();
        }
    }

    private static long alarmSeconds(Application app) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && ALARM.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                // Rounding absorbs the milliseconds spent between scheduling and reading, e.g.
                // 599_987 ms left gives 600; -1 means no scan alarm is scheduled.
                return Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0);
            }
        }
        return -1;
    }

    /** Delivers the scan alarm as the system does, to the receiver its intent names. */
    private static void fireAlarm(Application app) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Alarms set with a listener rather than a PendingIntent have no operation and are
            // skipped.
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && ALARM.equals(intent.getAction())) {
                // Only the first matching alarm is delivered.
                new PPScheduleReceiver().onReceive(app, intent);
                return;
            }
        }
        // Reached when no scan alarm is scheduled, e.g. after detection has stopped.
        throw new AssertionError("no scan alarm");
    }
}
