/*
 * Refreshes the camera screen's controls for the current lens. It shows the flash button only when
 * the matching camera reports a flash unit, and shows the zoom bar in portrait when asked to,
 * hiding it otherwise. It also reapplies the current zoom and resets the exposure-compensation bar
 * to the middle of its range. Everything is reached through the session callback's texture view
 * and its TextureStateCallback fragment, so nothing happens when that callback is null.
 */
package app.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.view.View;

import app.logging.CallerPosition;

import com.dalvirio.surya.android.simplecamera.gui.high.AutoFitTextureView;
import com.dalvirio.surya.android.simplecamera.gui.high.CameraFragment;
import com.dalvirio.surya.android.simplecamera.gui.high.CameraSessionStateCallback;

import app.billing.DebugLog;
import app.prefs.AdPreferences;
import app.ui.CameraUtils;
import app.logging.ErrorLogger;

public final class ControlsRefreshTask implements Runnable {

    final public CameraSessionStateCallback state;
    /**
     * When true, the zoom container is made visible in portrait orientation; in landscape it is
     * hidden either way.
     */
    final public boolean showControls;

    public ControlsRefreshTask(final CameraSessionStateCallback s, final boolean isInitialized, final boolean show) {
        super();
        state = s;
        showControls = show;
    }

    // Refresh controls
    @Override
    public final void run() {
        final CameraSessionStateCallback s = state;
        final boolean i = showControls;
        final AutoFitTextureView.PreviewCallback callback = s.textureView.callback;
        if (callback != null) {
            CameraFragment.TextureStateCallback c = (CameraFragment.TextureStateCallback) callback;
            // Cleanup previous refresh
            c.fragment.flashButton.clearAnimation();
            final Context context = c.fragment.requireActivity();
            final Integer lensFacing = CameraUtils.getLensFacing(c.fragment.getActivity());
            boolean flash = false;
            // Refresh Flash
            try {
                CameraManager mgr = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                CameraCharacteristics characteristics = null;
                // Walks the camera ids in order and stops at the first whose LENS_FACING equals
                // the current lens; if none matches, characteristics is left holding the last
                // camera listed.
                for (String id : mgr.getCameraIdList()) {
                    characteristics = mgr.getCameraCharacteristics(id);
                    // Get characteristics for the lens we want
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (facing != null && facing.intValue() == lensFacing.intValue()) {
                        break;
                    }
                }
                if (characteristics != null) {
                    // flash stays false when the camera list is empty or reading the
                    // characteristics throws.
                    flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                }
            } catch (final CameraAccessException e) {
                // An access error is only logged; the method carries on with flash false, so the
                // button ends up hidden.
                ErrorLogger.log(CallerPosition.format(Thread.currentThread().getStackTrace()[3], new StringBuilder(), ':', ':'), ' ',
                        e.getLocalizedMessage(), DebugLog.tag);
            }
            if (flash) {
                c.fragment.flashButton.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the button's space in the layout, unlike the GONE used for the
                // zoom container.
                c.fragment.flashButton.setVisibility(View.INVISIBLE);
            }
            // Refresh Zoom
            if (AdPreferences.getOrientation(c.fragment.getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
                c.fragment.zoomContainer.setVisibility(i ? View.VISIBLE: View.GONE);
            } else {
                c.fragment.zoomContainer.setVisibility(View.GONE);
            }
            // Applies the seek bar's current progress, so the preview zoom matches the bar after a
            // refresh.
            c.fragment.textureView.setZoom(c.fragment.zoomSeekBar.getProgress());
            // Refresh EV
            final Range<Integer> compensationRange = c.fragment.textureView.getExposureCompensationRange();
            // The bar's max is the width of the compensation range and its progress is half that
            // width. For -12..12 the max is 24 and the progress 12. For an odd width such as
            // -3..2, integer division gives max 5 and progress 2.
            c.fragment.evSeekBar.setMax(compensationRange.getUpper() - compensationRange.getLower());
            final int normal = (compensationRange.getUpper() - compensationRange.getLower()) / 2;
            c.fragment.evSeekBar.setProgress(normal);
        }
    }
}
