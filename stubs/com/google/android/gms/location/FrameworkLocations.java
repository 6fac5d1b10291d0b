// Part of the stand-in for Google Play services location (play-services-location): what the Play
// services app would do with the device's location sources is handed on here to the framework's
// LocationManager. Fixes come from every enabled provider but the passive one, on the main thread.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

final class FrameworkLocations {
    private FrameworkLocations() {
    }

    static boolean permitted(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    static void request(Context context, long minTimeMillis, LocationListener listener) {
        if (!permitted(context)) {
            throw new SecurityException("Location updates need a location permission");
        }
        LocationManager manager = context.getSystemService(LocationManager.class);
        for (String provider : manager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                manager.requestLocationUpdates(provider, minTimeMillis, 0f, listener, Looper.getMainLooper());
            }
        }
    }

    static void remove(Context context, LocationListener listener) {
        context.getSystemService(LocationManager.class).removeUpdates(listener);
    }

    /** The newest last known fix of the enabled providers, or null. */
    static Location lastKnown(Context context) {
        if (!permitted(context)) {
            return null;
        }
        LocationManager manager = context.getSystemService(LocationManager.class);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
