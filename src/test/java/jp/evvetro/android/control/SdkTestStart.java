package jp.evvetro.android.control;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.util.concurrent.Callable;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.beacon.schedule.BeaconDetectAlarmManager;
import jp.evvetro.android.util.AppMeta;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import server.SdkServer;

/** Starts the SDK as an app does, against the stand-in server, for the detection tests. */
public final class SdkTestStart {
    private SdkTestStart() {
    }

    public static SdkServer start(Application app, String... permissions) throws Exception {
        // Each test is a new process: the alarm manager a singleton kept from an earlier test belongs to that one's app.
        ReflectionHelpers.setStaticField(BeaconDetectAlarmManager.class, "currentInstance", null);
        SdkServer server = SdkServer.start(0);
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("PP_SERVER_URL", server.url());
        AppMeta.metaCache = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app).grantPermissions(permissions);
        final boolean[] started = {false};
        PPSDKManager.serviceStartWithAppId(app, "YOUR_PPSDK_APP_ID", new PPSDKManagerListener() {
            @Override
            public void onSuccessServiceStart() {
                started[0] = true;
            }

            @Override
            public void onFailureServiceStart(int code) {
            }
        });
        await(() -> started[0]);
        return server;
    }

    /** Runs the main looper until the condition holds (the SDK's own threads run by themselves). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }
}
