// Stand-in for Google Play services location's LocationServices (play-services-location). Fused
// location and geofencing are clients of the Play services app, which this host lacks: the clients
// here hand on to the framework's LocationManager. One client of each kind serves the whole app, as
// the Play services app holds an app's registrations in one place.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    private static FusedLocationProviderClient fusedClient;
    private static GeofencingClient geofencingClient;

    public static synchronized FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        // One client is kept and reused while the application context stays the same. The public
        // method returns a new client on every call.
        if (fusedClient == null || fusedClient.context != context.getApplicationContext()) {
            fusedClient = new FusedLocationProviderClient(context.getApplicationContext());
        }
        return fusedClient;
    }

    public static synchronized GeofencingClient getGeofencingClient(Context context) {
        if (geofencingClient == null || geofencingClient.context != context.getApplicationContext()) {
            geofencingClient = new GeofencingClient(context.getApplicationContext());
        }
        return geofencingClient;
    }
}
