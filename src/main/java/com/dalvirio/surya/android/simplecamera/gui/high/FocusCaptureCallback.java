package com.dalvirio.surya.android.simplecamera.gui.high;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;


/**
 * After a focus capture completes, restores continuous focus, auto exposure and whole-sensor
 * metering, then resumes the preview.
 */
public class FocusCaptureCallback extends CameraCaptureSession.CaptureCallback{
    public final AutoFitTextureView textureView;

    public FocusCaptureCallback(AutoFitTextureView textureView){
        this.textureView = textureView;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session,
                                   CaptureRequest request,
                                   TotalCaptureResult result) {


        // Reset the auto-focus trigger
        textureView.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);

        //リセット
        textureView.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

        textureView.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

        Rect sensorArraySize =
                textureView.cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        // The whole active array at weight 1000, the maximum, replaces any earlier tap region for
        // both focus and exposure.
        MeteringRectangle[] rectangles = {new MeteringRectangle(sensorArraySize, 1000)};

        textureView.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectangles);
        textureView.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, rectangles);

        // After this, the camera will go back to the normal state of preview.
        textureView.state = 0;
        //前のフォーカスを削除
        textureView.startOneShotRequest();
        textureView.startRepeatingRequest(textureView.mCaptureCallback);

        // UI work is posted to the UI thread, since this callback may run on another thread.
        // With the picture taken, the focus marker is cleared.
        textureView.activity.runOnUiThread(((CameraFragment.TextureStateCallback) textureView.callback).fragment.hideFocusRunnable);
    }
}
