package com.dalvirio.surya.android.simplecamera;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.appcompat.widget.n_2;

import com.android.billingclient.api.BillingClientImpl;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.internal.play_billing.zza;
import com.google.firebase.FirebaseApp;

import java.util.List;

import ads.BannerAds;

import app.ads.AdInitListener;
import app.prefs.AdPreferences;
import app.ads.AdsListener;
import app.billing.BillingSetupListener;
import app.billing.DebugLog;
import app.billing.IabManager;
import app.callbacks.CallbackDispatcher;
import app.ui.FetchSuccessListener;
import app.ui.RemoteConfigManager;

import playbilling.BillingConnection;
import playbilling.BillingResponse;
import playbilling.PurchaseReceiver;

public class MyApplication extends Application {
    public static final int defaultCode = 0;

    public final void initAds() {
        // Ads are set up only while the "remove_ads" preference is false, so a purchase that sets
        // it skips ad initialization on later starts.
        if (!AdPreferences.getBoolean(this, "remove_ads")) {
            BannerAds.testMode = false;
            BannerAds.adUnitId = "ca-app-pub-0000000000000000/0000000000";
            MobileAds.initialize(getApplicationContext(), new AdInitListener(this));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DebugLog.tag = "SimpleCamera";
        DebugLog.debug = false;
        FirebaseApp.initializeApp(this);

        RemoteConfigManager.Holder.INSTANCE.remoteConfig.fetchAndActivate()
                .addOnCompleteListener(FetchSuccessListener.INSTANCE);

        // Load AsyncTask on the main thread.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable throwable) {
            // ignored.
        }

        // The shared manager is created once and reused by later calls.
        if (IabManager.instance == null) {
            IabManager.instance = new IabManager();
        }
        IabManager iabManager = IabManager.instance;
        AdsListener adsListener = new AdsListener(this, 0);
        CallbackDispatcher purchasesListener = iabManager.getObserver();
        // The purchases listener must already be set on the manager; otherwise onCreate throws and
        // the application fails to start.
        if (purchasesListener == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }
        BillingClientImpl billingClient = new BillingClientImpl(null, true, this, purchasesListener);
        iabManager.billingClient = billingClient;
        BillingSetupListener setupListener = new BillingSetupListener(adsListener);
        // When a() reports true, the listener gets ALREADY_CONNECTED and no second bind is
        // attempted.
        if (billingClient.a()) {
            zza.zzj("BillingClient", "Service connection is valid. No need to re-initialize.");
            setupListener.onBillingSetupFinished(BillingResponse.ALREADY_CONNECTED);
        } else if (billingClient.a == 1) {
            zza.zzk("BillingClient", "Client is already in the process of connecting to billing service.");
            setupListener.onBillingSetupFinished(BillingResponse.CONNECTION_IN_PROGRESS);
        } else if (billingClient.a == 3) {
            zza.zzk("BillingClient",
                    "Client was already closed and can't be reused. Please create another instance.");
            setupListener.onBillingSetupFinished(BillingResponse.CLIENT_CLOSED);
        } else {
            // Set before binding so a repeated call while this bind is pending takes the
            // in-progress branch.
            billingClient.a = 1;
            n_2 broadcastManager = billingClient.d;
            PurchaseReceiver receiver = (PurchaseReceiver) broadcastManager.d_4;
            Context context = (Context) broadcastManager.c;
            IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            // The flag keeps the purchases receiver from being registered twice on the same
            // context.
            if (!receiver.registered) {
                // From Android 13 a receiver of other apps' broadcasts (here Play's) must say it is exported.
                if (Build.VERSION.SDK_INT >= 33) {
                    context.registerReceiver((PurchaseReceiver) receiver.manager.d_4, filter, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver((PurchaseReceiver) receiver.manager.d_4, filter);
                }
                receiver.registered = true;
            }
            zza.zzj("BillingClient", "Starting in-app billing setup.");
            billingClient.g = new BillingConnection(billingClient, setupListener);
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");
            // Only the first resolved service is tried, and it must come from the
            // com.android.vending package.
            List<ResolveInfo> services = billingClient.e.getPackageManager().queryIntentServices(intent, 0);
            if (services != null && !services.isEmpty()) {
                ServiceInfo serviceInfo = services.get(0).serviceInfo;
                if (serviceInfo != null) {
                    String packageName = serviceInfo.packageName;
                    String className = serviceInfo.name;
                    if ("com.android.vending".equals(packageName) && className != null) {
                        ComponentName component = new ComponentName(packageName, className);
                        Intent bindIntent = new Intent(intent);
                        bindIntent.setComponent(component);
                        bindIntent.putExtra("playBillingLibraryVersion", billingClient.b);
                        // On success the method returns without calling the setup listener here;
                        // the connection object built above holds that listener.
                        if (billingClient.e.bindService(bindIntent, billingClient.g, 1)) {
                            zza.zzj("BillingClient", "Service was bonded successfully.");
                            return;
                        }
                        zza.zzk("BillingClient", "Connection to Billing service is blocked.");
                    } else {
                        zza.zzk("BillingClient", "The device doesn't have valid Play Store.");
                    }
                }
            }
            // Every failed path falls through here, resetting the state so a later setup call can
            // try again.
            billingClient.a = 0;
            zza.zzj("BillingClient", "Billing service unavailable on device.");
            setupListener.onBillingSetupFinished(BillingResponse.SERVICE_UNAVAILABLE);
        }
    }
}
