/*
 * Stores one Wi-Fi entry with one tag through WifiLocationRepository, then looks it up by a
 * scanned BSSID. Its fields are used as follows: code is the Wi-Fi id, description the BSSID,
 * title3 the SSID, and startDate the place name. endDate and terms hold the coordinates. Each
 * detail is a tag whose label is the Wi-Fi code. findByBssids returns a map keyed by Wi-Fi id, and
 * findTagName turns a tag id into its name. The singleton is reset first and closed at the end.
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
import java.util.HashMap;

import jp.evvetro.android.data.entity.Coupon;
import jp.evvetro.android.data.entity.CouponDetail;
import jp.evvetro.android.data.provider.WifiDatabase;

@RunWith(RobolectricTestRunner.class)
public class WifiLocationRepositoryTest {

    // A scanned BSSID resolves to the stored Wi-Fi with its SSID, name and tags.
    @Test
    public void scannedBssidFindsStoredWifiWithTags() {
        Context context = RuntimeEnvironment.getApplication();
        WifiDatabase.setInstance(null);
        Coupon wifi = new Coupon();
        wifi.setCode("w-1");
        wifi.setTitle3("shop-ssid");
        // The BSSID is stored in lowercase and searched for in uppercase below, so the lookup must
        // ignore case and still return the stored lowercase form.
        wifi.setDescription("aa:bb:cc:dd:ee:ff");
        wifi.setStartDate("Shop front");
        wifi.setEndDate("35.68");
        wifi.setTerms("139.76");
        wifi.imageUrl = "1";
        CouponDetail tag = new CouponDetail();
        tag.setLabel("w-1");
        tag.setValue("t-7");
        tag.setUnit("coffee");
        wifi.details = new ArrayList<>(Collections.singletonList(tag));
        // saveEntities returns true once the entry and its tag are written.
        assertTrue(WifiLocationRepository.saveEntities(context, Collections.singletonList(wifi)));

        HashMap<String, Coupon> found = WifiLocationRepository.findByBssids(context, Collections.singletonList("AA:BB:CC:DD:EE:FF"));

        // The result map is keyed by the Wi-Fi code, not by the BSSID that was searched for.
        Coupon back = found.get("w-1");
        assertEquals("aa:bb:cc:dd:ee:ff", back.description);
        // The SSID set with setTitle3 is read back from title4.
        assertEquals("shop-ssid", back.title4);
        assertEquals("Shop front", back.startDate);
        assertEquals("t-7", back.details.get(0).value);
        // findTagName looks up the name by the tag id held in value, and gets the name held in
        // unit.
        assertEquals("coffee", WifiLocationRepository.findTagName(context, "t-7"));
        WifiDatabase.factory.getOrCreate(context).close();
    }
}
