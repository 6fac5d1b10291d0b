/*
 * Finishes camera session setup. When the capture session is configured, it stores the session on
 * the AutoFitTextureView, picks the autofocus mode the current lens supports and turns auto
 * exposure on. It then starts the repeating preview request and refreshes the controls on the UI
 * thread with the flash and zoom support it found. A configuration failure is only logged.
 */
package com.dalvirio.surya.android.simplecamera.gui.high;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import app.logging.CallerPosition;

import app.camera.ControlsRefreshTask;

import app.ui.CameraUtils;

import app.billing.DebugLog;
import app.logging.ErrorLogger;

public class CameraSessionStateCallback extends CameraCaptureSession.StateCallback{

public final AutoFitTextureView textureView;

public CameraSessionStateCallback(AutoFitTextureView textureView){
        this.textureView = textureView;
        }




@Override
public void onConfigured(CameraCaptureSession cameraCaptureSession) {
        DebugLog.logDebug("onConfigured");
        // The camera is already closed
        if (textureView.cameraDevice == null) {
        return;
        }
        textureView.captureSession = cameraCaptureSession;
        // Continuous-picture autofocus is preferred over auto, and flashState records the choice
        // as 0, 1 or 2. When neither mode is supported, no AF mode is set on the builder.
        try {
        // Auto focus should be continuous for camera preview.
        if (CameraUtils.isAfModeSupported(textureView.activity, CameraUtils.getLensFacing(textureView.activity), CaptureRequest
        .CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
        DebugLog.logDebug("CONTROL_AF_MODE_CONTINUOUS_PICTURE");
        textureView.flashState = 0;
        textureView.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        } else if (CameraUtils.isAfModeSupported(textureView.activity, CameraUtils.getLensFacing
        (textureView.activity), CaptureRequest.CONTROL_AF_MODE_AUTO)) {
        DebugLog.logDebug("CONTROL_AF_MODE_AUTO");
        textureView.flashState = 1;
        textureView.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
        CaptureRequest.CONTROL_AF_MODE_AUTO);
        } else {
        DebugLog.logDebug("CONTROL_AF_MODE not supported");
        textureView.flashState = 2;
        }
        // Auto exposure is set on in every branch, including the one without autofocus support.
        textureView.previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest
        .CONTROL_AE_MODE_ON);

        final boolean hasZoom = CameraUtils.isZoomSupported(textureView.activity,
        CameraUtils.getLensFacing(textureView.activity));

        DebugLog.logDebug("hasZoom is " + hasZoom);

        // Finally, we start displaying the camera preview.
        textureView.startRepeatingRequest(textureView.mCaptureCallback);
        // Flash support is read after the preview has started, and both flags are handed to
        // ControlsRefreshTask together with this callback.
        final boolean hasFlash = CameraUtils.isFlashSupported(textureView.activity,
        CameraUtils.getLensFacing(textureView.activity));
        // Refresh UI on UI thread
        textureView.activity.runOnUiThread(new ControlsRefreshTask(CameraSessionStateCallback.this,
        hasFlash, hasZoom));
        } catch (CameraAccessException e) {
        // A CameraAccessException from any step is only logged: captureSession is already stored,
        // and the steps after the failing call are skipped.
        String localizedMessage = e.getLocalizedMessage();
        ErrorLogger.log(CallerPosition.format(Thread.currentThread().getStackTrace()[3], new StringBuilder(), ':', ':'), ' ',
        localizedMessage, DebugLog.tag);
        }
        }

@Override
public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
        ErrorLogger.log(CallerPosition.format(Thread.currentThread().getStackTrace()[3], new StringBuilder(), ':', ':'), ' ',
        "onConfigureFailed", DebugLog.tag);
        }

    }
