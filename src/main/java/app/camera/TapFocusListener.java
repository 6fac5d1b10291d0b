/*
 * Turns a single tap on the preview into a tap-to-focus request. The tap point is mapped into the
 * sensor's active array according to the sensor orientation. A 20 by 20 metering rectangle is set
 * as both the AF and the AE region, and autofocus is triggered by a one-shot request before the
 * repeating request resumes with the focus-lock callback. The focus indicator is then moved to the
 * tap on the UI thread, and the other gestures are left unconsumed.
 */
package app.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.logging.CallerPosition;
import app.logging.DebugLogger;

import com.dalvirio.surya.android.simplecamera.gui.high.AutoFitTextureView;
import com.dalvirio.surya.android.simplecamera.gui.high.CameraFragment;

import app.billing.DebugLog;

public class TapFocusListener implements GestureDetector.OnGestureListener {

    final public AutoFitTextureView textureView;

    public TapFocusListener(final AutoFitTextureView view, final Context context) {
        super();
        textureView = view;
    }

    @Override
    public boolean onDown(final MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(final MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent motionEvent) {
        textureView.getContext();
        AutoFitTextureView view = textureView;
        final float pointX = motionEvent.getX();
        final float pointY = motionEvent.getY();
        // Metering rectangles are given in the coordinates of this active array; debug builds also
        // log its bounds.
        final Rect rect = view.cameraCharacteristics.get(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE
        );
        {
            final StringBuilder builder = new StringBuilder();
            builder.append("active left:");
            builder.append(rect.left);
            builder.append(" top:");
            builder.append(rect.top);
            builder.append(" right:");
            builder.append(rect.right);
            builder.append(" bottom:");
            builder.append(rect.bottom);
            final String message = builder.toString();
            if (DebugLog.debug) {
                DebugLogger.log(CallerPosition.format(Thread.currentThread().getStackTrace()[3], new StringBuilder(), ':', ':'), ' ',
                        message, DebugLog.tag);
            }
        }
        // Map the tap point into sensor coordinates according to the sensor orientation
        float pointXRotated = 0.5f, pointYRotated = 0.5f;
        // Both values are fractions of the view. For 90 degrees, a 1080 by 1920 view and a tap at
        // (540, 480), pointXRotated is 480/1920 = 0.25 and pointYRotated is 1 - 540/1080 = 0.5.
        // Any orientation other than 90 or 270 leaves both at 0.5, the centre.
        switch (view.cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)) {
            case 90:
                pointXRotated = pointY / view.getHeight();
                pointYRotated = 1.0F - pointX / view.getWidth();
                break;
            case 270:
                pointXRotated = 1.0F - pointY / view.getHeight();
                pointYRotated = pointX / view.getWidth();
                break;
        }
        // Scales the fractions to the active array and backs off 10 pixels so the 20-pixel square
        // surrounds the point. With a 4000 by 3000 array, the example gives 1000 and 1500, so the
        // rectangle starts at (990, 1490). Near the top or left edge the start is clamped to 0,
        // and 1000 is the maximum metering weight.
        float xLeft = pointXRotated * rect.width();
        float xTop = pointYRotated * rect.height();
        final int x0 = Math.max((int) xLeft - 10, 0);
        int y0 = Math.max((int) xTop - 10, 0);
        final MeteringRectangle rectangle = new MeteringRectangle(x0, y0, 20, 20, 1000);
        final MeteringRectangle weightRect[] = {rectangle};
        view.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, weightRect);
        view.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, weightRect);
        // State 5 and a zeroed errorCount are set before the requests go out, so the focus-lock
        // callback starts from them.
        view.state = 5;
        view.errorCount = 0;
        // AUTO mode with a START trigger goes out as a single request. The trigger is reset to
        // IDLE before the repeating request, because a repeating START would restart the focus
        // scan on every frame.
        view.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        view.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
        view.startOneShotRequest();
        view.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        view.startRepeatingRequest(view.mFocusLockCallback);
        {
            final AutoFitTextureView.PreviewCallback callback = view.callback;
            if (callback != null) {
                final int xx = (int) pointX;
                final int yy = (int) pointY;
                final CameraFragment.TextureStateCallback c;
                c = (CameraFragment.TextureStateCallback) callback;
                // A pending hide of the focus indicator is cancelled before the indicator is shown
                // at the new point.
                c.fragment.mainHandler.removeCallbacks(c.fragment.hideFocusRunnable);
                c.fragment.requireActivity().runOnUiThread(
                        new FocusIndicatorTask(c, xx, yy)
                );
            }
        }
        // Returning true marks the tap as consumed.
        return true;
    }

    @Override
    public boolean onScroll(final MotionEvent motionEvent, final MotionEvent motionEvent1, final float v, final float v1) {
        return false;
    }

    @Override
    public void onLongPress(final MotionEvent motionEvent) {
    }

    @Override
    public boolean onFling(final MotionEvent motionEvent, final MotionEvent motionEvent1, final float v, final float v1) {
        return false;
    }
}
