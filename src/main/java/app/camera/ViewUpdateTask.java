/*
 * Applies one change to a view: kind 0 enables it, and any other kind sets its alpha to 0, which
 * hides it while it keeps its place in the layout.
 */
package app.camera;

import android.view.View;

public final class ViewUpdateTask implements Runnable {

    final public int kind;
    final public View view;

    public ViewUpdateTask(final View v, final int k) {
        super();
        kind = k;
        view = v;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                view.setEnabled(true);
                return;
            default:
                view.setAlpha(0.0F);
        }
    }
}
