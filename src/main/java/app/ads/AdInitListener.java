package app.ads;

import com.dalvirio.surya.android.simplecamera.MyApplication;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.billing.DebugLog;

/** Logs the end of the Mobile Ads initialisation. */
public final class AdInitListener implements OnInitializationCompleteListener {
    public final MyApplication application;

    public AdInitListener(MyApplication application) {
        this.application = application;
    }

    @Override
    public void onInitializationComplete(InitializationStatus status) {
        DebugLog.logDebug("MobileAds initialized");
    }
}
