/*
 * Checks how AppConfigPrefs.applyIntConfig writes one parsed server setting into the pp_app_config
 * preferences, depending on the key's ValueState and a final flag.
 */
package jp.evvetro.android.notification.store;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.evvetro.android.config.ServerSettings;

@RunWith(RobolectricTestRunner.class)
public class AppConfigPrefsTest {

    /**
     * The map holds only this key, so every other setting is missing.
     */
    private static ServerSettings response(String limit) {
        HashMap<String, String> map = new HashMap<>();
        map.put("beacon_detect_limit", limit);
        return new ServerSettings(map);
    }

    private static int stored(Context ctx) {
        // -1 marks a key that is not stored.
        return PrefsHelper.getPrefIntOrDefault(ctx, "pp_app_config", "beacon_detect_limit", -1);
    }

    @Test
    public void setValueStoresAndNullValueRemoves() {
        Context ctx = RuntimeEnvironment.getApplication();
        ServerSettings set = response("5");
        // With the last argument false nothing is written, even for a set value.
        AppConfigPrefs.applyIntConfig(ctx, set.getResponseStateMap(), "beacon_detect_limit", set.beaconDetectLimit, false);
        assertEquals(-1, stored(ctx));
        AppConfigPrefs.applyIntConfig(ctx, set.getResponseStateMap(), "beacon_detect_limit", set.beaconDetectLimit, true);
        assertEquals(5, stored(ctx));
        // a malformed value leaves the stored one alone
        ServerSettings bad = response("five");
        AppConfigPrefs.applyIntConfig(ctx, bad.getResponseStateMap(), "beacon_detect_limit", bad.beaconDetectLimit, true);
        assertEquals(5, stored(ctx));
        // The text null gives NULL_VALUE, which removes the key so the read falls back to -1.
        ServerSettings cleared = response("null");
        AppConfigPrefs.applyIntConfig(ctx, cleared.getResponseStateMap(), "beacon_detect_limit", cleared.beaconDetectLimit, true);
        assertEquals(-1, stored(ctx));
    }
}
