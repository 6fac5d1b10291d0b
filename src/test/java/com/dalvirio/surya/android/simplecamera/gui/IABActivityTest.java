/*
 * Robolectric tests for the purchase screen and the ad-free state that follows a purchase: without
 * Play, errors and Play's broadcasts are fed in by hand; with the Play class bound in place of the
 * store, a full purchase is checked across the settings, purchase and camera screens. Each test
 * drops the shared IabManager afterwards.
 */
package com.dalvirio.surya.android.simplecamera.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.view.View;
import android.os.Looper;
import android.widget.ListView;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;
import com.android.vending.billing.IInAppBillingService;
import com.dalvirio.surya.android.simplecamera.R;
import com.dalvirio.surya.android.simplecamera.gui.high.ActivityCamera2;
import com.dalvirio.surya.android.simplecamera.gui.settings.SettingsActivity;
import com.dalvirio.surya.android.simplecamera.gui.settings.SettingsActivityFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.billing.IabManager;
import app.prefs.AdPreferences;
import entries.SettingRow;

@RunWith(RobolectricTestRunner.class)
public class IABActivityTest {
    /**
     * IabManager.instance is static, so it is cleared to keep one test's billing state out of the
     * next.
     */
    @After
    public void dropManager() {
        IabManager.instance = null;
    }

    /** Runs the main thread's work, including answers that billing's worker threads post to it. */
    private static void idle() {
        // Five rounds of idling with 20 ms sleeps, about 100 ms in all, give billing's worker
        // threads time to post answers; the last idle runs whatever they posted.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Play's answer to the purchase flow, as its PURCHASES_UPDATED broadcast carries it. */
    private static void playAnswers(int code, String purchaseJson) {
        // The response code and optional purchase JSON ride in the same extras the billing client
        // reads from this broadcast.
        Intent intent = new Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtra("RESPONSE_CODE", code);
        if (purchaseJson != null) {
            ArrayList<String> data = new ArrayList<>();
            data.add(purchaseJson);
            intent.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", data);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idles after sending so the screens have handled the answer before the caller asserts.
        idle();
    }

    @Test
    public void unpaidScreenShowsTheRowAndAnOpenPurchaseButton() {
        IABActivity activity = Robolectric.setupActivity(IABActivity.class);
        idle();
        ListView list = activity.findViewById(R.id.listview);
        // The first adapter row is the remove-ads item.
        assertEquals(activity.getString(R.string.iab_ads_title), ((IABActivity.IabItem) list.getAdapter().getItem(0)).title);
        assertEquals(activity.getString(R.string.iab_purchase), activity.purchaseButton.getText().toString());
        assertTrue(activity.purchaseButton.isEnabled());
        // No Play store: the product details fail and the purchase stays off.
        assertEquals("failed getting product info", ShadowToast.getTextOfLatestToast());
        assertFalse(AdPreferences.isPurchased(activity, "remove_ads"));
    }

    @Test
    public void purchaseResultIsSavedAndTheCameraScreenDropsItsExitAd() throws Exception {
        // The camera screen is created first so it is already running when the purchase lands.
        ActivityCamera2 camera = Robolectric.buildActivity(ActivityCamera2.class).setup().get();
        IABActivity activity = Robolectric.setupActivity(IABActivity.class);
        idle();
        // Set by hand because without Play the product query never succeeds.
        IabManager.instance.skuDetails = new SkuDetails(
                "{\"productId\":\"remove_ads\",\"type\":\"inapp\",\"title\":\"Remove ads\",\"price\":\"$1\"}");
        activity.purchaseButton.performClick();
        idle();
        // The launch fails without Play; the error reaches the screen by its name.
        assertEquals("SERVICE_DISCONNECTED", ShadowToast.getTextOfLatestToast());

        // Code 1 leaves the button at its purchase label.
        playAnswers(1, null);
        assertEquals(activity.getString(R.string.iab_purchase), activity.purchaseButton.getText().toString());
        playAnswers(3, null);
        // Code 3 is shown by its name in a toast and saves nothing.
        assertEquals("BILLING_UNAVAILABLE", ShadowToast.getTextOfLatestToast());
        assertFalse(AdPreferences.isPurchased(activity, "remove_ads"));

        // Code 0 with an unacknowledged purchase saves the flag and turns the button into a
        // disabled purchased label.
        playAnswers(0, "{\"productId\":\"remove_ads\",\"purchaseToken\":\"t1\",\"purchaseState\":0,\"acknowledged\":false}");
        assertTrue(AdPreferences.isPurchased(activity, "remove_ads"));
        assertEquals(activity.getString(R.string.iab_purchased), activity.purchaseButton.getText().toString());
        assertFalse(activity.purchaseButton.isEnabled());

        // With the purchase saved, back on the camera screen shows no exit ad and finishes.
        camera.onBackPressed();
        idle();
        assertNull(camera.getSupportFragmentManager().findFragmentByTag("exitad"));
        assertTrue(camera.isFinishing());
    }

    /** The Play store's part: it sells "remove_ads" through its buy screen, then holds the purchase until acknowledged. */
    static class Play extends Binder implements IInAppBillingService {
        /**
         * Returned by getPurchases as a copy, so the purchase must be added here to be reported to
         * later queries.
         */
        final ArrayList<String> owned = new ArrayList<>();
        /**
         * Tokens in the order they were acknowledged; the last test expects exactly one.
         */
        final List<String> acknowledged = new ArrayList<>();

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned));
            return answer;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            answer.putStringArrayList("DETAILS_LIST", new ArrayList<>(List.of(
                    "{\"productId\":\"remove_ads\",\"type\":\"inapp\",\"title\":\"Remove ads\",\"price\":\"$1.99\"}")));
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle acknowledgePurchase(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) {
            acknowledged.add(purchaseToken);
            // Flips the flag inside the stored JSON, so later getPurchases answers report the
            // purchase as acknowledged.
            owned.replaceAll(json -> json.replace("\"acknowledged\":false", "\"acknowledged\":true"));
            return new Bundle();
        }
    }

