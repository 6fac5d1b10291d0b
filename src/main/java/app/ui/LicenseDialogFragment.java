/*
 * Builds the terms-of-service dialog: an inflated layout whose WebView shows a bundled HTML asset,
 * plus agree and disagree buttons. Both buttons use LicenseDialogListener, told apart by mode,
 * which reports the choice through callback. So callback must be set to a CallbackDispatcher
 * before either button is pressed.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalvirio.surya.android.simplecamera.R;

public class LicenseDialogFragment extends DialogFragment {
  public LicenseCallback callback = null;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View dialogLayout = View.inflate(getActivity(), R.layout.dialog_license, null);
    ((WebView) dialogLayout.findViewById(R.id.webView)).loadUrl("file:///android_asset/tos.html");
    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
    builder.setView(dialogLayout);
    // Mode 0 reports agreement (TRUE) and mode 1 reports refusal (FALSE).
    LicenseDialogListener licenseDialogListener = new LicenseDialogListener(this, 0);

    builder.setPositiveButton("同意する", licenseDialogListener);
    LicenseDialogListener licenseDialogListener2 = new LicenseDialogListener(this, 1);
    builder.setNegativeButton("同意しない", licenseDialogListener2);

    AlertDialog dialog = builder.create();
    return dialog;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  public interface LicenseCallback {
  }
}
