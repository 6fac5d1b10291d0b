/*
 * Builds the camera screen on the Robolectric host and lets a test drive it the way the hardware
 * would. The constructor registers two cameras, grants permissions, starts ActivityCamera2 and
 * hands the preview a surface, so every rig starts with the camera open and its session running.
 * After that a test feeds AE/AF results with result, delivers a still with deliverJpeg and reads
 * the captured request with still. Each driver ends with idle, which pumps the fragment's
 * background looper and the main looper in turn. The nested shadows act only when registered in
 * the test configuration: still() relies on RecordingSession, and deliverJpeg yields a JPEG only
 * with JpegImageReader.
 */
package com.dalvirio.surya.android.simplecamera.gui.high;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The host's part for the camera screen tests: a back and a front camera (as AppStart supplies them), the preview
 * surface a TextureView gets from the display, capture results and the JPEG the camera delivers to the reader.
 */
public final class CameraRig {
    /**
     * Format code under which the stream map lists the two still sizes, set apart from the three
     * sizes added without a format.
     */
    static final int BLOB = 0x21;

    /**
     * Controller of the started activity; the fragment below is taken from it once, so both refer
     * to the same screen for the rig's lifetime.
     */
    final ActivityController<ActivityCamera2> controller;
    /**
     * The camera fragment whose textureView, imageReader, captureSession and backgroundHandler the
     * rig reads and drives directly.
     */
    final CameraFragment fragment;

