/*
 * Callback for the end of MobileAds initialisation. It is built with the application, so the first
 * interstitial load gets the application context rather than an activity's. The test flag is read
 * from the static BannerAds.testMode at the moment initialisation ends.
 */
package app.ads;

import com.dalvirio.surya.android.simplecamera.MyApplication;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import ads.BannerAds;
import ads.InterstitialAds;
import app.billing.DebugLog;

/** Logs the end of the Mobile Ads initialisation and starts loading the first interstitial. */
public final class AdInitListener implements OnInitializationCompleteListener {
    public final MyApplication application;

    public AdInitListener(MyApplication application) {
        this.application = application;
    }

    @Override
    public void onInitializationComplete(InitializationStatus status) {
        DebugLog.logDebug("MobileAds initialized");
        // The first interstitial starts loading once the ads SDK is ready.
        InterstitialAds.instance.loadAd(application.getApplicationContext(), BannerAds.testMode, "YOUR_AD_UNIT_ID");
    }
}
