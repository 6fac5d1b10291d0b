/*
 * Robolectric tests of starting and stopping the SDK against a local SdkServer. They check
 * listener answers, stored flags and what the server recorded for the device. Before each test,
 * pointAt resets the SDK's config singleton and writes the server's URL into the app's manifest
 * metadata, clearing AppMeta's cache so the URL is read afresh; the After method stops the server.
 * Every start reports through the shared listener into results, and awaitResult idles the main
 * looper until an answer arrives, so a test must clear results before starting again.
 */
package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.logger.PPLogger;

import jp.evvetro.android.notification.store.AppConfigPrefs;
import jp.evvetro.android.notification.store.PermissionFlags;
import jp.evvetro.android.store.FileDataRepository;
import jp.evvetro.android.store.SpotStore;
import jp.evvetro.android.util.AppMeta;
import server.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class PPSDKManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listener answers in arrival order, as "success" or "failure <code>", compared through
     * toString.
     */
    private final List<String> results = new ArrayList<>();
    private final PPSDKManagerListener listener = new PPSDKManagerListener() {
        @Override
        public void onSuccessServiceStart() {
            results.add("success");
        }

        @Override
        public void onFailureServiceStart(int errorCode) {
            results.add("failure " + errorCode);
        }
    };
    private SdkServer server;

    @Before
    public void pointAtServer() throws Exception {
        // Every test gets its own started server, which stopServer shuts down again.
        pointAt(SdkServer.start(0));
    }

    // As in a new process: the SDK's config singleton (app id, device id) is read again from this test's stores.
    private void pointAt(SdkServer started) throws ReflectiveOperationException {
        server = started;
        // The singleton field is cleared by reflection, so the next use rebuilds the config from
        // this test's stores and URL.
        Field config = PPSDKConfig.class.getDeclaredField("instance");
        config.setAccessible(true);
        config.set(null, null);
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // The manifest may carry no metadata at all; a new Bundle is made so the URL has somewhere
        // to go.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("PP_SERVER_URL", server.url());
        // Without clearing the cache, a URL read in an earlier test would still be used.
        AppMeta.metaCache = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void awaitResult() throws Exception {
        // Waits for any answer, so results must be empty before the start whose answer is awaited.
        SdkHost.await(() -> !results.isEmpty());
    }

    // As ActivityCamera2 starts it: the known app id starts after token, registration and the S3 listing and app config, then
    // geofence monitoring brings the geo-area list into SpotStore; an unknown app id is refused.
    @Test
    public void startStoresListsAndUnknownAppIsRefused() throws Exception {
        PPSDKManager.serviceStartWithAppId(app, "YOUR_PPSDK_APP_ID", listener);
        awaitResult();
        assertEquals("[success]", results.toString());
        assertTrue(PermissionFlags.isStartPermissionsPpsdkFlag(app));
        assertTrue(PPSDKManager.isServiceStarted(app));
        // The server's record for this device, looked up by the SDK's UUID, holds the package name
        // as app_id.
        assertEquals(app.getPackageName(), server.device(PPSDKManager.getPPUUID(app)).getString("app_id"));
        assertEquals(5, FileDataRepository.findAllFileEntities(app).size());
        assertEquals(2000, AppConfigPrefs.getStatusCode(app));
        assertEquals(10800000L, AppConfigPrefs.getS3ListUpdateInterval(app));
        // Monitoring is started separately after the successful start, and the geo-area list
        // arrives later, hence the wait.
        PPSDKManager.startGeofenceMonitoring(app);
        SdkHost.await(() -> SpotStore.hasEntries(app));
        assertTrue(SpotStore.hasEntries(app));

        // Cleared so that awaitResult waits for this second answer, not the earlier success.
        results.clear();
        PPSDKManager.serviceStartWithAppId(app, "NO_SUCH_APP", listener);
        awaitResult();
        assertEquals("[failure 1003]", results.toString());
    }

    // A remote stop (gettoken 9999) still answers success but stops the SDK; serviceStop clears a started SDK.
    @Test
    public void remoteStopAndServiceStopClearTheStart() throws Exception {
        Path data = Files.createTempDirectory("sdkdata");
        // Reads the server's app list from a path relative to the working directory, marks the
        // first app as stopped, and writes the copy into a temporary data directory for a second
        // server.
        JSONObject apps = new JSONObject(new String(Files.readAllBytes(Paths.get("../stubs/server/data/apps.json")), StandardCharsets.UTF_8));
        apps.getJSONArray("apps").getJSONObject(0).put("stop", true);
        Files.write(data.resolve("apps.json"), apps.toString().getBytes(StandardCharsets.UTF_8));
        // The first server is stopped before the next one starts; pointAt then resets the config
        // again and points the SDK at the new URL.
        server.stop();
        pointAt(SdkServer.start(0, data));
        PPSDKManager.serviceStartWithAppId(app, "YOUR_PPSDK_APP_ID", listener);
        awaitResult();
        assertEquals("[success]", results.toString());
        assertTrue(PermissionFlags.isRemoteStopPpsdkFlag(app));
        // The stop takes effect after the success answer, so the test waits for it rather than
        // asserting at once.
        SdkHost.await(() -> !PPSDKManager.isServiceStarted(app));
        assertFalse(PPSDKManager.isServiceStarted(app));

        server.stop();
        // Back on the unchanged data, a new start clears the remote stop flag.
        pointAt(SdkServer.start(0));
        results.clear();
        PPSDKManager.serviceStartWithAppId(app, "YOUR_PPSDK_APP_ID", listener);
        awaitResult();
        assertFalse(PermissionFlags.isRemoteStopPpsdkFlag(app));
        assertTrue(PPLogger.Companion.getInstance(app).getStartFlag());

        PPSDKManager.serviceStop(app);
        // serviceStop also completes asynchronously, so the logger's start flag is awaited.
        SdkHost.await(() -> !PPLogger.Companion.getInstance(app).getStartFlag());
        assertFalse(PPLogger.Companion.getInstance(app).getStartFlag());
        assertFalse(PPSDKManager.isServiceStarted(app));
    }

    // The Activity overload asks fine and coarse location and Bluetooth scan, then background location, and starts once answered.
    @Test
    public void activityStartAsksPermissionsThenResumes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PPSDKManager.serviceStartWithAppId(activity, "YOUR_PPSDK_APP_ID", listener);
        // The Activity overload asks for permissions instead of starting, and the listener stays
        // silent until they are answered.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PPSDKManager.PERMISSION_STORAGE_REQUEST_CODE, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN), Arrays.asList(asked.requestedPermissions));
        // The grants are set on the app before the result is passed on, so the SDK's own checks
        // after the answer find the permissions granted.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // Three zeros, PERMISSION_GRANTED for each requested permission.
        PPSDKManager.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0});

        asked = shadowOf(activity).getLastRequestedPermission();
        // The second request asks for background location alone; at this point the start has not
        // answered and the start-permissions flag is still false.
        assertEquals(62303, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_BACKGROUND_LOCATION), Arrays.asList(asked.requestedPermissions));
        assertTrue(results.isEmpty());
        assertFalse(PermissionFlags.isStartPermissionsPpsdkFlag(app));
        // -1 is a denial, yet the start goes ahead and succeeds.
        PPSDKManager.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        awaitResult();
        assertEquals("[success]", results.toString());
        assertTrue(PermissionFlags.isStartPermissionsPpsdkFlag(app));
        assertTrue(PPSDKManager.isServiceStarted(app));
    }

    // PPSettingsManager refuses what its rules refuse and re-registers the started device when the app value or user data change.
    @Test
    public void settingsValidateStoreAndReRegister() throws Exception {
        PPSDKManager.serviceStartWithAppId(app, "YOUR_PPSDK_APP_ID", listener);
        awaitResult();
        String uuid = PPSDKManager.getPPUUID(app);
        assertNotNull(PPSDKManager.getDeviceToken(app));
        // A custom id of 161 characters, built by turning a string of 161 NUL chars into 'x', is
        // refused.
        assertThrows(IllegalArgumentException.class, () -> PPSettingsManager.setCustomId(app, new String(new char[161]).replace('\0', 'x')));
        // Each of these is refused: a hyphen in the app value, the key agegroup10, a value
        // containing a space, and an empty key.
        assertThrows(IllegalArgumentException.class, () -> PPSettingsManager.setAppValue(app, "member-7"));
        assertThrows(IllegalArgumentException.class, () -> PPSettingsManager.setUserDataWithKey(app, "agegroup10", "30"));
        assertThrows(IllegalArgumentException.class, () -> PPSettingsManager.setUserDataWithKey(app, "age", "30 40"));
        assertThrows(IllegalArgumentException.class, () -> PPSettingsManager.setUserDataWithKey(app, "", "30"));

        // The space in "customer 7" is accepted for a custom id, which is stored as user data
        // under exid.
        PPSettingsManager.setCustomId(app, "customer 7");
        assertEquals("customer 7", PPLogger.Companion.getInstance(app).getUserData("exid"));
        PPSettingsManager.setAppValue(app, "member7");
        PPSettingsManager.setUserDataWithKey(app, "age", "30");
        // Sending to the server is not immediate, so the age preset is awaited before member_id
        // and the preset are checked.
        SdkHost.await(() -> server.device(uuid).optJSONObject("Preset").has("age"));
        assertEquals("member7", server.device(uuid).getString("member_id"));
        assertEquals("[\"30\"]", server.device(uuid).getJSONObject("Preset").getJSONArray("age").toString());

        PPSettingsManager.clearUserData(app);
        // Clearing empties the local hash at once, while the server's preset empties only later,
        // hence the wait.
        assertTrue(PPSettingsManager.getUserDataHash(app).isEmpty());
        SdkHost.await(() -> server.device(uuid).optJSONObject("Preset").length() == 0);
        assertEquals(0, server.device(uuid).getJSONObject("Preset").length());
        PPSettingsManager.setIsActiveNotification(app, false);
        assertFalse(PPSDKManager.isActiveNotification(app));
    }
}
