/*
 * Dialog result handler that keeps the activity used to start the settings screen. Any result
 * other than Positive is ignored.
 */
package app.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.base.BaseActivity;
import app.billing.AlertFragment;

/** Answer to the permission-denied dialog: Positive opens this app's page in the system settings. */
public final class PermissionDialogListener implements AlertFragment.OnResultListener {
    public final BaseActivity activity;

    public PermissionDialogListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(AlertFragment.ButtonResult result) {
        if (result == AlertFragment.ButtonResult.Positive) {
            // The URI has scheme "package" and this app's package name, which makes the details
            // screen show this app.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        }
    }
}
