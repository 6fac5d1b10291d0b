/*
 * requestLocation goes through a fixed order of fallbacks: a permission and service check, then
 * the newest cached fix of GPS or network, then a one-shot update from the first enabled provider
 * on the main looper, and finally null. Every path ends with one call to the listener. The call is
 * immediate on every path except the one-shot request, which calls the listener when its fix is
 * delivered.
 */
package app.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/** Obtains one current location (for geotagging a photo) from the framework's location providers. */
public class PermissionHelper {

    /** Told the location found. */
    public interface LocationListener2 {
        void onLocationChanged(Location location);
    }

    /** Whether a location can be asked for: fine or coarse location permission is granted. */
    public boolean isRequired(Context context) {
        // Either grant is enough; the method does not report which one was given.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tells the listener one location: the newest last-known fix of the GPS or network provider if
     * there is one, else the next fix of the first enabled provider. Without permission or provider
     * it is told null, and the picture goes without a location.
     */
    public void requestLocation(Context context, LocationListener2 listener) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || !isRequired(context)) {
            listener.onLocationChanged(null);
            return;
        }
        try {
            Location best = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location last = manager.getLastKnownLocation(provider);
                // The later getTime wins, so a GPS fix at time 1000 ms loses to a network fix at
                // 5000 ms. On equal times the GPS fix, seen first, stays.
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            }
            if (best != null) {
                listener.onLocationChanged(best);
                return;
            }
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.isProviderEnabled(provider)) {
                    // GPS is tried before network, and only the first enabled provider is asked.
                    // The callback runs on the main looper whatever thread made the request.
                    manager.requestSingleUpdate(provider, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            listener.onLocationChanged(location);
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                        }
                    }, Looper.getMainLooper());
                    // Returning here leaves the answer to the one-shot listener, so the null
                    // fallback below is not sent as well.
                    return;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // permission withdrawn or provider gone: no location
        }
        // Reached when no provider is enabled or when a call above threw.
        listener.onLocationChanged(null);
    }
}
