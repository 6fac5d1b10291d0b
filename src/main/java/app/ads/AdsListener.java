/*
 * Connects the billing setup to the ad setup: on every path, application.initAds runs last. When
 * connected, the fresh purchase answer is written to AdPreferences before initAds is called, so a
 * stored flag read during ad setup already holds Play's current answer.
 */
package app.ads;

import android.content.Context;

import com.dalvirio.surya.android.simplecamera.MyApplication;

import app.billing.IabManager;
import app.prefs.AdPreferences;

/**
 * Told the outcome of the billing setup at start. Once connected it re-reads the "remove_ads"
 * purchase from Play and stores it; then (or at once, when billing is not available) the ads are
 * set up, unless the stored flag says they were bought off.
 */
public final class AdsListener implements IabManager.ConnectionListener {
    public final MyApplication application;
    public final int kind;

    public AdsListener(MyApplication application, int kind) {
        this.application = application;
        this.kind = kind;
    }

    @Override
    public void onSetupResult(boolean connected) {
        // A missing IabManager instance is handled like a failed connection, so ads are set up
        // from whatever flag was stored earlier (false when it was never stored).
        if (!connected || IabManager.instance == null) {
            application.initAds();
            return;
        }
        IabManager.instance.querySkuDetails("remove_ads", new IabManager.QueryCallback() {
            @Override
            public void onComplete(boolean enabled) {
                Context context = application.getApplicationContext();
                AdPreferences.setBoolean(context, "remove_ads", enabled);
                application.initAds();
            }
        });
    }
}
