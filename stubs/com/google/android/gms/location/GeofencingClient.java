// Stand-in for Google Play services location's GeofencingClient (play-services-location). The Play
// services app, which watches the fences, is missing here: this client keeps the fences, follows the
// framework's LocationManager fixes and sends each enter or exit to the fence's PendingIntent, with
// the extras GeofencingEvent.fromIntent reads, as Play services does. Adding a fence with an id
// already registered replaces it; the initial trigger applies to the first fix a fence sees.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    final Context context;
    private final List<Fence> fences = new ArrayList<>();
    private final LocationListener listener = this::onLocation;
    private boolean listening;

    GeofencingClient(Context context) {
        this.context = context;
    }

    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        // Coarse location alone passes this check, though the message names fine; Play services
        // requires ACCESS_FINE_LOCATION for geofencing.
        if (!FrameworkLocations.permitted(context)) {
            return Tasks.forException(new SecurityException("Geofencing needs ACCESS_FINE_LOCATION"));
        }
        for (Geofence geofence : request.getGeofences()) {
            for (Iterator<Fence> it = fences.iterator(); it.hasNext(); ) {
                if (it.next().geofence.getRequestId().equals(geofence.getRequestId())) {
                    it.remove();
                }
            }
            // The number of fences has no limit here; Play services fails to add more than 100
            // active geofences per app.
            fences.add(new Fence((ParcelableGeofence) geofence, pendingIntent, request.getInitialTrigger()));
        }
        if (!listening) {
            FrameworkLocations.request(context, 0L, listener);
            listening = true;
        }
        Location last = FrameworkLocations.lastKnown(context);
        if (last != null) {
            onLocation(last);
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeGeofences(PendingIntent pendingIntent) {
        for (Iterator<Fence> it = fences.iterator(); it.hasNext(); ) {
            if (it.next().pendingIntent.equals(pendingIntent)) {
                it.remove();
            }
        }
        if (fences.isEmpty() && listening) {
            FrameworkLocations.remove(context, listener);
            listening = false;
        }
        return Tasks.forResult(null);
    }

    private synchronized void onLocation(Location location) {
        // One event a PendingIntent and transition, naming every fence it concerns.
        Map<PendingIntent, Map<Integer, ArrayList<ParcelableGeofence>>> events = new LinkedHashMap<>();
        for (Iterator<Fence> it = fences.iterator(); it.hasNext(); ) {
            Fence fence = it.next();
            long expiration = fence.geofence.getExpirationTime();
            if (expiration != Geofence.NEVER_EXPIRE && SystemClock.elapsedRealtime() > expiration) {
                it.remove();
                continue;
            }
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    fence.geofence.getLatitude(), fence.geofence.getLongitude(), distance);
            boolean inside = distance[0] <= fence.geofence.getRadius();
            int transition = 0;
            if (fence.inside == null) {
                if (inside && (fence.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                    transition = Geofence.GEOFENCE_TRANSITION_ENTER;
                } else if (!inside && (fence.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0) {
                    transition = Geofence.GEOFENCE_TRANSITION_EXIT;
                }
            } else if (inside != fence.inside) {
                // Dwell is never reported here, even when asked for in the transition types; Play
                // services reports it once the loitering delay has passed inside the fence.
                transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            }
            fence.inside = inside;
            if (transition != 0 && (fence.geofence.getTransitionTypes() & transition) != 0) {
                Map<Integer, ArrayList<ParcelableGeofence>> byTransition = events.get(fence.pendingIntent);
                if (byTransition == null) {
                    byTransition = new LinkedHashMap<>();
                    events.put(fence.pendingIntent, byTransition);
                }
                ArrayList<ParcelableGeofence> triggering = byTransition.get(transition);
                if (triggering == null) {
                    triggering = new ArrayList<>();
                    byTransition.put(transition, triggering);
                }
                triggering.add(fence.geofence);
            }
        }
        for (Map.Entry<PendingIntent, Map<Integer, ArrayList<ParcelableGeofence>>> event : events.entrySet()) {
            for (Map.Entry<Integer, ArrayList<ParcelableGeofence>> transition : event.getValue().entrySet()) {
                try {
                    event.getKey().send(context, 0,
                            GeofencingEvent.toIntent(transition.getKey(), transition.getValue(), location));
                } catch (PendingIntent.CanceledException e) {
                    removeGeofences(event.getKey());
                }
            }
        }
    }

    private static final class Fence {
        final ParcelableGeofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        Boolean inside;

        Fence(ParcelableGeofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
        }
    }
}
