/*
 * Robolectric test that the purchase accessors and the plain boolean accessors of AdPreferences
 * share one stored flag for the same name.
 */
package app.prefs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdPreferencesTest {
    @Test
    public void removeAdsPurchaseIsOneFlagWhateverNameWritesIt() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(AdPreferences.isPurchased(context, "remove_ads"));
        AdPreferences.setPurchased(context, "remove_ads", true);
        // Written through setPurchased, read through getBoolean.
        assertTrue(AdPreferences.getBoolean(context, "remove_ads"));
        // Cleared through setBoolean and read back through isPurchased, so both directions are
        // checked.
        AdPreferences.setBoolean(context, "remove_ads", false);
        assertFalse(AdPreferences.isPurchased(context, "remove_ads"));
    }
}
