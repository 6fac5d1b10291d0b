/*
 * Forwards a license dialog button press to the owning fragment's callback. Mode 0 sends
 * onTosAgreed(TRUE) and any other mode sends FALSE. The callback must be a non-null
 * CallbackDispatcher, or the cast or the call fails.
 */
package app.ui;

import android.content.DialogInterface;

import app.callbacks.CallbackDispatcher;

public final class LicenseDialogListener implements DialogInterface.OnClickListener {
	public final LicenseDialogFragment owner;
	public final int mode;

	public LicenseDialogListener(LicenseDialogFragment owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		switch (mode) {
			case 0: {
				((CallbackDispatcher) ((LicenseDialogFragment) owner).callback).onTosAgreed(Boolean.TRUE);
				return;
			}
			default: {
				((CallbackDispatcher) ((LicenseDialogFragment) owner).callback).onTosAgreed(Boolean.FALSE);
				return;
			}
		}
	}
}
