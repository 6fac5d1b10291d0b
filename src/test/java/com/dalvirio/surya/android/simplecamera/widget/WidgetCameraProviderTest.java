/*
 * Robolectric tests that drive the widget camera end to end, with shadows playing the home screen,
 * the capture session, the camera device and the image reader's image. The home screen shadow
 * pushes each provider update to every widget and records the visible text in the static
 * widgetTexts list. The picture tests compare that list against the captured and saved messages.
 * The session shadow answers each capture, and each repeating frame, 30 ms later on a looper
 * handler, so nothing happens until a test advances the main looper; startTheWidgetCamera does
 * that in 50 ms steps until the activity finishes. The static scanFrames and widgetTexts outlive a
 * test, so the After method and the helper reset them.
 */
package com.dalvirio.surya.android.simplecamera.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.location.Location;
import android.location.LocationManager;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;
import android.graphics.SurfaceTexture;
import android.widget.ImageView;

import com.dalvirio.surya.android.simplecamera.R;
import com.dalvirio.surya.android.simplecamera.gui.high.CameraRig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.camera.Camera2Fragment;
import app.prefs.AdPreferences;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetCameraProviderTest.HomeScreen.class, WidgetCameraProviderTest.Camera.class, WidgetCameraProviderTest.JpegImage.class, WidgetCameraProviderTest.CameraDevice.class})
public class WidgetCameraProviderTest {
    /** The texts the widgets showed, in order. */
    static final List<String> widgetTexts = new ArrayList<>();
    // The bytes that every still frame yields through JpegImage; the picture tests compare the
    // saved file against this same array.
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    /** The home screen's part: an update for the provider reaches each of its widgets, as the widget service does. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Every widget id of the provider gets the same views; with no widget of this provider
            // the loop does nothing and no text is recorded.
            for (int id : getAppWidgetIds(provider)) {
                // The views are applied first, so getViewFor below reads the widget as this update
                // left it.
                updateAppWidget(id, views);
                TextView text = getViewFor(id).findViewById(R.id.text_view);
                // Only a shown, non-empty text counts, so an update that hides or clears the text
                // adds no entry; two widgets showing the same text would add it twice.
                if (text.getVisibility() == View.VISIBLE && text.getText().length() > 0) {
                    widgetTexts.add(text.getText().toString());
                }
            }
        }
    }

    /**
     * The camera's part: every request is answered a frame (30 ms) later with a result of focus locked and exposure
     * converged, a repeating one every frame; a still request (it carries a JPEG orientation) also puts a frame on the image reader.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Camera extends ShadowCameraCaptureSessionImpl {
        /** Results that report the lens still scanning after an auto-focus trigger, before it locks. */
        static int scanFrames;
        /**
         * The session this shadow sits on, handed back to the capture callbacks as their session
         * argument.
         */
        @RealObject
        CameraCaptureSession session;
        /**
         * The handler the current repeating frame was posted to, kept so stopRepeating removes the
         * runnable from that same queue.
         */
        Handler repeatingHandler;
        /**
         * The self-reposting runnable of the current repeating request, or null when nothing
         * repeats.
         */
        Runnable frame;
        /**
         * Results still to report ACTIVE_SCAN; it starts at 0, so before any trigger every result
         * reports FOCUSED_LOCKED.
         */
        int scanning;

        /**
         * A null handler becomes one on the calling thread's looper, so the caller's thread must
         * have a looper; in these tests that is the main looper, which the tests advance by hand.
         */
        private static Handler handler(Handler given) {
            return given != null ? given : new Handler(Looper.myLooper());
        }

