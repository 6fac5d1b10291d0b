/*
 * Reacts to a finished still capture on the host fragment. It shows the captured message and
 * vibrates if the user allows it. It then puts the preview request back into continuous autofocus
 * with auto exposure and no metering regions, sends one request and restarts the repeating preview
 * with the pre-capture callback.
 */
package app.camera;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Vibrator;

import com.dalvirio.surya.android.simplecamera.R;

import app.prefs.AdPreferences;

public class CaptureCompletedCallback extends CameraCaptureSession.CaptureCallback {

    public final Camera2Fragment host;

    public CaptureCompletedCallback(final Camera2Fragment f) {
        super();
        host = f;
    }

    @Override
    public void onCaptureCompleted(final CameraCaptureSession session, final CaptureRequest request, final TotalCaptureResult result) {
        Camera2Fragment.updateWidgetText(
                host.getActivity(),
                R.string.msg_captured,
                false,
                host.mainHandler,
                host.hideWidgetRunnable
        );
        // Vibration is gated on the user's preference and lasts 40 ms.
        final Context context = host.getActivity().getApplicationContext();
        if (AdPreferences.isVibrationEnabled(context)) {
            final Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(40L);
        }
        // Cancelling the AF trigger releases any focus lock left from the capture sequence;
        // clearing both regions stops a tapped metering area from carrying over into the preview.
        host.previewRequestBuilder.set(
                CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        host.previewRequestBuilder.set(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        );
        host.previewRequestBuilder.set(
                CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_MODE_ON
        );
        host.previewRequestBuilder.set(
                CaptureRequest.CONTROL_AF_REGIONS,
                null
        );
        host.previewRequestBuilder.set(
                CaptureRequest.CONTROL_AE_REGIONS,
                null
        );
        // State 0 is written before captureOnce and repeatPreview, so the callbacks they drive
        // start from that state.
        host.state = 0;
        host.captureOnce();
        host.repeatPreview(host.preCaptureCallback);
    }
}
