/*
 * Handles a button click in one of two ways, fixed by the constructor that built it. Built from an
 * ActivityCamera2, it opens the in-app billing screen. Built from a BaseActivity, it shows a
 * one-button offline alert. The target is stored as Object, and onClick casts it back according to
 * mode.
 */
package app.camera;

import android.content.Intent;
import android.view.View;

import com.dalvirio.surya.android.simplecamera.R;
import com.dalvirio.surya.android.simplecamera.gui.IABActivity;
import com.dalvirio.surya.android.simplecamera.gui.high.ActivityCamera2;

import app.base.BaseActivity;
import app.billing.AlertFragment;

public final class ButtonClickListener implements View.OnClickListener {

    /**
     * The activity given to the constructor; its type always matches mode, which keeps the casts
     * in onClick valid.
     */
    final public Object target;
    final public int mode;

    public ButtonClickListener(final ActivityCamera2 t) {
        super();
        mode = 0;
        target = t;
    }

    public ButtonClickListener(final BaseActivity t) {
        super();
        mode = 1;
        target = t;
    }

    @Override
    public final void onClick(final View v) {
        // Mode 0 starts IABActivity from the application context; any other mode shows the offline
        // alert.
        switch (mode) {
            case 0:
                final ActivityCamera2 a = (ActivityCamera2) target;
                a.startActivity(new Intent(a.getApplicationContext(), IABActivity.class));
                return;
            default:
                final BaseActivity b = (BaseActivity) target;
                AlertFragment.newInstance(
                        AlertFragment.ButtonType.OneButton,
                        b.getString(R.string.alert_offline_title),
                        b.getString(R.string.alert_offline_msg),
                        null,
                        null,
                        null,
                        false
                ).show(b.getSupportFragmentManager());
        }
    }
}
