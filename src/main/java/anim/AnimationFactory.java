/*
 * Static builders for the fade and rotation animations of the camera controls. Each sets its
 * duration and fill-after and then returns, so the caller starts it on a view.
 */
package anim;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

/** Animations of the camera controls; each keeps its end state (fill after). */
public final class AnimationFactory {
    private AnimationFactory() {
    }

    /** Fades from one alpha to another over the duration in ms. */
    public static Animation alpha(long durationMillis, float fromAlpha, float toAlpha) {
        Animation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(durationMillis);
        animation.setFillAfter(true);
        return animation;
    }

    /** Rotates between two angles in degrees about the pivot (px, relative to the view) over the duration in ms. */
    public static Animation rotate(long durationMillis, int fromDegrees, int toDegrees, int pivotX, int pivotY) {
        // The int angles and pivots widen to float. This constructor takes the pivot in absolute
        // pixels from the view's left and top, so (width/2, height/2) turns the view about its
        // centre.
        Animation animation = new RotateAnimation(fromDegrees, toDegrees, pivotX, pivotY);
        animation.setDuration(durationMillis);
        animation.setFillAfter(true);
        return animation;
    }
}
