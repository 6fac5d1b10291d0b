/*
 * Answers whether device location is enabled, in two variants that both ask
 * LocationManager.isLocationEnabled on API 28 and later and otherwise read the secure
 * "location_mode" setting. On older APIs they differ: isLocationServiceOn accepts only modes 1 and
 * 3 and turns any exception into false, while isLocationModeOn also accepts mode 2 and lets
 * exceptions other than a missing setting propagate.
 */
package jp.evvetro.android.logger.device;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import kotlin.jvm.internal.Intrinsics;

public final class LocationSettings {
    public static final LocationSettings INSTANCE = new LocationSettings();

    private LocationSettings() {
    }

    public static boolean isLocationServiceOn(Context appContext) {
        Intrinsics.checkNotNullParameter(appContext, "context");
        try {
            int mode;
            if (Build.VERSION.SDK_INT >= 28) {
                Object systemService = appContext.getSystemService("location");
                // A missing or unexpected service object becomes null, which the next check turns
                // into false.
                LocationManager locationManager = (LocationManager) ((systemService instanceof LocationManager) ? systemService : null);
                if (locationManager != null) {
                    return locationManager.isLocationEnabled();
                }
                return false;
            } else {
                try {
                    Context applicationContext = appContext.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "context.applicationContext");
                    // Reads through the application context's resolver; a missing setting yields
                    // false rather than an exception.
                    mode = Settings.Secure.getInt(applicationContext.getContentResolver(), "location_mode");
                } catch (Settings.SettingNotFoundException e) {
                    return false;
                }
            }
            return mode == 1 || mode == 3;
        } catch (Exception e) {
            "Exception: ".concat(String.valueOf(e.getMessage()));
            return false;
        }
    }

    public static boolean isLocationModeOn(Context appContext) {
        Intrinsics.checkNotNullParameter(appContext, "context");
        int mode;
        if (Build.VERSION.SDK_INT >= 28) {
            Object systemService = appContext.getSystemService("location");
            LocationManager locationManager = (LocationManager) ((systemService instanceof LocationManager) ? systemService : null);
            if (locationManager != null) {
                return locationManager.isLocationEnabled();
            }
            return false;
        } else {
            try {
                // Here the caller's own context resolver is used, and only
                // SettingNotFoundException is caught.
                mode = Settings.Secure.getInt(appContext.getContentResolver(), "location_mode");
            } catch (Settings.SettingNotFoundException e) {
                return false;
            }
        }
        return mode == 1 || mode == 2 || mode == 3;
    }
}