    /** The host's cameras: a back and a front one (also supplied by the app's start, AppStart). */
    public static void supplyCameras(Application app) {
        // Index 0 becomes camera "0", facing back and the only one with a flash; index 1 becomes
        // camera "1", facing front; all other characteristics are the same for both.
        CameraManager cameras = app.getSystemService(CameraManager.class);
        int[] facings = {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT};
        for (int id = 0; id < facings.length; id++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = shadowOf(characteristics);
            shadow.set(CameraCharacteristics.LENS_FACING, facings[id]);
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, id == 0);
            shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
            shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
            shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
            shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 1, 4});
            shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(BLOB, new Size(4000, 3000))
                    .addOutputSize(BLOB, new Size(1920, 1080))
                    .addOutputSize(new Size(1920, 1080))
                    .addOutputSize(new Size(1440, 1080))
                    .addOutputSize(new Size(640, 480))
                    .build());
            shadowOf(cameras).addCamera(String.valueOf(id), characteristics);
        }
    }

    /**
     * Cameras and permissions are in place before the activity is built, so the screen finds both
     * cameras and already-granted permissions when it starts rather than having to ask.
     */
    CameraRig() {
        Application app = RuntimeEnvironment.getApplication();
        supplyCameras(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(ActivityCamera2.class).setup();
        // Looked up by CameraFragment.TAG after setup; the cast fails if a different fragment
        // holds that tag.
        fragment = (CameraFragment) controller.get().getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG);
        showPreview();
    }

    /** The display hands the current preview view its surface; the camera opens and the session starts. */
    void showPreview() {
        AutoFitTextureView view = fragment.textureView;
        // A fresh texture on every call, so calling showPreview again hands the view a new surface
        // and starts the camera over.
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        // Calling the listener by hand with a 1080x1440 texture is what makes the fragment open
        // the camera; idle then runs the open and session callbacks it posts.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1440);
        idle();
    }

    /** Runs the main and the camera's background loopers until both are quiet. */
    void idle() {
        // Each round drains the background looper, then the main one; five rounds let work that
        // one looper posts to the other, such as open then session configured, run through.
        for (int i = 0; i < 5; i++) {
            // The handler is null until the fragment starts its background thread, and then only
            // the main looper is pumped.
            if (fragment.backgroundHandler != null) {
                shadowOf(fragment.backgroundHandler.getLooper()).idle();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The camera reports a result with the given AE and AF states to the repeating callback. */
    void result(int aeState, int afState) {
        CaptureResult result = ShadowCaptureResult.newCaptureResult();
        shadowOf(result).set(CaptureResult.CONTROL_AE_STATE, aeState);
        shadowOf(result).set(CaptureResult.CONTROL_AF_STATE, afState);
        // The result goes straight into the fragment's callback as a partial result with no
        // request attached; idle then runs whatever the callback posts, such as the next request
        // or the still capture.
        fragment.textureView.mCaptureCallback.onCaptureProgressed(fragment.textureView.captureSession, null, result);
        idle();
    }

    /** The camera delivers the still to the reader's surface, as a JPEG of the reader's size. */
    void deliverJpeg() {
        Surface surface = fragment.textureView.imageReader.getSurface();
        // Locking and posting an empty canvas is what makes a frame reach the reader's surface;
        // the image the app then acquires is built by JpegImageReader, not drawn from this canvas.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        idle();
    }

    /** The still request the camera was last given (with the RecordingSession shadow). */
    CaptureRequest still() {
        // Shadow.extract returns the session's shadow; the cast succeeds only when
        // RecordingSession is the configured shadow, and the result is null until a single capture
        // has been issued.
        return ((RecordingSession) Shadow.extract(fragment.textureView.captureSession)).still;
    }

    /** Requests built from a template carry the template's trigger values (IDLE), as a camera's templates do. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class TemplateCameraDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected CaptureRequest.Builder createCaptureRequest(int template) {
            // The parent builder comes back without the AF and precapture triggers; setting both
            // to IDLE on every template means a request the app builds without touching them still
            // carries them.
            CaptureRequest.Builder builder = super.createCaptureRequest(template);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            return builder;
        }
    }

    /** A capture session that keeps the last single request it was given (the still). */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class RecordingSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Overwritten by every capture call, so it holds only the latest still; repeating requests
         * go through other methods and never touch it.
         */
        CaptureRequest still;

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Neither the callback nor the parent is called, so no capture completion is ever
            // reported; 0 is returned as the sequence id.
            still = request;
            return 0;
        }
    }

    /**
     * For every test (robolectric.properties): the host holds no native reader to free, and closing one natively, as
     * its finalizer does later in another test, crashes the JVM.
     */
    @Implements(ImageReader.class)
    public static class ClosingImageReader extends ShadowImageReader {
        /**
         * Empty on purpose, so nothing native is released on close or later by the finalizer.
         */
        @Implementation
        protected void close() {
        }
    }

    /** ImageReader images as the camera fills them for a JPEG stream: one plane holding the encoded picture. */
    @Implements(ImageReader.class)
    public static class JpegImageReader extends ClosingImageReader {
        /**
         * The shadowed ImageReader, injected by Robolectric, read for the width and height the app
         * created the reader with.
         */
        @org.robolectric.annotation.RealObject
        private ImageReader reader;

        @Implementation
        protected Image acquireNextImage() {
            // A blank bitmap of the reader's size, compressed at quality 90, gives a valid JPEG
            // with those dimensions; every call builds a new one, so acquiring never returns null.
            Bitmap bitmap = Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // One buffer shared by every getPlanes call, so once the app reads it to the end its
            // position stays at the limit for later reads of this image.
            final ByteBuffer bytes = ByteBuffer.wrap(out.toByteArray());
            final int width = reader.getWidth(), height = reader.getHeight();
            return new Image() {
                @Override public int getFormat() { return 0x100; }
                @Override public int getWidth() { return width; }
                @Override public int getHeight() { return height; }
                @Override public long getTimestamp() { return 0; }
                @Override public int getTransform() { return 0; }
                @Override public int getScalingMode() { return 0; }
                @Override public Plane[] getPlanes() {
                    return new Plane[]{new Plane() {
                        // Strides are 0: the plane carries the whole encoded picture in its buffer
                        // and is not read row by row.
                        @Override public int getRowStride() { return 0; }
                        @Override public int getPixelStride() { return 0; }
                        @Override public ByteBuffer getBuffer() { return bytes; }
                    }};
                }
                // Does nothing, so closing the image frees nothing and the buffer stays readable.
                @Override public void close() { }
            };
        }
    }
}
