/*
 * Robolectric shadow for Geocoder, active where a test class names it in @Config, that reports a
 * geocoder as present and answers lookups from the static lines field. Both fields are static, so
 * a test sets lines before the activity looks up a position and reads asked afterwards.
 */
package com.dalvirio.surya.android.simplecamera.gui.gallery;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The host's geocoder: answers every position with one address of the given lines and keeps the last position asked. */
@Implements(Geocoder.class)
public class HostGeocoder {
    public static String[] lines = {};
    public static double[] asked;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // asked stays null until the first lookup; each call replaces it with the new latitude and
        // longitude.
        asked = new double[]{latitude, longitude};
        List<Address> found = new ArrayList<>();
        // An empty lines array yields an empty list, meaning no address; maxResults is not
        // consulted, so at most one address comes back.
        if (lines.length > 0) {
            Address address = new Address(Locale.getDefault());
            for (int i = 0; i < lines.length; i++) {
                address.setAddressLine(i, lines[i]);
            }
            found.add(address);
        }
        return found;
    }
}
