/*
 * Saves one geo area through SpotStore and a two-entry circle monitoring list through
 * GeofenceStore, then reads the list back filtered against the stored areas.
 */
package jp.evvetro.android.notification.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import jp.evvetro.android.data.entity.Route;
import jp.evvetro.android.data.provider.GeoAreaDatabase;
import jp.evvetro.android.store.SpotStore;

@RunWith(RobolectricTestRunner.class)
public class GeofenceStoreTest {

    // The circle monitoring list keeps only areas the geo-area master still holds.
    @Test
    public void monitoringListKeepsOnlyStoredAreas() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resets the database singleton so this test's context gets its own geo-area database.
        GeoAreaDatabase.setInstance(null);
        Route area = new Route();
        area.stepCount = 7;
        area.setName("Park");
        area.transportMode = 1;
        area.points = new ArrayList<>();
        area.waypoints = new ArrayList<>();
        assertTrue(SpotStore.saveAll(context, Collections.singletonList(area)));

        GeofenceStore.saveCircleMonitoringList(context,
                new JSONArray("[{\"geo_id\":\"007\"},{\"geo_id\":\"8\"}]"));

        JSONArray kept = GeofenceStore.getCircleMonitoringList(context);
        // 8 has no saved area and is dropped.
        assertEquals(1, kept.length());
        // The kept entry keeps its original text 007 even though the saved area was given
        // stepCount 7.
        assertEquals("007", kept.getJSONObject(0).getString("geo_id"));
        GeoAreaDatabase.factory.open(context).close();
    }
}
