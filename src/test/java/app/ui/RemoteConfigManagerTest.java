/*
 * Robolectric test that RemoteConfigManager's shared instance reads its values from the in-app
 * defaults resource, with no fetch.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {
    @Test
    public void valuesComeFromTheDefaultsResource() {
        // Firebase needs a default app before Remote Config can be obtained, so this runs before
        // the holder's instance is first touched.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        assertEquals(0L, RemoteConfigManager.Holder.INSTANCE.remoteConfig.getLong("force_update_version"));
        assertEquals("", RemoteConfigManager.Holder.INSTANCE.remoteConfig.getString("message"));
    }
}
