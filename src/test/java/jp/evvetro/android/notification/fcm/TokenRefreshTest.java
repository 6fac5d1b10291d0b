/*
 * Starts the SDK against the test server, waits for the device's registration, then has FCM issue
 * a new token and checks that the server's device record follows it.
 */
package jp.evvetro.android.notification.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import com.dalvirio.surya.android.simplecamera.PushMessagingService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.SdkHost;

/** FCM rotates the token and hands the new one to the app's service: the device is registered again with it. */
@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {
    private SdkHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void newTokenReRegistersDevice() throws Exception {
        host = new SdkHost().startSdk();
        String uuid = PPSDKManager.getPPUUID(host.app);
        SdkHost.await(() -> host.server.device(uuid) != null);
        String before = host.server.device(uuid).optString("device_token");
        FirebaseMessaging messaging = PPFirebaseAppManager.Companion.getInstance().getOrInitApp(host.app).get(FirebaseMessaging.class);
        // Deleting the token makes FirebaseMessaging hand out a different one on the next
        // getToken.
        messaging.deleteToken();
        // The new token reaches the service as an ACTION_NEW_TOKEN intent; the checks below
        // compare with what getToken returns, not with this extra.
        Robolectric.buildService(PushMessagingService.class, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra("token", "rotated")).create().startCommand(0, 1);
        // Waits until the registered token equals the current FCM token, because the
        // re-registration completes after the service call returns.
        SdkHost.await(() -> messaging.getToken().getResult().equals(host.server.device(uuid).optString("device_token")));
        assertNotEquals(before, host.server.device(uuid).getString("device_token"));
        assertEquals(messaging.getToken().getResult(), host.server.device(uuid).getString("device_token"));
    }
}
