/*
 * Feeds ServerSettings a hand-made response map and checks both the parsed fields and the per-key
 * ValueState map, covering present, textual null, real null, malformed and missing values.
 */
package jp.evvetro.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.evvetro.android.config.ServerSettings.ValueState;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {

    /**
     * Parsed fields fall back to 0 or false whenever a value is not taken.
     */
    @Test
    public void missingNullAndMalformedKeysKeepDefaults() {
        HashMap<String, String> response = new HashMap<>();
        response.put("status_code", "2000");
        response.put("beacon_stop", "true");
        response.put("beacon_detect_limit", "12");
        response.put("geoarea_stop", "null");           // null as text
        response.put("polygon_enable", null);           // null value
        response.put("geoarea_detect_limit", "3.5");    // malformed int
        response.put("wifi_stop", "TRUE");              // malformed boolean
        response.put("ppsdk1-24_appenddata_no_send_flag", "false");
        // "s3_list_update_interval" is missing

        ServerSettings settings = new ServerSettings(response);

        assertEquals(2000, settings.statusCode);
        assertTrue(settings.beaconStop);
        assertEquals(12, settings.beaconDetectLimit);
        assertFalse(settings.geoareaStop);
        assertFalse(settings.polygonEnable);
        assertEquals(0, settings.geoareaDetectLimit);
        assertFalse(settings.wifiStop);
        assertEquals(0, settings.s3ListUpdateInterval);
        // The flag is read from the key ppsdk1-24_appenddata_no_send_flag.
        assertFalse(settings.appendDataNoSendFlag);

        assertEquals(ValueState.SET_VALUE, settings.getResponseStateMap().get("beacon_stop"));
        // The text null and a real null both end as NULL_VALUE, so a consumer of the map cannot
        // tell them apart.
        assertEquals(ValueState.NULL_VALUE, settings.getResponseStateMap().get("geoarea_stop"));
        assertEquals(ValueState.NULL_VALUE, settings.getResponseStateMap().get("polygon_enable"));
        // A value that fails to parse is recorded as NO_KEY, the same as a key that is absent, so
        // it reads as if it was never sent.
        assertEquals(ValueState.NO_KEY, settings.getResponseStateMap().get("geoarea_detect_limit"));
        assertEquals(ValueState.NO_KEY, settings.getResponseStateMap().get("wifi_stop"));
        assertEquals(ValueState.NO_KEY, settings.getResponseStateMap().get("s3_list_update_interval"));
    }
}
