/*
 * Runs a location permission request for either an activity or a fragment and reports the outcome
 * through PermissionCallback. requestLocationPermission either reports an existing grant at once
 * or asks the system. The host must forward its onRequestPermissionsResult here, where the result
 * is sorted into a grant or a denial. Grants are posted to a Handler so the callback runs after
 * the current call returns. showPermissionDeniedDialog shows a two-button alert whose clicks
 * PermissionDialogListener handles.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.billing.AlertFragment;
import app.dialogs.PermissionDialogListener;
import androidx.core.content.ContextCompat;

import com.dalvirio.surya.android.simplecamera.R;

/**
 * Requests fine location (with coarse, as Android 12 wants) for an activity or a fragment. The
 * tag and requestCode constructor arguments are not stored, and results are matched only against
 * PERMISSION_LOCATION.
 */
public class PermissionHelper2 {
  /**
   * The result handler ignores any request code other than this one.
   */
  private static final int PERMISSION_LOCATION = 8194;
  public final PermissionCallback callback;
  public final BaseActivity activity;
  /**
   * Set only by the fragment constructor. requestLocationPermission checks it to choose between
   * the fragment's and the activity's permission APIs.
   */
  public Fragment fragment = null;

  public PermissionHelper2(BaseActivity activity, String tag, int requestCode, PermissionCallback callback) {
    this.activity = activity;
    this.callback = callback;
  }

  public PermissionHelper2(Fragment fragment, String tag, int requestCode, PermissionCallback callback) {
    this.fragment = fragment;
    this.callback = callback;
    // The fragment should already be attached to a BaseActivity. If it is detached, activity is
    // null, and if the host is another activity type, the cast throws.
    this.activity = (BaseActivity) fragment.getActivity();
  }

  public static void showPermissionDeniedDialog(BaseActivity activity) {
    AlertFragment dialog = AlertFragment.create(
            AlertFragment.ButtonType.TwoButtons,
            activity.getString(R.string.permission_denied),
            activity.getString(R.string.permission_settings),
            null,
            null,
            null,
            true);
    dialog.listener = new PermissionDialogListener(activity);
    dialog.show(activity.getSupportFragmentManager());
  }

  public final void notifyPermissionGranted(String permission) {
    if (this.callback != null) {
      // new Handler() binds to the calling thread's Looper, so this must run on a thread that has
      // one, such as the main thread.
      new Handler().post(new Runnable() {
        public void run() {
          callback.onPermissionGranted(permission);
        }
      });
    }
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    // The system delivers an empty permissions array when a request is interrupted, and nothing is
    // reported then.
    if (permissions.length == 0) {
      return;
    }
    if (requestCode != PERMISSION_LOCATION) {
      return;
    }
    Boolean granted = true;
    for (int res : grantResults) {
      // -1 is PackageManager.PERMISSION_DENIED, and a single denial makes the whole request a
      // denial. For example, grantResults {0, -1} skips the grant path.
      if (res == -1) {
        granted = false;
          break;
      }
    }
    if (granted) {
      // On success only the first requested name, fine location, is reported.
      notifyPermissionGranted(permissions[0]);
      return;
    }
    Boolean flag = false;
    // flag becomes true if shouldShowRequestPermissionRationale returns false for any requested
    // permission, granted or not. The check always uses the stored activity, even when a fragment
    // made the request.
    for (int i = 0; i < grantResults.length; i++) {
      Activity companion = this.activity;
      String str2 = permissions[i];
      if (!companion.shouldShowRequestPermissionRationale(str2)) {
        flag = true;
      }
    }
    if (this.callback != null) {
      PermissionCallback permissionCallback = this.callback;
      permissionCallback.onPermissionResult(permissions[0], flag);
    }
  }

  public void requestLocationPermission() {
    if (this.fragment == null) {
      // 0 is PackageManager.PERMISSION_GRANTED.
      if (this.activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0) {
        notifyPermissionGranted("android.permission.ACCESS_FINE_LOCATION");
      } else if (this.activity.shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION")) {
        this.activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, PERMISSION_LOCATION);
      } else {
        this.activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, PERMISSION_LOCATION);
      }
    } else if (ContextCompat.checkSelfPermission(this.fragment.requireContext(), "android.permission.ACCESS_FINE_LOCATION") == 0) {
        notifyPermissionGranted("android.permission.ACCESS_FINE_LOCATION");
    } else {
      Activity access$300 = this.fragment.requireActivity();
      if (access$300.shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION")) {
        // Fragment.requestPermissions delivers its result to the fragment's own
        // onRequestPermissionsResult, which must forward it here.
        this.fragment.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, PERMISSION_LOCATION);
      } else {
        this.fragment.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, PERMISSION_LOCATION);
      }
    }
  }

  public interface PermissionCallback {
    /**
     * str is the first requested permission, and z is the flag computed in
     * onRequestPermissionsResult.
     */
    void onPermissionResult(String str, boolean z);

    void onPermissionGranted(String str);
  }
}
