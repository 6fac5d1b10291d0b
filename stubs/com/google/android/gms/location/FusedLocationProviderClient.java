// Stand-in for Google Play services location's FusedLocationProviderClient (play-services-location).
// The Play services app is missing here: a PendingIntent request is handed on to the framework's
// LocationManager, and each fix goes to the PendingIntent as a LocationResult, as Play services
// sends it.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    final Context context;
    private final Map<PendingIntent, LocationListener> requests = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public synchronized Task<Void> requestLocationUpdates(LocationRequest request, final PendingIntent pendingIntent) {
        removeLocationUpdates(pendingIntent);
        LocationListener listener = location -> {
            Intent result = new Intent().putExtra(LocationResult.EXTRA_LOCATION_RESULT,
                    LocationResult.create(Collections.singletonList(location)));
            try {
                pendingIntent.send(context, 0, result);
            } catch (PendingIntent.CanceledException e) {
                removeLocationUpdates(pendingIntent);
            }
        };
        try {
            // Only the fastest interval is used, as the minimum time between fixes; the request's
            // priority, interval and smallest displacement are ignored, unlike Play services.
            FrameworkLocations.request(context, request.getFastestInterval(), listener);
        } catch (SecurityException e) {
            FrameworkLocations.remove(context, listener);
            return Tasks.forException(e);
        }
        requests.put(pendingIntent, listener);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        LocationListener listener = requests.remove(pendingIntent);
        if (listener != null) {
            FrameworkLocations.remove(context, listener);
        }
        return Tasks.forResult(null);
    }
}
