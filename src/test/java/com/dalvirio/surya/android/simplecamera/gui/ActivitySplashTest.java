/*
 * Robolectric tests for the splash screen: app start-up that sets up billing and ads, the camera
 * hand-off when the permission is granted, and in a Japanese locale the terms dialog that must be
 * accepted before the camera permission is requested.
 */
package com.dalvirio.surya.android.simplecamera.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ads.InterstitialAds;

import com.dalvirio.surya.android.simplecamera.R;
import com.dalvirio.surya.android.simplecamera.gui.high.ActivityCamera2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idles the main looper first so any dialog the splash queued has been shown.
     */
    private static AlertDialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theAppSetsUpBillingAndAdsAndAGrantedCameraOpensTheCamera() {
        // No Play store here: billing setup reports SERVICE_UNAVAILABLE and the ads are set up all the same.
        shadowOf(Looper.getMainLooper()).idle();
        // The interstitial ad exists even though billing setup failed.
        assertNotNull(InterstitialAds.instance.getInterstitialAd());
        boolean purchasesReceiver = false;
        // A receiver for PURCHASES_UPDATED shows that the billing client was set up and listening.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            purchasesReceiver |= wrapper.intentFilter.hasAction("com.android.vending.billing.PURCHASES_UPDATED");
        }
        assertTrue(purchasesReceiver);
        // Granted before the splash is built, so no permission request happens and the splash
        // forwards straight to the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, new Intent(MediaStore.ACTION_IMAGE_CAPTURE)).setup().get();
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityCamera2.class.getName(), started.getComponent().getClassName());
        // The capture action is passed on unchanged, and the splash finishes after handing off.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        assertTrue(splash.isFinishing());
    }

    /**
     * The ja-rJP locale makes the splash show the terms first.
     */
    @Test
    @Config(qualifiers = "ja-rJP")
    public void inJapanTheTermsComeFirstAndARefusedCameraShowsTheDeniedDialog() throws Exception {
        ActivitySplash splash = Robolectric.setupActivity(ActivitySplash.class);
        AlertDialog tos = shownDialog();
        assertEquals("file:///android_asset/tos.html", shadowOf((WebView) tos.findViewById(R.id.webView)).getLastLoadedUrl());
        // Opening the asset throws if tos.html is missing, which fails the test.
        splash.getAssets().open("tos.html").close();
        // Nothing is requested while the terms are still open.
        assertNull(shadowOf(splash).getLastRequestedPermission());

        tos.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default of false proves that true was actually written.
        assertTrue(app.getSharedPreferences("static_preference", 0).getBoolean("tos_agreed", false));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(splash).getLastRequestedPermission().requestedPermissions);

        // A denial fed in with code 4096 must bring up the denied dialog while the splash stays
        // open.
        splash.onRequestPermissionsResult(4096, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog denied = shownDialog();
        assertEquals(app.getString(R.string.permission_settings), ((TextView) denied.findViewById(android.R.id.message)).getText().toString());
        assertFalse(splash.isFinishing());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void refusingTheTermsCloses() {
        ActivitySplash splash = Robolectric.setupActivity(ActivitySplash.class);
        shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default of true proves that false was actually written, not just absent.
        assertFalse(app.getSharedPreferences("static_preference", 0).getBoolean("tos_agreed", true));
        assertTrue(splash.isFinishing());
    }
}
