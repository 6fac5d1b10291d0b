/*
 * Shows a ProgressDialog configured from the fragment's arguments: title, message, cancelable and
 * max_progress. The dialog lives in a static field, so all instances share one dialog.
 * onCreateDialog reuses it while it exists, and onDestroy clears it so the next creation builds a
 * fresh one.
 */
package app.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
  public static final String TAG = ProgressDialogFragment.class.getSimpleName();
  public static ProgressDialog progressDialog = null;

  public Dialog getDialog() {
    return progressDialog;
  }

  public void onCancel(DialogInterface dialog) {
    boolean cancelable = getArguments().getBoolean("cancelable", false);
  }

  public Dialog onCreateDialog(Bundle savedInstanceState) {
    super.onCreateDialog(savedInstanceState);
    if (progressDialog != null) {
      return progressDialog;
    }
    String title = getArguments().getString("title");
    String msg = getArguments().getString("message");
    boolean cancelable = getArguments().getBoolean("cancelable", false);
    int max_progress = getArguments().getInt("max_progress", -1);
    progressDialog = new ProgressDialog(getActivity());
    progressDialog.setTitle(title);
    progressDialog.setMessage(msg);
    // A missing max_progress or -1 selects style 0, the spinner. Any other value selects style 1,
    // a horizontal bar; for example, 100 gives a bar from 0 to 100.
    if (max_progress == -1) {
      progressDialog.setProgressStyle(0);
    } else {
      progressDialog.setProgressStyle(1);
      progressDialog.setMax(max_progress);
    }
    setCancelable(cancelable);
    if (cancelable) {
      // Clicking an AlertDialog button dismisses the dialog, so this empty listener still closes
      // it. Because setCancelable(false) follows, back presses and outside taps still cannot close
      // it.
      progressDialog.setButton(-2, getString(17039360), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // No action on cancel.
        }
      });
      setCancelable(false);
    }
    return progressDialog;
  }

  public void onDestroy() {
    super.onDestroy();
    progressDialog = null;
  }
}
