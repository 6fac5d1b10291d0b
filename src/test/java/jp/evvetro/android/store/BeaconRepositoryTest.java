/*
 * Stores an iBeacon master row with one tag through BeaconRepository.replaceAll, then resolves a
 * scan by uuid, major and minor with findBeacon. In the row, name holds the UUID, rowCount and
 * columnCount hold major and minor, and address holds the display name. Each tag's itemName names
 * the joined beacon id it belongs to. The database singleton is reset first and closed at the end.
 */
package jp.evvetro.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.data.entity.Shop;
import jp.evvetro.android.data.entity.ShopItem;
import jp.evvetro.android.data.provider.BeaconDatabase;

@RunWith(RobolectricTestRunner.class)
public class BeaconRepositoryTest {

    // The iBeacon master is stored, then a scanned uuid/major/minor resolves to name, tags and position.
    @Test
    public void scannedBeaconResolvesToStoredNameTagsAndPosition() {
        Context context = RuntimeEnvironment.getApplication();
        BeaconDatabase.setInstance(null);
        Shop row = new Shop();
        // The UUID is stored in lowercase but looked up in uppercase below, so findBeacon has to
        // match it without regard to case.
        row.name = "b9407f30-f5f8-466e-aff9-25556b57fe6d";
        row.rowCount = 7;
        row.columnCount = 42;
        row.address = "Entrance";
        row.latitude = 35.681236;
        row.longitude = 139.767125;
        row.phone = "{}";
        ShopItem tag = new ShopItem();
        // The tag points to its beacon by the joined id, here the lowercase UUID followed by
        // _7_42.
        tag.itemName = row.name + "_7_42";
        tag.itemCode = "t-1";
        tag.itemPrice = "coffee";
        tag.itemImageUrl = "i";
        row.items = new ArrayList<>(Collections.singletonList(tag));
        // replaceAll returns true once the rows are written, and its name suggests it first drops
        // any rows already stored.
        assertTrue(BeaconRepository.replaceAll(context, Collections.singletonList(row)));

        // Major and minor are passed as decimal strings, matching the 7 and 42 stored in rowCount
        // and columnCount.
        PPiBeacon beacon = BeaconRepository.findBeacon(context, "B9407F30-F5F8-466E-AFF9-25556B57FE6D", "7", "42");

        assertEquals("Entrance", beacon.getName());
        assertEquals("t-1", beacon.getTags().get(0).getTagId());
        assertEquals("coffee", beacon.getTags().get(0).getTagName());
        // With one stored row, index 0 of findAllBeaconData is this beacon, and its latitude must
        // come back within 1e-9.
        assertEquals(35.681236, BeaconRepository.findAllBeaconData(context).get(0).latitude, 1e-9);
        BeaconDatabase.factory.open(context).close();
    }
}
