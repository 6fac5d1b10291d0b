/*
 * Hosts the camera screen. On first creation it places a CameraFragment in the container and asks
 * for fine location, and the permission result becomes the geotag preference. Each resume keeps
 * the screen on, checks the ad-removal purchase and may show a forced-update alert. Once location
 * is granted, each resume also starts the PPSDK service, whose success callback begins geofence
 * monitoring. Back presses and returns from request 1001 show ads unless remove_ads is purchased,
 * and the volume keys trigger a focus-and-capture on the fragment found by CameraFragment.TAG.
 */
package com.dalvirio.surya.android.simplecamera.gui.high;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import app.logging.CallerPosition;
import app.logging.DebugLogger;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalvirio.surya.android.simplecamera.R;

import java.util.Locale;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSDKManagerListener;

import ads.InterstitialAds;
import app.camera.RemoveAdsListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import app.camera.ViewUpdateTask;

import app.base.BaseActivity;
import app.logging.ErrorLogger;
import app.ui.ExitAdFragment;
import app.ui.PermissionHelper2;
import app.ui.RemoteConfigManager;

import app.billing.AlertFragment;
import app.billing.DebugLog;
import app.billing.IabManager;
import app.billing.MarketLinkListener;

import app.prefs.AdPreferences;

public class ActivityCamera2 extends BaseActivity implements CameraFragment.CameraHost, PPSDKManagerListener {

    public static final int DEFAULT_VALUE;

    /**
     * The two callbacks store the geotag preference: onPermissionResult sets it off and
     * onPermissionGranted sets it on. The helper is built with request code 8194, and
     * onRequestPermissionsResult forwards results to it.
     */
    public final PermissionHelper2 permissionHelper = new PermissionHelper2(this, Manifest
            .permission.ACCESS_FINE_LOCATION, 8194, new PermissionHelper2.PermissionCallback() {
        @Override
        public void onPermissionResult(String permission, boolean granted) {
            AdPreferences.setGeotagEnabled(getApplicationContext(), false);
        }

        @Override
        public void onPermissionGranted(String permission) {
            AdPreferences.setGeotagEnabled(getApplicationContext(), true);
        }
    });

    static {
        DEFAULT_VALUE = 0;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera2);
        // On recreation the FragmentManager restores the existing CameraFragment, so the replace
        // runs only on first creation and the restored fragment keeps its state.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.container, new CameraFragment(), CameraFragment.TAG);
            fragmentTransaction.commit();
        }
        //パーミッションがない場合
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //位置情報のパーミッション許可を求める
            permissionHelper.requestLocationPermission();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set on every resume and cleared in onPause, so the screen stays awake only while this
        // activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Removead resumption.
        if (IabManager.instance == null) {
            IabManager.instance = new IabManager();
        }
        IabManager iabManager = IabManager.instance;
        //購入確認
        iabManager.querySkuDetails("remove_ads", new RemoveAdsListener(this, 0));
        //強制安全更新
        if ((int) RemoteConfigManager.Holder.INSTANCE.remoteConfig.getLong("force_update_version") >= 45) {
            String message;
            if (Locale.getDefault().equals(Locale.JAPAN)) {
                message = "アプリを更新してください";
            } else {
                message = "Please update the APP";
            }
            AlertFragment alert = AlertFragment.Companion.newInstance(AlertFragment.ButtonType.OneButton,
                    null, message, getString(android.R.string.ok),
                    null, null, false);
            alert.listener = new MarketLinkListener("com.example.android.simplecamera", this);
            FragmentManager manager = getSupportFragmentManager();
            alert.show(manager);
        }
        // The service start is skipped while fine location is not granted, so it first happens on
        // a later resume after the permission is given.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            String AppId = "YOUR_PPSDK_APP_ID";
            PPSDKManager.serviceStartWithAppId(getApplicationContext(), AppId, this);
        }
    }

    @Override
    public void onPause() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing is scheduled once remove_ads is purchased; otherwise the interstitial check runs
        // 500 ms later on the main thread and does nothing if no ad is loaded.
        if (requestCode == 1001 && !AdPreferences.isPurchased(this, "remove_ads")) {
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> {
                        // Back from the gallery, a loaded interstitial is shown; its dismissal
                        // offers the ad-free purchase through the listener's activity.
                        InterstitialAd ad = InterstitialAds.instance.getInterstitialAd();
                        if (ad != null) {
                            InterstitialAds.instance.setListener(new RemoveAdsListener(this, 0));
                            ad.show(this);
                        }
                    }, 500);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {


        // With remove_ads purchased, the default back behaviour runs through the dispatcher.
        // Otherwise the back press only adds an ExitAdFragment without a container under the tag
        // exitad, with debugging false and the ad unit id as arguments, and the activity stays
        // open here.
        if (AdPreferences.isPurchased(getApplicationContext(), "remove_ads")) {
            getOnBackPressedDispatcher().onBackPressed();
        } else {

            Bundle bundle = new Bundle();
            bundle.putBoolean("debugging", false);
            bundle.putString("adUnitId", "YOUR_AD_UNIT_ID");
            ExitAdFragment exitadFragment = new ExitAdFragment();
            exitadFragment.setArguments(bundle);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(exitadFragment, "exitad");
            fragmentTransaction.commit();
        }

    }


    @Override
    public CameraFragment.CameraListener getListener() {
        // Each call returns a new CameraListenerImpl wrapping this activity.
        return new CameraListenerImpl(this);
    }

    /** The camera screen's listener: the fragment reaches this activity through it. */
    public static class CameraListenerImpl implements CameraFragment.CameraListener {
        public final ActivityCamera2 activity;

        public CameraListenerImpl(ActivityCamera2 activity) {
            this.activity = activity;
        }
    }

    //PPSDKStartサービスコールバック
    @Override
    public void onSuccessServiceStart() {
        // Geofence monitoring starts only from this success callback, which is registered by the
        // service start in onResume.
        String text = "PPSDKサービス起動成功";
        if (DebugLog.debug) {
            // Logged only when DebugLog.debug; the failure callback below logs unconditionally.
            DebugLogger.log(CallerPosition.format(Thread.currentThread().getStackTrace()[3], new StringBuilder(), ':', ':'), ' ',
                    text, DebugLog.tag);
        }
        //位置監視開始
        PPSDKManager.startGeofenceMonitoring(this.getApplicationContext());
    }

    //PPSDKStartサービスコールバック
    @Override
    public void onFailureServiceStart(int errorCode) {
        // A failed start is logged with its error code, and nothing retries it here.
        String text = "PPSDKサービス起動失敗:" + errorCode;
        ErrorLogger.log(CallerPosition.format(Thread.currentThread().getStackTrace()[3], new StringBuilder(), ':', ':'), ' ',
                text, DebugLog.tag);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Both volume keys return true even when the shutter button is disabled, so they never
        // fall through to the default volume handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                CameraFragment cameraFragment = (CameraFragment) getSupportFragmentManager()
                        .findFragmentByTag(CameraFragment.TAG);
                // The button's enabled state guards against repeats: it is disabled right after
                // focusAndCapture, so presses while it stays disabled are ignored, and a
                // ViewUpdateTask for the button is posted on mainHandler 1000 ms later.
                if (cameraFragment.takePictureButton.isEnabled()) {
                    cameraFragment.focusAndCapture();
                    final View view = cameraFragment.takePictureButton;
                    view.setEnabled(false);
                    cameraFragment.mainHandler.postDelayed(new ViewUpdateTask(view, 0),
                            1000L);
                }
                return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }
}
