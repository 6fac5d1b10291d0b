/*
 * Handles clicks on ExitAdFragment's buttons and picks the action by mode. Mode 0 finishes the
 * hosting activity, and any other mode only dismisses the dialog fragment.
 */
package app.ui;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public final class FragmentClickListener implements View.OnClickListener {
	public final ExitAdFragment owner;
	public final int mode;

	public FragmentClickListener(ExitAdFragment owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void onClick(View view) {
		switch (mode) {
			case 0: {
				Fragment exitAdFragment = owner;
				exitAdFragment.requireActivity().finish();
				return;
			}
			default: {
				DialogFragment exitAdFragment = owner;
				exitAdFragment.dismiss();
				return;
			}
		}
	}
}
