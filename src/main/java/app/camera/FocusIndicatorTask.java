/*
 * Moves the fragment's focus indicator to a tap point, given in texture-view pixels, and starts
 * its 400 ms focus animation.
 */
package app.camera;

import com.dalvirio.surya.android.simplecamera.gui.high.CameraFragment;

public final class FocusIndicatorTask implements Runnable {

    final public CameraFragment.TextureStateCallback owner;
    final public int x;
    final public int y;

    public FocusIndicatorTask(final CameraFragment.TextureStateCallback o, final int a, final int b) {
        super();
        owner = o;
        x = a;
        y = b;
    }

    @Override
    public final void run() {
        final CameraFragment.TextureStateCallback o = owner;
        final int a = x;
        final int b = y;
        // Offsets are measured from the centre of the texture view: with a width of 1080 and x of
        // 700, shiftX is 700 - 540 = 160.
        final float shiftX = a - o.fragment.textureView.getWidth() / 2.0F;
        final float shiftY = b - o.fragment.textureView.getHeight() / 2.0F;
        o.fragment.focusView.setTranslationX(shiftX);
        o.fragment.focusView.setTranslationY(shiftY);
        o.fragment.focusView.startFocusAnimation(400L, shiftX, shiftY);
    }
}
