/*
 * Robolectric tests for PermissionHelper2: one feeds permission results straight into the helper
 * and records its callbacks in order; the other shows the denied dialog and checks that its
 * positive button opens this app's settings page.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import app.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelper2Test {
    public static class HostActivity extends BaseActivity {
    }

    private final List<String> events = new ArrayList<>();

    /**
     * Tag and the 0 argument are passed as is; every callback is turned into a string in events so
     * one list assertion covers both kind and order.
     */
    private PermissionHelper2 helper(BaseActivity activity) {
        return new PermissionHelper2(activity, "tag", 0, new PermissionHelper2.PermissionCallback() {
            @Override
            public void onPermissionResult(String permission, boolean neverAskAgain) {
                events.add("result " + permission + " " + neverAskAgain);
            }

            @Override
            public void onPermissionGranted(String permission) {
                events.add("granted " + permission);
            }
        });
    }

    @Test
    public void locationResultIsReportedOnlyForItsRequestCode() {
        BaseActivity activity = Robolectric.setupActivity(HostActivity.class);
        PermissionHelper2 helper = helper(activity);
        String fine = "android.permission.ACCESS_FINE_LOCATION";
        // Request code 4096 produces no event; the expected list below has entries only from 8194.
        helper.onRequestPermissionsResult(4096, new String[]{fine}, new int[]{0});
        // A grant code of 0 yields the granted event.
        helper.onRequestPermissionsResult(8194, new String[]{fine}, new int[]{0});
        // Runs any work the helper posted for the grant before the denial is fed in.
        shadowOf(Looper.getMainLooper()).idle();
        // A code of -1 yields the result event, reported here with neverAskAgain true.
        helper.onRequestPermissionsResult(8194, new String[]{fine}, new int[]{-1});
        assertEquals(List.of("granted " + fine, "result " + fine + " true"), events);
    }

    @Test
    public void deniedDialogPositiveOpensAppSettings() {
        BaseActivity activity = Robolectric.setupActivity(HostActivity.class);
        // Static call: it needs only the activity, not a helper instance.
        PermissionHelper2.showPermissionDeniedDialog(activity);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The settings intent targets this package through a package: URI.
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
    }
}
