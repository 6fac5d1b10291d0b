/*
 * Drives beacon detection through Robolectric's Bluetooth LE scanner shadow. startDetection turns
 * the radio on and starts the SDK with scan permission against its fake server. It then waits
 * until detection is running, so a scan is registered before any test step. Tests build scan
 * results from raw advertising bytes with result() and pass them with hand() to every active scan
 * whose filter matches. They then wait for the SDK's arrive, visit and depart broadcasts and check
 * the proximity logs the server received. Departure is forced by editing the stored session time
 * and delivering the depart alarm with fireAlarm().
 */
package jp.evvetro.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPNotification;
import jp.evvetro.android.PPNotificationListener;
import jp.evvetro.android.PPPPBeacon;
import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.SdkHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import server.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class BeaconDetectionTest {
    /** The listed iBeacon E2C56DB5-DFFB-48D2-B060-D0F5A71096E0, major 1, minor 1. */
    private static final String IBEACON = "0201061AFF4C000215E2C56DB5DFFB48D2B060D0F5A71096E000010001C5";
    /** A PP beacon record: flags, service 0x180F, its service data with beacon key A1B2C3D4E5F6 and a 14-byte body. */
    private static final String PP_BEACON = "02010603030F1817160F18A1B2C3D4E5F60000000000000000000000000000";

    /**
     * One application object backs every shadow read here, so broadcasts, alarms, notifications
     * and the data directory all come from the same place.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private SdkServer server;

    /** The SDK started with Bluetooth on and scan permission, and its beacon detection started. */
    @Before
    public void startDetection() throws Exception {
        // The radio is set up before startSdk so that detection finds LE support and an enabled
        // adapter when it starts.
        adapter = radio(app);
        server = new SdkHost().startSdk(Manifest.permission.BLUETOOTH_SCAN).server;
        PPSDKManager.startBeaconDetection(app);
        // Detection starts asynchronously, and waiting on isBeaconStarted ensures a scan callback
        // is registered before hand() looks for active scans.
        SdkHost.await(() -> PPSDKManager.isBeaconStarted(app));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void listedIBeaconArrivesIsSightedAndDeparts() throws Exception {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // The scan filter matches the listed UUID's every bit, not an Apple advert of another UUID.
        assertTrue(matched(scanner, result(IBEACON, -60)));
        assertFalse(matched(scanner, result(IBEACON.replace("15E2C5", "15F2C5"), -60)));

        // The first sighting of the listed beacon opens a session and broadcasts an arrive
        // carrying the stored beacon name, followed by a tag arrive for its tag.
        hand(scanner, result(IBEACON, -60));
        PPiBeaconVisit arrive = SdkHost.awaitBroadcast(app, "jp.evvetro.android.BEACON", "ppsdk_action_beacon_arrive");
        PPAppleiBeacon beacon = (PPAppleiBeacon) arrive.getPPiBeacon();
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", beacon.getUuid());
        assertEquals("Front door", beacon.getName());
        SdkHost.awaitBroadcast(app, "jp.evvetro.android.BEACON_TAG", "ppsdk_action_beacon_tag_arrive");

        // A second sighting at another signal strength, while the session is still open, is
        // reported as a visit and not as a new arrival.
        hand(scanner, result(IBEACON, -65));
        SdkHost.awaitBroadcast(app, "jp.evvetro.android.BEACON", "ppsdk_action_beacon_visit");
        // A sighting keeps the tag session open.
        SdkHost.settle();
        assertEquals(0, tagDeparts());
        assertFalse(String.join("\n", server.logs()).contains("cp_type=ibeacon_tag_proximity&cp_proximity=depart"));

        // Lost: the last sighting lies two minutes back (past the 60 s decision time), then the depart alarm fires.
        File sessions = new File(app.getApplicationInfo().dataDir, "files/ppsdk2/session/pp_session.txt");
        JSONObject session = new JSONObject(new String(Files.readAllBytes(sessions.toPath()), StandardCharsets.UTF_8).trim());
        session.put("beacon_last_update_time", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
                .format(new Date(System.currentTimeMillis() - 120_000)));
        Files.write(sessions.toPath(), (session + "\n").getBytes(StandardCharsets.UTF_8));
        // The depart alarm is only scheduled and nothing in the test environment delivers it, so
        // fireAlarm passes its intent to the receiver by hand.
        fireAlarm(app, "beacon_depart_alarm");
        PPiBeaconVisit depart = SdkHost.awaitBroadcast(app, "jp.evvetro.android.BEACON", "ppsdk_action_beacon_depart");
        // The depart carries the same session id as the arrival, which shows it closes that
        // session and not a new one.
        assertEquals(arrive.getBeaconSessionID(), depart.getBeaconSessionID());
        PPiBeaconTagVisit tagDepart = SdkHost.awaitBroadcast(app, "jp.evvetro.android.BEACON_TAG", "ppsdk_action_beacon_tag_depart");
        assertEquals("101", tagDepart.getPPiBeaconTag().getTagId());
        // Waiting for the tag depart log and then settling gives a second depart time to appear
        // before the count must be exactly 1.
        SdkHost.await(() -> String.join("\n", server.logs()).contains("cp_type=ibeacon_tag_proximity&cp_proximity=depart&cp_tag_id=101"));
        SdkHost.settle();
        assertEquals(1, tagDeparts());
        String logs = String.join("\n", server.logs());
        // The arrive log's id is the UUID followed by _major_minor, here _1_1.
        assertTrue(logs.contains("cp_type=ibeacon_proximity&cp_proximity=arrive&cp_id=E2C56DB5-DFFB-48D2-B060-D0F5A71096E0_1_1"));
        assertTrue(logs.contains("cp_type=ibeacon_proximity&cp_proximity=visit"));
        assertTrue(logs.contains("cp_type=ibeacon_tag_proximity&cp_proximity=arrive&cp_tag_id=101"));
    }

    @Test
    public void aBeaconWhoseIdStartsAnotherBeaconsIdHasItsOwnSession() throws Exception {
        // The listed side door, minor 12: its id ..._1_12 starts with the front door's ..._1_1.
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // The side door is seen first, so the front door's shorter id arrives second. If ids were
        // matched by prefix, the front door would be folded into the side door's session and would
        // never arrive on its own.
        hand(scanner, result(IBEACON.replace("00010001C5", "0001000CC5"), -60));
        PPiBeaconVisit sideDoor = SdkHost.awaitBroadcast(app, "jp.evvetro.android.BEACON", "ppsdk_action_beacon_arrive");
        assertEquals("Side door", sideDoor.getPPiBeacon().getName());

        hand(scanner, result(IBEACON, -60));
        // Each pass takes an arrive broadcast, and the loop ends only when one names Front door,
        // so the side door's earlier arrival cannot end the wait.
        SdkHost.await(() -> "Front door".equals(SdkHost.<PPiBeaconVisit>awaitBroadcast(app,
                "jp.evvetro.android.BEACON", "ppsdk_action_beacon_arrive").getPPiBeacon().getName()));
        SdkHost.awaitBroadcast(app, "jp.evvetro.android.BEACON_TAG", "ppsdk_action_beacon_tag_arrive");
    }

    @Test
    public void ppBeaconIsAuthenticatedItsTagNoticeShownAndStopEndsScanAndSession() throws Exception {
        // Beacon key A1B2C3D4E5F6 with a body the stored hashkey does not open: the server authenticates it.
        hand(shadowOf(adapter.getBluetoothLeScanner()), result(PP_BEACON, -60));
        PPiBeaconVisit arrive = SdkHost.awaitBroadcast(app, "jp.evvetro.android.BEACON", "ppsdk_action_beacon_arrive");
        // The product number comes from the server's authentication answer for the beacon key.
        assertEquals("PP0000000001", ((PPPPBeacon) arrive.getPPiBeacon()).getProductNo());
        PPiBeaconTagVisit tagArrive = SdkHost.awaitBroadcast(app, "jp.evvetro.android.BEACON_TAG", "ppsdk_action_beacon_tag_arrive");

        // The app hands the arrived tag (201) back for its notices: the list's notice is shown.
        PPSDKManager.sendTagNotification(app, tagArrive.getPPiBeaconTag(), new PPNotificationListener() {
            @Override
            public void onFailureNotice(int errorCode) {
            }

            @Override
            public void didReceiveExtraDataNotifications(List<PPNotification> notifications) {
            }
        });
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        SdkHost.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // The first posted notification must be the notice listed for the tag that was handed
        // back.
        assertEquals("Counter", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());

        // Stopping detection must remove every scan callback and end the open session with a
        // depart carrying the arrival's session id.
        PPSDKManager.stopBeaconDetection(app);
        SdkHost.await(() -> !PPSDKManager.isBeaconStarted(app));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        PPiBeaconVisit depart = SdkHost.awaitBroadcast(app, "jp.evvetro.android.BEACON", "ppsdk_action_beacon_depart");
        assertEquals(arrive.getBeaconSessionID(), depart.getBeaconSessionID());
    }

    /**
     * Counts every tag-depart broadcast recorded since the test started, so a duplicate depart
     * shows up as a count above 1.
     */
    private int tagDeparts() {
        int count = 0;
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            count += intent.hasExtra("ppsdk_action_beacon_tag_depart") ? 1 : 0;
        }
        return count;
    }

    /** The radio hands a result to each scan whose filters let it through. */
    private static void hand(ShadowBluetoothLeScanner scanner, ScanResult result) {
        // The break after the first matching filter means a scan with several matching filters
        // still gets only one callback per result.
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            for (ScanFilter filter : scan.scanFilters()) {
                if (filter.matches(result)) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    break;
                }
            }
        }
    }

    /**
     * Returns true as soon as any filter of any active scan accepts the result, and false when no
     * scan is active.
     */
    private static boolean matched(ShadowBluetoothLeScanner scanner, ScanResult result) {
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            for (ScanFilter filter : scan.scanFilters()) {
                if (filter.matches(result)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each pair of hex characters becomes one byte, and an odd trailing character is dropped by
     * the halved length. parseFromBytes is a hidden static method reached through reflection, and
     * the result has no device and uses the current nanoTime as its timestamp.
     */
    static ScanResult result(String hex, int rssi) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, bytes));
        return new ScanResult(null, record, rssi, System.nanoTime());
    }

    /** Delivers a set alarm as the system does: its intent to the receiver it names (Robolectric matches only by filter). */
    static void fireAlarm(Application app, String action) {
        // Every scheduled alarm whose intent action matches is delivered, so two such alarms would
        // reach the receiver twice. Alarms without a pending-intent operation have no intent and
        // are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && action.equals(intent.getAction())) {
                new PPScheduleReceiver().onReceive(app, intent);
            }
        }
    }

    /**
     * Both the LE feature flag and an enabled adapter are set, since the SDK is started only after
     * this returns.
     */
    static BluetoothAdapter radio(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }
}
