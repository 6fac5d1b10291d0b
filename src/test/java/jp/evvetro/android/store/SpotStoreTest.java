/*
 * Saves one geo-area through SpotStore and reads it back by every lookup. The lookups are by
 * location, by area id, through the id list and through the count. In an area, stepCount is the
 * id, and the start and end coordinates form its rectangle. Its point and tag refer back to it
 * through tileX and order. hasAllTables and exists are checked after the lookups. The database
 * singleton is reset first and closed at the end.
 */
package jp.evvetro.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.evvetro.android.data.entity.GeoPoint;
import jp.evvetro.android.data.entity.Route;
import jp.evvetro.android.data.entity.Waypoint;
import jp.evvetro.android.data.provider.GeoAreaDatabase;

@RunWith(RobolectricTestRunner.class)
public class SpotStoreTest {

    // Geo-area master saved, looked up by location (rectangle and nearby point), by id, then cleared.
    @Test
    public void savedAreaIsFoundByLocationAndIdThenCleared() {
        Context context = RuntimeEnvironment.getApplication();
        GeoAreaDatabase.setInstance(null);
        Route area = new Route();
        // 101 is the area id that findSpot, getIds and exists look up, and point.tileX and
        // tag.order repeat it to attach the child rows.
        area.stepCount = 101;
        area.setName("Station");
        area.transportMode = 2;
        // The rectangle spans latitudes 35.60 to 35.70 and longitudes 139.70 to 139.80.
        area.startLatitude = 35.60;
        area.startLongitude = 139.70;
        area.endLatitude = 35.70;
        area.endLongitude = 139.80;
        GeoPoint point = new GeoPoint();
        point.tileX = 101;
        point.tileY = 1;
        point.pointLatitude = 35.65;
        point.pointLongitude = 139.75;
        point.level = 200;
        Waypoint tag = new Waypoint();
        tag.order = 101;
        tag.title2 = "g-1";
        tag.setMemo("station-tag");
        area.points = new ArrayList<>(Collections.singletonList(point));
        area.waypoints = new ArrayList<>(Collections.singletonList(tag));
        assertTrue(SpotStore.saveAll(context, Collections.singletonList(area)));

        Location here = new Location("test");
        // The test location is inside that rectangle and about 0.001 degrees from the stored point
        // at 35.65, 139.75.
        here.setLatitude(35.651);
        here.setLongitude(139.751);
        // loadSpots returns whole areas with their points and tags attached, which the next three
        // assertions read.
        List<Route> inside = SpotStore.loadSpots(context, here);
        assertEquals("Station", inside.get(0).name);
        assertEquals(139.75, inside.get(0).points.get(0).pointLongitude, 1e-9);
        assertEquals("station-tag", inside.get(0).waypoints.get(0).memo);
        // Only one area is stored, so findSpots must find exactly one match for the same location.
        assertEquals(1, SpotStore.findSpots(context, here).size());
        assertEquals(35.60, SpotStore.findSpot(context, 101).startLatitude, 1e-9);
        // getIds returns a list of ids, compared as a list, so it must contain 101 and nothing
        // else.
        assertEquals(Collections.singletonList(101), SpotStore.getIds(context));
        assertEquals(1, SpotStore.count(context));

        assertTrue(SpotStore.hasAllTables(context));
        assertFalse(SpotStore.exists(context, 101));
        GeoAreaDatabase.factory.open(context).close();
    }
}
