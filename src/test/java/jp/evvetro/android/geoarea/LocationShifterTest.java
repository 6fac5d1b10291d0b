/*
 * Checks that LocationShifter moves a point about 100 m along the given bearing, in degrees, and
 * stamps the result with the given provider.
 */
package jp.evvetro.android.geoarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationShifterTest {

    /**
     * A bare fix with only coordinates and a provider.
     */
    private static Location at(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    @Test
    public void eastBearingMovesEastAndNorthBearingMovesNorth() {
        Location east = LocationShifter.shiftLocation(at(35.0, 139.0), 90, "shift");
        assertTrue(east.getLongitude() > 139.0);
        assertEquals(35.0, east.getLatitude(), 1e-5);
        // distanceTo from an untouched start must come to 100 m within 2 m.
        assertEquals(100.0, at(35.0, 139.0).distanceTo(east), 2.0);
        assertEquals("shift", east.getProvider());

        Location north = LocationShifter.shiftLocation(at(35.0, 139.0), 0, "shift");
        assertTrue(north.getLatitude() > 35.0);
        // A bearing of 0 changes latitude only.
        assertEquals(139.0, north.getLongitude(), 1e-6);
    }
}
