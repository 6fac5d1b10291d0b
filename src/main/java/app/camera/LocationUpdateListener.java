/*
 * Stores each location update on the owner's Camera2Fragment, then has the fragment refresh its
 * location display.
 */
package app.camera;

import android.location.Location;

import app.ui.PermissionHelper;

public final class LocationUpdateListener implements PermissionHelper.LocationListener2 {

    final public Camera2Fragment.Owner owner;

    public LocationUpdateListener(final Camera2Fragment.Owner o, final int a, final int b) {
        super();
        owner = o;
    }

    @Override
    public final void onLocationChanged(final Location location) {
        final Camera2Fragment fragment = owner.fragment;
        // The location is stored before updateLocationInfo, so the refresh sees the new value.
        fragment.location = location;
        fragment.updateLocationInfo();
    }
}