    /**
     * Looks for the row with id 12 among the settings fragment's rows.
     */
    private static boolean hasPurchaseRow(SettingsActivity settings) {
        for (SettingRow row : ((SettingsActivityFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settingsFragment)).rows) {
            if (row.id == 12) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void withPlayABoughtItemIsKeptAndEveryScreenDropsItsAds() throws Exception {
        Play play = new Play();
        // Play is delivered as the bound service under a Play store component name; the assertions
        // below expect billing answers to come from its methods.
        BillingClientImpl client = (BillingClientImpl) IabManager.instance.billingClient;
        client.g.onServiceConnected(new ComponentName("com.android.vending", "InAppBillingService"), play);
        idle();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // Before buying, the settings screen lists the purchase row and shows its ad container.
        assertTrue(hasPurchaseRow(settings));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.adContainer).getVisibility());

        IABActivity activity = Robolectric.setupActivity(IABActivity.class);
        idle();
        // The price comes from Play's getSkuDetails answer.
        assertEquals("$1.99", activity.getSupportActionBar().getSubtitle());
        activity.purchaseButton.performClick();
        idle();
        // The buy intent from getBuyIntent is launched through the billing library's proxy
        // activity.
        assertEquals(ProxyBillingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        String bought = "{\"productId\":\"remove_ads\",\"purchaseToken\":\"t1\",\"purchaseState\":0,\"acknowledged\":false}";
        // Added before the broadcast so screens opened later find it in getPurchases.
        play.owned.add(bought);
        playAnswers(0, bought);
        assertEquals(activity.getString(R.string.iab_purchased), activity.purchaseButton.getText().toString());

        // Screens opened or resumed later ask Play again and keep the purchase.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // The purchase row and the ad container are both gone once the purchase is known.
        assertFalse(hasPurchaseRow(settings));
        assertEquals(View.GONE, settings.findViewById(R.id.adContainer).getVisibility());
        ActivityCamera2 camera = Robolectric.buildActivity(ActivityCamera2.class).setup().get();
        idle();
        camera.onBackPressed();
        idle();
        assertNull(camera.getSupportFragmentManager().findFragmentByTag("exitad"));
        assertTrue(AdPreferences.isPurchased(activity, "remove_ads"));
        // The purchase was acknowledged once, with its token t1.
        assertEquals(List.of("t1"), play.acknowledged);
    }
}
