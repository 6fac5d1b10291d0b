/*
 * Takes the remove-ads query result, saves it as the remove_ads preference, then reapplies view
 * insets to the activity's decor view.
 */
package app.camera;

import com.dalvirio.surya.android.simplecamera.gui.high.ActivityCamera2;

import ads.InterstitialAds;
import app.billing.IabManager;
import app.prefs.AdPreferences;
import app.ui.ViewInsetsHelper;

public final class RemoveAdsListener implements IabManager.QueryCallback, InterstitialAds.InterstitialListener {

    final public ActivityCamera2 activity;

    public RemoveAdsListener(final ActivityCamera2 a, final int i) {
        super();
        activity = a;
    }

    @Override
    public final void onComplete(final boolean removed) {
        final ActivityCamera2 a = activity;
        // The preference is written first, so it already holds the result when the insets are
        // reapplied.
        AdPreferences.setBoolean(a, "remove_ads", removed);
        ViewInsetsHelper.apply(a, a.getWindow().getDecorView());
    }
}
