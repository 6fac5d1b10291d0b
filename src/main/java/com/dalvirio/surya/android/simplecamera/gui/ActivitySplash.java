package com.dalvirio.surya.android.simplecamera.gui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import app.callbacks.CallbackDispatcher;
import app.ui.LicenseDialogFragment;
import app.ui.PermissionHelper2;

import com.dalvirio.surya.android.simplecamera.R;
import com.dalvirio.surya.android.simplecamera.gui.high.ActivityCamera2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

import jp.evvetro.android.PPSDKManager;

import androidx.core.content.ContextCompat;

import app.base.BaseActivity;

public class ActivitySplash extends BaseActivity {
    public static final int defaultCode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Objects.requireNonNull(getSupportActionBar()).hide();
        setContentView(R.layout.activity_splash);
        // A tap on an SDK notice (PP_NOTICE_CLICK) opens this screen; the SDK ignores other intents.
        PPSDKManager.onNoticeClick(getApplicationContext(), getIntent());

        // Japanese users must accept the terms of service before continuing.
        boolean tosAgreed = Locale.getDefault().equals(Locale.JAPAN) || Locale.getDefault().equals(Locale.JAPANESE);
        // Only the default locales ja_JP and ja need agreement; every other locale counts as
        // already agreed.
        if (tosAgreed) {
            tosAgreed = getApplicationContext().getSharedPreferences("static_preference", MODE_PRIVATE).getBoolean("tos_agreed", false);
            // The dialog cannot be dismissed, and permissions are not checked while it is shown.
            if (!tosAgreed) {
                LicenseDialogFragment licenseDialogFragment = new LicenseDialogFragment();
                licenseDialogFragment.callback = new CallbackDispatcher(this);
                licenseDialogFragment.setCancelable(false);
                licenseDialogFragment.show(getSupportFragmentManager(), LicenseDialogFragment.class.getSimpleName());
            }
        } else {
            tosAgreed = true;
        }

        if (tosAgreed) {
            checkPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean success = grantResults.length > 0;

        switch (requestCode) {
            // Must match the request code passed to requestPermissions in checkPermissions.
            case 4096: {
                for (int i = 0; i < grantResults.length; ++i) {
                    // Only a denial of camera or storage fails. An empty result, as when the
                    // request is interrupted, counts as failure and does not open the camera.
                    if ((grantResults[i] == PackageManager.PERMISSION_DENIED && permissions[i].equals(Manifest.permission.CAMERA)) ||
                            (grantResults[i] == PackageManager.PERMISSION_DENIED && permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                        success = false;
                        break;
                    }
                }
                break;
            }
            default: {
                // Results for other request codes are ignored.
                return;
            }
        }

        if (success) {
            startCamera();
        } else {
            PermissionHelper2.showPermissionDeniedDialog(this);
        }
    }

    public final void checkPermissions() {
        ArrayList<String> permissions = new ArrayList<>(Collections.singletonList(Manifest.permission.CAMERA));
        // Storage write permission is requested only up to API 30.
        if (Build.VERSION.SDK_INT <= 30) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ArrayList<String> permList = new ArrayList<>();
        for (String permit : permissions) {
            if (ContextCompat.checkSelfPermission(this.getApplicationContext(), permit) != PackageManager.PERMISSION_GRANTED) {
                permList.add(permit);
            }
        }
        // When everything is already granted, the camera opens with no permission prompt.
        if (permList.size() == 0) {
            this.startCamera();
        } else {
            this.requestPermissions(permList.toArray(new String[permList.size()]), 4096);
        }
    }

    public final void startCamera() {
        Intent intent = null;
        Intent callingFromStartupIntent = getIntent();
        // An image-capture request is forwarded as-is so its action and extras reach the camera
        // screen.
        if (callingFromStartupIntent != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(callingFromStartupIntent.getAction())) {
            callingFromStartupIntent.setClass(getApplicationContext(), ActivityCamera2.class);
            intent = callingFromStartupIntent;
        } else {
            intent = new Intent(getApplicationContext(), ActivityCamera2.class);
        }
        startActivity(intent);
        // Finishing the splash keeps Back from returning to it.
        finish();
    }
}
