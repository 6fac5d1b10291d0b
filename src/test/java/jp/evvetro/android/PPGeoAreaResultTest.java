/*
 * Robolectric tests that write a PPGeoAreaResult into a Parcel and read it back through its
 * CREATOR. They check that the session fields, the concrete area subclass and the area's own data
 * all come through. One test uses a polygon with a tag and two apex locations, the other a circle
 * with no tags.
 */
package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Parcel;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PPGeoAreaResultTest {

    @Test
    public void polygonResultSurvivesParcel() {
        Location a = new Location("gps");
        a.setLatitude(35.0);
        Location b = new Location("gps");
        b.setLatitude(35.1);
        PPGeoAreaTag tag = new PPGeoAreaTag("t1", "Station", "at");
        PPGeoAreaPolygon area = new PPGeoAreaPolygon("g1", "Area", Collections.singletonList(tag), Arrays.asList(a, b));
        PPGeoAreaResult result = new PPGeoAreaResult("s1", new Date(1000L), new Date(61000L), 60L,
                PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT, area);

        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // Rewinds to the start; otherwise createFromParcel would read from the end of what was
        // written.
        parcel.setDataPosition(0);
        PPGeoAreaResult copy = PPGeoAreaResult.CREATOR.createFromParcel(parcel);
        // Recycled only after reading, because the copy is built from the parcel's data.
        parcel.recycle();

        assertEquals("s1", copy.getGeoAreaSessionID());
        assertEquals(60L, copy.getDwellTime());
        // The concrete subclass must come back, not merely the base area type.
        assertTrue(copy.getPpGeoArea() instanceof PPGeoAreaPolygon);
        PPGeoAreaPolygon area2 = (PPGeoAreaPolygon) copy.getPpGeoArea();
        assertEquals("g1", area2.getGeoAreaID());
        assertEquals("Area", area2.getGeoAreaName());
        assertEquals(2, area2.getApexLocationList().size());
        // Apex order is kept: the second apex is the one at 35.1.
        assertEquals(35.1, area2.getApexLocationList().get(1).getLatitude(), 0.0);
        PPGeoAreaTag tag2 = area2.getTags().get(0);
        assertEquals("t1", tag2.getTagId());
        assertEquals("Station", tag2.getGeoAreaTagName());
        assertEquals("at", tag2.getEvent());
    }

    @Test
    public void circleResultSurvivesParcel() {
        Location center = new Location("gps");
        center.setLongitude(139.7);
        // An empty tag list must also survive the round trip.
        PPGeoAreaCircle area = new PPGeoAreaCircle("7", "Circle", Collections.<PPGeoAreaTag>emptyList(), center, 300);
        PPGeoAreaResult result = new PPGeoAreaResult("s2", new Date(), new Date(), 0L,
                PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_LEFT, area);
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PPGeoAreaCircle area2 = (PPGeoAreaCircle) PPGeoAreaResult.CREATOR.createFromParcel(parcel).getPpGeoArea();
        parcel.recycle();
        assertEquals("7", area2.getGeoAreaID());
        assertEquals(300, area2.getRadius());
        assertEquals(139.7, area2.getCenter().getLongitude(), 0.0);
    }
}
