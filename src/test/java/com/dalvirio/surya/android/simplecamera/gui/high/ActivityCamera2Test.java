/*
 * Exercises the camera activity's start-up duties: the fine-location request and the geotag
 * preference it sets, requerying the remove-ads purchase on resume, starting the SDK with geofence
 * monitoring, and the forced-update dialog. Each test builds the activity through Robolectric
 * directly or through CameraRig, whose shadows the @Config installs, and reads the outcome from
 * preferences, the SDK manager or started intents after idling the main looper.
 */
package com.dalvirio.surya.android.simplecamera.gui.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import java.util.Map;
import org.robolectric.util.ReflectionHelpers;
import app.billing.AlertFragment;
import app.ui.RemoteConfigManager;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.prefs.AdPreferences;
import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.SdkHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraRig.JpegImageReader.class, CameraRig.TemplateCameraDevice.class})
public class ActivityCamera2Test {

    @Test
    public void asksForFineLocationAndStoresTheAnswerAsGeotag() {
        // Only the camera permission is granted, so setup finds fine location missing and requests
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ActivityCamera2> controller = Robolectric.buildActivity(ActivityCamera2.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(8194, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The grant is recorded in the shadow application before the result callback, so a
        // permission check inside the callback also sees it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.get().onRequestPermissionsResult(8194, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertTrue(AdPreferences.isGeotagEnabled(controller.get()));
    }

    @Test
    public void resumeRequeriesTheRemoveAdsPurchase() {
        // The stored flag is true before the activity exists; after resume it reads false, so
        // resume replaces the stored value with the requeried purchase state rather than keeping
        // it.
        AdPreferences.setBoolean(RuntimeEnvironment.getApplication(), "remove_ads", true);
        CameraRig rig = new CameraRig();
        ShadowLooper.idleMainLooper();
        assertFalse(AdPreferences.isPurchased(rig.controller.get(), "remove_ads"));
    }

    @Test
    public void resumeWithFineLocationStartsTheSdkAndGeofenceMonitoring() throws Exception {
        // The host is stopped in finally so a failed wait does not leave it running into later
        // tests.
        SdkHost host = new SdkHost();
        try {
            new CameraRig();
            // The geofence area starts asynchronously, so the test polls with await before
            // checking the service.
            SdkHost.await(() -> PPSDKManager.isGeoAreaStarted(host.app));
            assertTrue(PPSDKManager.isServiceStarted(host.app));
        } finally {
            host.stop();
        }
    }

    @Test
    public void forcedUpdateVersionShowsTheUpdateDialogLeadingToTheStore() {
        // The remote-config defaults map is reached by reflection and changed in place to set the
        // forced-update version.
        Map<String, String> remote = ReflectionHelpers.getField(RemoteConfigManager.Holder.INSTANCE.remoteConfig, "defaults");
        remote.put("force_update_version", "45");
        try {
            CameraRig rig = new CameraRig();
            AlertFragment alert = (AlertFragment) rig.controller.get().getSupportFragmentManager().findFragmentByTag(AlertFragment.class.getName());
            AlertDialog dialog = (AlertDialog) alert.getDialog();
            // The dialog cannot be cancelled, so back cannot dismiss the update choice.
            assertFalse(alert.isCancelable());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent market = shadowOf(rig.controller.get()).getNextStartedActivity();
            // The positive button opens the store through a market URI.
            assertEquals("market", market.getData().getScheme());
        } finally {
            // The map belongs to a shared singleton, so the version is put back to 0 even when an
            // assertion fails, keeping later tests free of the forced update.
            remote.put("force_update_version", "0");
        }
    }
}
