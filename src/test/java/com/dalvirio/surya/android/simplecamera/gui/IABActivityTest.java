package com.dalvirio.surya.android.simplecamera.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.android.billingclient.api.SkuDetails;
import com.dalvirio.surya.android.simplecamera.R;
import com.dalvirio.surya.android.simplecamera.gui.high.ActivityCamera2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.billing.IabManager;
import app.prefs.AdPreferences;

@RunWith(RobolectricTestRunner.class)
public class IABActivityTest {
    @After
    public void dropManager() {
        IabManager.instance = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Play's answer to the purchase flow, as its PURCHASES_UPDATED broadcast carries it. */
    private static void playAnswers(int code, String purchaseJson) {
        Intent intent = new Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtra("RESPONSE_CODE", code);
        if (purchaseJson != null) {
            ArrayList<String> data = new ArrayList<>();
            data.add(purchaseJson);
            intent.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", data);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    @Test
    public void unpaidScreenShowsTheRowAndAnOpenPurchaseButton() {
        IABActivity activity = Robolectric.setupActivity(IABActivity.class);
        idle();
        ListView list = activity.findViewById(R.id.listview);
        assertEquals(activity.getString(R.string.iab_ads_title), ((IABActivity.IabItem) list.getAdapter().getItem(0)).title);
        assertEquals(activity.getString(R.string.iab_purchase), activity.purchaseButton.getText().toString());
        assertTrue(activity.purchaseButton.isEnabled());
        // No Play store: the product details fail and the purchase stays off.
        assertEquals("failed getting product info", ShadowToast.getTextOfLatestToast());
        assertFalse(AdPreferences.isPurchased(activity, "remove_ads"));
    }

    @Test
    public void purchaseResultIsSavedAndTheCameraScreenDropsItsExitAd() throws Exception {
        ActivityCamera2 camera = Robolectric.buildActivity(ActivityCamera2.class).setup().get();
        IABActivity activity = Robolectric.setupActivity(IABActivity.class);
        idle();
        IabManager.instance.skuDetails = new SkuDetails(
                "{\"productId\":\"remove_ads\",\"type\":\"inapp\",\"title\":\"Remove ads\",\"price\":\"$1\"}");
        activity.purchaseButton.performClick();
        idle();
        // The launch fails without Play; the error reaches the screen by its name.
        assertEquals("SERVICE_DISCONNECTED", ShadowToast.getTextOfLatestToast());

        playAnswers(1, null);
        assertEquals(activity.getString(R.string.iab_purchase), activity.purchaseButton.getText().toString());
        playAnswers(3, null);
        assertEquals("BILLING_UNAVAILABLE", ShadowToast.getTextOfLatestToast());
        assertFalse(AdPreferences.isPurchased(activity, "remove_ads"));

        playAnswers(0, "{\"productId\":\"remove_ads\",\"purchaseToken\":\"t1\",\"purchaseState\":0,\"acknowledged\":false}");
        assertTrue(AdPreferences.isPurchased(activity, "remove_ads"));
        assertEquals(activity.getString(R.string.iab_purchased), activity.purchaseButton.getText().toString());
        assertFalse(activity.purchaseButton.isEnabled());

        camera.onBackPressed();
        idle();
        assertNull(camera.getSupportFragmentManager().findFragmentByTag("exitad"));
        assertTrue(camera.isFinishing());
    }
}