        private void answer(CaptureRequest request, CameraCaptureSession.CaptureCallback callback) {
            // Only still requests set JPEG_ORIENTATION; locking and posting a canvas on each
            // target pushes one frame into that surface, and for the image reader that frame
            // becomes an image whose planes JpegImage supplies.
            if (request.get(CaptureRequest.JPEG_ORIENTATION) != null) {
                for (Surface target : request.getTargets()) {
                    target.unlockCanvasAndPost(target.lockCanvas(null));
                }
            }
            // An AF start trigger restarts the countdown: with scanFrames 2, scanning goes 2, 1, 0
            // and below, so the results read ACTIVE_SCAN, ACTIVE_SCAN, then FOCUSED_LOCKED from
            // the third on.
            if (Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_START).equals(request.get(CaptureRequest.CONTROL_AF_TRIGGER))) {
                scanning = scanFrames;
            }
            // The countdown only moves when a callback receives a result, so requests without a
            // callback use up no scan frames.
            if (callback != null) {
                callback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder()
                        .set(CaptureResult.CONTROL_AF_STATE, scanning-- > 0 ? CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN
                                : CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                        .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED).build());
            }
        }

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // The answer comes 30 ms of looper time later, never inline, so the caller's code
            // after capture runs before its callback does.
            handler(handler).postDelayed(() -> answer(request, callback), 30);
            return 1;
        }

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Replacing the repeating request cancels the old one first, so at most one frame
            // runnable is queued per session shadow.
            stopRepeating();
            repeatingHandler = handler(handler);
            frame = new Runnable() {
                @Override
                public void run() {
                    answer(request, callback);
                    // After answering, the runnable reposts itself, giving one result every 30 ms
                    // until stopRepeating removes it.
                    repeatingHandler.postDelayed(this, 30);
                }
            };
            repeatingHandler.postDelayed(frame, 30);
            return 1;
        }

        @Implementation
        protected void stopRepeating() {
            // With nothing repeating this does nothing; setRepeatingRequest relies on that for its
            // first call.
            if (frame != null) {
                repeatingHandler.removeCallbacks(frame);
                // Cleared so that a second stopRepeating leaves the old handler alone.
                frame = null;
            }
        }
    }

    /**
     * What Robolectric's camera device lacks: a null handler means the calling thread's looper, and (as in CameraRig)
     * a request template comes with the trigger keys idle, as a camera's templates have them.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class CameraDevice extends CameraRig.TemplateCameraDevice {
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            // Only the handler changes: a null one is swapped for a handler on the calling
            // thread's looper before the superclass builds the session.
            super.createCaptureSession(outputs, callback, Camera.handler(handler));
        }
    }

    /** The camera's JPEG, as the image reader hands it on. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class JpegImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            // A single plane whose buffer holds the whole JPEG; both strides are 0, as the bytes
            // form one compressed block, not rows of pixels.
            return new Image.Plane[]{new Image.Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    // Each call makes a fresh wrapper at position 0, so every reader sees all
                    // seven bytes; wrap shares the array rather than copying it.
                    return ByteBuffer.wrap(JPEG);
                }
            }};
        }
    }

    // Writes the icon choice with commit, which writes synchronously, so the provider reads the
    // new index on its very next update.
    private static void chooseIcon(Application app, int index) {
        app.getSharedPreferences("static_preference", 0).edit().putInt("widget_icon_index", index).commit();
    }

    @Test
    public void widgetShowsTheChosenIconAndItsTapOpensTheWidgetCamera() {
        Application app = RuntimeEnvironment.getApplication();
        // Index 2 is chosen before the widget exists, so the widget's first layout must already
        // show it; the assertion below expects widget_capture14.
        chooseIcon(app, 2);
        ShadowAppWidgetManager widgets = Shadow.extract(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetCameraProvider.class, R.layout.widgetlayout);
        ImageView icon = widgets.getViewFor(id).findViewById(R.id.image_view);
        assertEquals(R.drawable.widget_capture14, shadowOf(icon.getDrawable()).getCreatedFromResId());

        chooseIcon(app, 0);
        // Changing the preference alone does not redraw the widget; this explicit update is what
        // makes index 0 show widget_capture21.
        WidgetCameraProvider.updateWidget(app);
        // The icon is looked up again instead of reusing the reference taken before the update.
        icon = widgets.getViewFor(id).findViewById(R.id.image_view);
        assertEquals(R.drawable.widget_capture21, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Tapping the icon fires its click intent, which must start WidgetActivity.
        icon.performClick();
        assertEquals(WidgetActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutCameraPermissionTheWidgetCameraFinishesAtOnce() {
        // This test grants no permissions, so the camera permission check fails.
        WidgetActivity activity = Robolectric.buildActivity(WidgetActivity.class).setup().get();
        Camera2Fragment fragment = (Camera2Fragment) activity.getFragmentManager().findFragmentById(R.id.container);
        // The listener is called directly with a 10 x 1 size; without camera permission, the
        // fragment's response is to finish the activity.
        fragment.surfaceTextureListener.onSurfaceTextureAvailable(new SurfaceTexture(0), 10, 1);
        assertTrue(activity.isFinishing());
    }

    @After
    public void lensLocksAtOnce() {
        // scanFrames is static, so a test that raised it would otherwise slow the lens in every
        // later test.
        Camera.scanFrames = 0;
    }

    @Test
    public void aTapTakesOneGeotaggedPictureAndFinishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A GPS fix stamped with the current time, which the fragment should pick up and keep in
        // its location field.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.6812);
        here.setLongitude(139.7671);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        Camera2Fragment fragment = startTheWidgetCamera(app);
        assertEquals(here.getLatitude(), fragment.location.getLatitude(), 0);
        // The widget shows the captured message, then the saved one, and nothing else, because
        // widgetTexts was cleared right after the widget was created.
        assertEquals(List.of(app.getString(R.string.msg_captured), app.getString(R.string.msg_saved)), widgetTexts);
        // The last vibration lasted 40 ms.
        assertEquals(40L, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        assertArrayEquals(JPEG, Files.readAllBytes(fragment.file.toPath()));
        // The media scanner was given exactly the path of the saved file.
        assertEquals(Set.of(fragment.file.getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void withoutALocationFixATapShootsOnceTheLensLocks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));
        // With both providers off there is no location fix to take.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // After the trigger, two focus results report scanning, so the shot waits for the third
        // result, the locked one.
        Camera.scanFrames = 2;
        Camera2Fragment fragment = startTheWidgetCamera(app);
        // Without a fix the location stays null, yet the picture is still taken and saved.
        assertNull(fragment.location);
        assertArrayEquals(JPEG, Files.readAllBytes(fragment.file.toPath()));
        assertEquals(Set.of(fragment.file.getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());
    }

    /** The widget camera with geotagging on, a back camera and the permissions: runs until the activity finishes. */
    private static Camera2Fragment startTheWidgetCamera(Application app) throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = shadowOf(characteristics);
        camera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        camera.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 1, 4});
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(4000, 3000)).addOutputSize(0x21, new Size(1920, 1080))
                .addOutputSize(new Size(1440, 1080)).addOutputSize(new Size(640, 480)).build());
        // Camera "0" is the only camera, facing back.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
        // Camera and fine location are granted, so the fragment can open the camera and take a
        // fix.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        AdPreferences.setGeotagEnabled(app, true);
        ShadowAppWidgetManager widgets = Shadow.extract(AppWidgetManager.getInstance(app));
        // A widget must exist, or HomeScreen has no ids to update and records no texts.
        widgets.createWidget(WidgetCameraProvider.class, R.layout.widgetlayout);
        // Cleared after createWidget, so only texts shown during the capture are kept; being
        // static, the list would otherwise still hold earlier tests' entries.
        widgetTexts.clear();

        WidgetActivity activity = Robolectric.buildActivity(WidgetActivity.class).setup().get();
        Camera2Fragment fragment = (Camera2Fragment) activity.getFragmentManager().findFragmentById(R.id.container);
        SurfaceTexture texture = new SurfaceTexture(0);
        // The texture is set on the view before the listener call, so a fragment that reads the
        // view's texture finds this same one.
        fragment.textureView.setSurfaceTexture(texture);
        fragment.surfaceTextureListener.onSurfaceTextureAvailable(texture, 10, 1);
        // Each round advances the main looper 50 ms, one or two 30 ms frames, and sleeps 20 ms of
        // real time so work off the main thread can progress; after 100 rounds, 5 s of looper
        // time, the assertion below fails if the activity is still open.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        return fragment;
    }
}
