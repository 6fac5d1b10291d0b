/*
 * Looks up a readable address for a coordinate through the platform Geocoder, whose
 * getFromLocation is a blocking call that may reach the network. getAddress returns either the
 * first match's first line or all of that match's lines joined. Every failure gives null, so
 * callers need only a null check.
 */
package compat;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

/** Reverse geocoding of a photo's position. */
public final class AddressResolver {
    private AddressResolver() {
    }

    /**
     * The address at the latitude/longitude, or null when none is known (or no geocoder answers).
     * full gives every address line joined; otherwise only the first line.
     */
    public static String getAddress(Context context, float latitude, float longitude, boolean full) {
        // Without a Context or a geocoder backend on the device, the method returns null before
        // any lookup is tried.
        if (context == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            // Only one result is requested, and the float coordinates widen to double.
            List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            // getMaxAddressLineIndex is 0 for one line and -1 for none, so both of those take the
            // single-line path, as does full false.
            if (!full || address.getMaxAddressLineIndex() <= 0) {
                return address.getAddressLine(0);
            }
            StringBuilder text = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (i > 0) {
                    text.append(' ');
                }
                text.append(address.getAddressLine(i));
            }
            return text.toString();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
