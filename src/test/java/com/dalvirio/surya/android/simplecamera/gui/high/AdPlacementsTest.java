/*
 * Covers the camera screen's two ad placements while remove_ads is not bought: the exit ad, a
 * dialog fragment tagged exitad shown on back, and the interstitial shown on return from the
 * gallery, followed by a snackbar leading to the purchase screen. Each test builds the activity,
 * acts on it and idles the main looper so fragment transactions and posted callbacks finish before
 * checking, and the billing singleton is cleared after each test.
 */
package com.dalvirio.surya.android.simplecamera.gui.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import com.dalvirio.surya.android.simplecamera.R;
import com.dalvirio.surya.android.simplecamera.gui.IABActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.SnackbarContentLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ads.InterstitialAds;
import app.billing.IabManager;

/** The ad placements while "remove_ads" is not bought. */
@RunWith(RobolectricTestRunner.class)
public class AdPlacementsTest {
    @After
    public void dropManager() {
        // Clearing the static instance keeps the next test from seeing this test's billing
        // manager.
        IabManager.instance = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backShowsTheExitAdWhichStaysOrExits() {
        ActivityCamera2 camera = Robolectric.buildActivity(ActivityCamera2.class).setup().get();
        camera.onBackPressed();
        idle();
        DialogFragment exitAd = (DialogFragment) camera.getSupportFragmentManager().findFragmentByTag("exitad");
        // The exit dialog's ad container holds an AdView as its first child.
        assertTrue(((FrameLayout) exitAd.getDialog().findViewById(R.id.adContainer)).getChildAt(0) instanceof AdView);
        // Cancel dismisses the dialog and removes the fragment, leaving the camera running.
        exitAd.getDialog().findViewById(R.id.cancelButton).performClick();
        idle();
        assertFalse(camera.isFinishing());
        assertEquals(null, camera.getSupportFragmentManager().findFragmentByTag("exitad"));

        // A second back press adds a new exitad fragment, found again by tag because the first one
        // was removed.
        camera.onBackPressed();
        idle();
        exitAd = (DialogFragment) camera.getSupportFragmentManager().findFragmentByTag("exitad");
        exitAd.getDialog().findViewById(R.id.exitButton).performClick();
        // The exit button finishes the activity at once, with no idle needed.
        assertTrue(camera.isFinishing());
    }

    @Test
    public void backFromTheGalleryShowsTheInterstitialThenOffersThePurchase() {
        ActivityCamera2 camera = Robolectric.buildActivity(ActivityCamera2.class).setup().get();
        idle();
        // Loaded at start once the ads SDK is set up (AdInitListener).
        assertNotNull(InterstitialAds.instance.getInterstitialAd());
        // 1001 is the request code the gallery button uses to start the gallery, so this call acts
        // as a return from it.
        camera.onActivityResult(1001, Activity.RESULT_OK, null);
        // The clock is advanced 500 ms before the interstitial is expected as the latest dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // Dismissing the interstitial is what brings up the snackbar offering the purchase.
        ad.dismiss();
        idle();
        View content = camera.findViewById(android.R.id.content);
        // The snackbar hangs somewhere under the window's root, so the whole tree is searched
        // rather than only the content view.
        SnackbarContentLayout snackbar = findSnackbar(content.getRootView());
        assertEquals(camera.getString(R.string.snackbar_message), snackbar.getMessageView().getText().toString());
        snackbar.getActionView().performClick();
        assertEquals(IABActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Depth-first search returning the first SnackbarContentLayout in child order, or null when
     * there is none.
     */
    private static SnackbarContentLayout findSnackbar(View view) {
        if (view instanceof SnackbarContentLayout) {
            return (SnackbarContentLayout) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SnackbarContentLayout found = findSnackbar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
