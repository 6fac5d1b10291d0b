/*
 * Opens the camera once the preview TextureView's surface exists. When the surface becomes
 * available and the CAMERA permission is granted, it prepares the view's outputs and takes the
 * view's open/close semaphore. It then asks CameraManager to open the view's camera id, with
 * device callbacks going to view.stateCallback on the fragment's background handler. The other
 * surface events do nothing, except that destruction returns true.
 */
package app.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.util.Log;
import android.view.TextureView;

import app.logging.CallerPosition;

import com.dalvirio.surya.android.simplecamera.gui.high.AutoFitTextureView;
import com.dalvirio.surya.android.simplecamera.gui.high.CameraFragment;

import app.billing.DebugLog;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class CameraSurfaceListener implements TextureView.SurfaceTextureListener {

    final public AutoFitTextureView textureView;

    public CameraSurfaceListener(final AutoFitTextureView t) {
        super();
        textureView = t;
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        final AutoFitTextureView view = textureView;
        // Without the CAMERA permission the method returns and no camera is opened.
        if (
                view.activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        ) {
            view.setUpCameraOutputs();
            final CameraManager manager = (CameraManager) view.activity.getSystemService(
                    Context.CAMERA_SERVICE
            );
            try {
                // Waits at most 2.5 seconds for the open/close permit, so opening is serialized
                // with anything else that holds the same semaphore; failing to get it aborts with
                // a RuntimeException.
                if (!view.cameraOpenCloseLock.tryAcquire(
                        2500L,
                        TimeUnit.MILLISECONDS
                )) {
                    throw new RuntimeException("Time out waiting to lock camera opening.");
                }
                // The view's callback must be the fragment's TextureStateCallback or the cast
                // throws; its background handler is the thread that receives the device state
                // callbacks.
                manager.openCamera(
                        view.cameraId,
                        view.stateCallback,
                        ((CameraFragment.TextureStateCallback) view.callback).fragment.backgroundHandler
                );
            } catch (final CameraAccessException e) {
                // The access error is logged under the debug tag with the caller position, then
                // rethrown unchecked, so a failed open ends this callback with an exception.
                final String localizedMessage = e.getLocalizedMessage();
                final String location = CallerPosition.format(Thread.currentThread().getStackTrace()[3], new StringBuilder(), ':', ':');
                Log.e(DebugLog.tag, location + " " + localizedMessage);
                throw new RuntimeException(e.getLocalizedMessage(), e);
            } catch (final InterruptedException e) {
                // An interrupt during the wait for the permit is wrapped in a RuntimeException the
                // same way.
                throw new RuntimeException(
                        "Interrupted while trying to lock camera opening.",
                        e
                );
            }
            final AutoFitTextureView.PreviewCallback callback = view.callback;
            Objects.requireNonNull(callback);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true tells the TextureView it may release the SurfaceTexture; nothing else is
        // cleaned up here.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
