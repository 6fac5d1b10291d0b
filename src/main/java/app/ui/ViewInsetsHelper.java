/*
 * Registers an insets listener on one view and asks for a fresh insets pass; a null view is
 * ignored.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/** Keeps a screen's content clear of the system bars: their insets become the view's padding. */
public final class ViewInsetsHelper {
    private ViewInsetsHelper() {
    }

    public static void apply(Activity activity, View view) {
        if (view == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // This padding replaces any padding set in the layout. Returning the insets unconsumed
            // lets child views see them too.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }
}
