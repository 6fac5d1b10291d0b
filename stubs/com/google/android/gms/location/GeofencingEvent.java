// Stand-in for Google Play services location's GeofencingEvent (play-services-location): reads back
// the transition, the triggering fences and location that GeofencingClient puts into the intent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_ERROR_CODE = "gms_error_code";
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences,
            Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        ArrayList<ParcelableGeofence> fences = intent.getParcelableArrayListExtra(EXTRA_GEOFENCE_LIST);
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1), intent.getIntExtra(EXTRA_TRANSITION, -1),
                fences == null ? null : new ArrayList<Geofence>(fences),
                (Location) intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION));
    }

    /** The fill-in intent that delivers one transition of the given fences. */
    static Intent toIntent(int transition, ArrayList<ParcelableGeofence> fences, Location location) {
        return new Intent().putExtra(EXTRA_TRANSITION, transition)
                .putParcelableArrayListExtra(EXTRA_GEOFENCE_LIST, fences)
                .putExtra(EXTRA_TRIGGERING_LOCATION, location);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
