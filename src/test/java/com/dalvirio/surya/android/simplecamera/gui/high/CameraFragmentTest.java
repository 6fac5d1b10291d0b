/*
 * Drives the camera fragment through CameraRig, whose shadows for the image reader, camera device
 * and recording session are installed by @Config, covering preview set-up, still capture and
 * saving, the gallery thumbnail, lens and aspect switching, flash, exposure, zoom, tap and
 * continuous focus, geotagging, rotation and the remove-ads button. A test builds a CameraRig,
 * which supplies the activity controller and the fragment, acts through the fragment's views or
 * listeners, then reads back the AutoFitTextureView's camera id, capture session, image reader and
 * preview request builder. Captures keep a fixed order: press the shutter, let capture feed the
 * results and the JPEG, then read the sent still request from rig.still().
 */
package com.dalvirio.surya.android.simplecamera.gui.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import app.prefs.AdPreferences;

import com.dalvirio.surya.android.simplecamera.gui.IABActivity;
import com.dalvirio.surya.android.simplecamera.gui.gallery.ActivityMyGallery;
import com.dalvirio.surya.android.simplecamera.gui.gallery.HostMediaStore;
import com.dalvirio.surya.android.simplecamera.gui.settings.SettingsActivity;
import com.dalvirio.surya.android.simplecamera.util.gui.SensorOrientationTracker;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraRig.JpegImageReader.class, CameraRig.TemplateCameraDevice.class, CameraRig.RecordingSession.class})
public class CameraFragmentTest {

    @Test
    public void previewOpensOnTheStoredLensAndAspect() {
        // The stored defaults open lens 0 with a 4000-wide picture size, continuous-picture
        // autofocus in the preview and a visible flash button.
        CameraRig rig = new CameraRig();
        AutoFitTextureView view = rig.fragment.textureView;
        assertNotNull(view.captureSession);
        assertEquals("0", view.cameraId);
        assertEquals(4000, view.imageReader.getWidth());
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) view.previewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(View.VISIBLE, rig.fragment.flashButton.getVisibility());
    }

    /** The camera converges AE, then delivers the still; returns the file written. */
    private static File capture(CameraRig rig) {
        // Two results with AE converged and AF focused are fed before the JPEG is delivered; every
        // caller has already started a capture with the shutter or a volume key, and the file read
        // back is the one the view named for that capture.
        rig.result(CaptureResult.CONTROL_AE_STATE_CONVERGED, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED);
        rig.result(CaptureResult.CONTROL_AE_STATE_CONVERGED, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED);
        rig.deliverJpeg();
        return rig.fragment.textureView.outputFile;
    }

    @Test
    public void shutterWritesAJpegOfThePictureSizeAndScansIt() throws Exception {
        CameraRig rig = new CameraRig();
        rig.fragment.takePictureButton.performClick();
        // The shutter disables itself while the capture runs, so a repeated press cannot start a
        // second one.
        assertFalse(rig.fragment.takePictureButton.isEnabled());
        File file = capture(rig);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read, giving the 4000 by 3000 size without decoding pixels.
        bounds.inJustDecodeBounds = true;
        byte[] jpeg = Files.readAllBytes(file.toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        assertEquals(4000, bounds.outWidth);
        assertEquals(3000, bounds.outHeight);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        // The shutter is enabled again only after up to 1000 ms of posted main-looper work has
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(rig.fragment.takePictureButton.isEnabled());
    }

    @Test
    public void aScannedSaveBecomesTheGalleryThumbnail() throws Exception {
        HostMediaStore.install();
        CameraRig rig = new CameraRig();
        // With the store empty at start-up, the gallery button stays gone until a photo exists.
        assertEquals(View.GONE, rig.fragment.galleryButton.getVisibility());
        rig.fragment.takePictureButton.performClick();
        File file = capture(rig);
        // The host's media scanner adds the saved file to the store and reports back on its own thread.
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("date_added", System.currentTimeMillis() / 1000);
        Uri uri = rig.controller.get().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The callback runs on its own thread; join waits for it, and rig.idle then runs what it
        // posted to the main thread, where the button is updated.
        Thread scanner = new Thread(() -> rig.fragment.textureView.scanListener.onScanCompleted(file.getPath(), uri));
        scanner.start();
        scanner.join();
        rig.idle();
        assertEquals(View.VISIBLE, rig.fragment.galleryButton.getVisibility());
        assertNotNull(((BitmapDrawable) rig.fragment.galleryButton.getDrawable()).getBitmap());
        // The row, now with the gallery and remove-ads buttons, shows every control whole on the screen.
        ViewGroup row = (ViewGroup) rig.fragment.buttonContainer;
        for (int i = 0; i < row.getChildCount(); i++) {
            assertEquals(View.VISIBLE, row.getChildAt(i).getVisibility());
            // Each child's screen rectangle must lie inside the decor view, so no control is cut
            // off once both extra buttons show.
            assertTrue(onScreen(row.getChildAt(i)).toShortString(), screen(rig).contains(onScreen(row.getChildAt(i))));
        }
    }

    /** Where the view stands on the screen. */
    private static Rect onScreen(View view) {
        // getLocationOnScreen fills at with the left and top in screen pixels; adding width and
        // height gives right and bottom.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private static Rect screen(CameraRig rig) {
        // The decor view spans the window, so its size at origin (0, 0) is the area every control
        // must fit in.
        View root = rig.controller.get().getWindow().getDecorView();
        return new Rect(0, 0, root.getWidth(), root.getHeight());
    }

    @Test
    public void volumeKeyTakesAPicture() {
        CameraRig rig = new CameraRig();
        // onKeyDown returns true, consuming the key, and the shutter is disabled just as a button
        // press would leave it.
        assertTrue(rig.controller.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(rig.fragment.takePictureButton.isEnabled());
        assertTrue(capture(rig).length() > 0);
    }

    @Test
    public void switchOpensTheOtherLens() {
        CameraRig rig = new CameraRig();
        assertEquals(View.VISIBLE, rig.fragment.switchCameraButton.getVisibility());
        // showPreview brings the switched lens up again, after which camera 1 has its own capture
        // session.
        rig.fragment.switchCameraButton.performClick();
        rig.showPreview();
        assertEquals("1", rig.fragment.textureView.cameraId);
        assertNotNull(rig.fragment.textureView.captureSession);
    }

    @Test
    public void flashCyclesAndThePreviewRequestFollows() {
        CameraRig rig = new CameraRig();
        rig.fragment.flashButton.performClick();
        // One press moves the flash mode from 0 to 1; two more reach torch, whose label is padded
        // with spaces, and a fourth returns the preview request to flash off.
        assertEquals(1, rig.fragment.textureView.flashMode);
        rig.fragment.flashButton.performClick();
        rig.fragment.flashButton.performClick();
        assertEquals(" TORCH ", rig.fragment.flashModeText.getText().toString());
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) rig.fragment.textureView.previewRequestBuilder.get(CaptureRequest.FLASH_MODE));
        rig.fragment.flashButton.performClick();
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) rig.fragment.textureView.previewRequestBuilder.get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void exposureBarShowsWholeADragSetsEachStepAndHidingRecentresIt() {
        CameraRig rig = new CameraRig();
        // Idling lets the bar lay out before its position is measured.
        rig.fragment.evButton.performClick();
        rig.idle();
        Rect bar = onScreen(rig.fragment.evSeekBar);
        assertTrue(bar.toShortString(), screen(rig).contains(bar));
        // A drag along the bar where it shows sets each compensation step, -6 to +6.
        View root = rig.controller.get().getWindow().getDecorView();
        Set<Integer> steps = new TreeSet<>();
        long now = SystemClock.uptimeMillis();
        // The drag crosses the bar one pixel at a time at its vertical centre, a down at the left
        // edge, moves between and an up at the last pixel; the compensation is collected after
        // every event, and the set must be exactly -6 to +6.
        for (int x = bar.left; x < bar.right; x++) {
            int action = x == bar.left ? MotionEvent.ACTION_DOWN : x == bar.right - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.centerY(), 0));
            steps.add(rig.fragment.textureView.previewRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        }
        assertEquals(IntStream.rangeClosed(-6, 6).boxed().collect(Collectors.toSet()), steps);
        // A second press hides the bar and sets compensation back to 0.
        rig.fragment.evButton.performClick();
        assertEquals(0, (int) rig.fragment.textureView.previewRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
    }

    @Test
    public void zoomBarCropsThePreview() {
        CameraRig rig = new CameraRig();
        rig.fragment.zoomSeekBar.setProgress(20);
        // Progress 20 gives a crop centred on (2000, 1500), since 600 + 3400 = 4000 and 440 + 2560
        // = 3000, a region 2800 by 2120.
        assertEquals(new Rect(600, 440, 3400, 2560), rig.fragment.textureView.previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void tapFocusesThereAndShowsTheRing() {
        CameraRig rig = new CameraRig();
        AutoFitTextureView view = rig.fragment.textureView;
        long now = SystemClock.uptimeMillis();
        // The events go straight to the view's gesture detector at (250, 150) in view coordinates,
        // bypassing hit testing.
        view.gestureDetector.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 150, 0));
        view.gestureDetector.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 250, 150, 0));
        rig.idle();
        // A tap switches autofocus to auto, leaves the view in state 5 and shows the focus ring.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) view.previewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(5, view.state);
        assertTrue(rig.fragment.focusView.showing);
        // The ring stands where the user tapped.
        Rect ring = onScreen(rig.fragment.focusView), tapped = onScreen(view);
        // The ring's centre must fall within one pixel of the view's screen origin plus the tap
        // offset.
        assertEquals(tapped.left + 250, ring.centerX(), 1);
        assertEquals(tapped.top + 150, ring.centerY(), 1);
        CaptureResult locked = ShadowCaptureResult.newCaptureResult();
        shadowOf(locked).set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED);
        // A not-focused-locked result fed to the focus-lock callback returns autofocus to
        // continuous picture, and the ring hides after 500 ms.
        view.mFocusLockCallback.onCaptureProgressed(view.captureSession, null, locked);
        rig.idle();
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) view.previewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(rig.fragment.focusView.showing);
    }

    @Test
    public void aspectSwitchReopensWithSixteenByNine() {
        CameraRig rig = new CameraRig();
        rig.fragment.aspectButton.performClick();
        // After the aspect press, 100 ms of idling and showPreview reopen the reader 1920 wide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        rig.showPreview();
        assertEquals(1920, rig.fragment.textureView.imageReader.getWidth());
    }

    @Test
    public void galleryAndSettingsButtonsOpenTheirScreens() {
        CameraRig rig = new CameraRig();
        ShadowActivity activity = shadowOf(rig.controller.get());
        rig.fragment.galleryButton.performClick();
        ShadowActivity.IntentForResult gallery = activity.getNextStartedActivityForResult();
        assertEquals(ActivityMyGallery.class.getName(), gallery.intent.getComponent().getClassName());
        // The gallery is started for a result with code 1001; the settings screen is started
        // plainly and the camera activity finishes.
        assertEquals(1001, gallery.requestCode);
        rig.fragment.settingsButton.performClick();
        Intent settings = activity.getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(rig.controller.get().isFinishing());
    }

    @Test
    public void continuousFocusShowsTheRingAtTheCentre() {
        CameraRig rig = new CameraRig();
        // A passive scan shows no ring; it appears only once passive focus is reported.
        rig.result(CaptureResult.CONTROL_AE_STATE_CONVERGED, CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN);
        assertFalse(rig.fragment.focusView.showing);
        rig.result(CaptureResult.CONTROL_AE_STATE_CONVERGED, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED);
        assertTrue(rig.fragment.focusView.showing);
    }

    @Test
    public void geotagAttachesTheLocationToTheCapture() {
        CameraRig rig = new CameraRig();
        // Geotagging is on and a GPS fix is simulated before the shutter, so the still request
        // carries that latitude.
        AdPreferences.setGeotagEnabled(rig.controller.get(), true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.68);
        here.setLongitude(139.76);
        here.setTime(System.currentTimeMillis());
        shadowOf(rig.controller.get().getSystemService(LocationManager.class)).simulateLocation(here);
        rig.fragment.takePictureButton.performClick();
        assertTrue(capture(rig).length() > 0);
        CaptureRequest still = rig.still();
        assertEquals(35.68, still.get(CaptureRequest.JPEG_GPS_LOCATION).getLatitude(), 1e-6);
        // With the device unrotated, the still's JPEG orientation is 90.
        assertEquals(90, (int) still.get(CaptureRequest.JPEG_ORIENTATION));
    }

    @Test
    public void withoutALocationFixTheShutterTakesThePictureUntagged() {
        CameraRig rig = new CameraRig();
        AdPreferences.setGeotagEnabled(rig.controller.get(), true);
        ShadowLocationManager location = shadowOf(rig.controller.get().getSystemService(LocationManager.class));
        // With both providers off there is no fix, yet the capture completes, is saved and
        // scanned, and the still request has no GPS location.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        rig.fragment.takePictureButton.performClick();
        File file = capture(rig);
        assertTrue(file.length() > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        CaptureRequest still = rig.still();
        assertNull(still.get(CaptureRequest.JPEG_GPS_LOCATION));
    }

    @Test
    public void pinchZoomsMovesTheBarAndHidesItLater() {
        CameraRig rig = new CameraRig();
        AutoFitTextureView view = rig.fragment.textureView;
        // A detector always reporting a scale factor of 2 is passed straight to onScale, so no
        // touch events are needed; it yields progress 20 and the same crop as setting the bar to
        // 20.
        ScaleGestureDetector pinch = new ScaleGestureDetector(view.getContext(), new ZoomScaleListener(view)) {
            @Override
            public float getScaleFactor() {
                return 2f;
            }
        };
        new ZoomScaleListener(view).onScale(pinch);
        assertEquals(20, rig.fragment.zoomSeekBar.getProgress());
        assertEquals(new Rect(600, 440, 3400, 2560), view.previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION));
        assertEquals(View.VISIBLE, rig.fragment.zoomContainer.getVisibility());
        // The zoom bar shows at once and is gone after 4000 ms of idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(View.GONE, rig.fragment.zoomContainer.getVisibility());
    }

    @Test
    public void zoomBarHidesFourSecondsAfterUseUnderAutoHide() {
        CameraRig rig = new CameraRig();
        rig.fragment.zoomContainer.setVisibility(View.VISIBLE);
        // Releasing the zoom bar starts the same 4000 ms hide as a pinch.
        rig.fragment.getZoomChangeListener().onStopTrackingTouch(rig.fragment.zoomSeekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(View.GONE, rig.fragment.zoomContainer.getVisibility());
    }

    @Test
    public void turningTheDeviceRotatesTheControlsAndThePicture() {
        CameraRig rig = new CameraRig();
        SensorOrientationTracker tracker = rig.fragment.orientationListener;
        // A magnetic reading is fed first, then an accelerometer reading of 9.81 along x only; the
        // tracker reports orientation 90 and the shutter gets a rotation animation.
        tracker.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[]{0f, 30f, -30f}).build());
        tracker.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{9.81f, 0f, 0f}).build());
        assertEquals(90, tracker.lastOrientation);
        assertNotNull(rig.fragment.takePictureButton.getAnimation());
        // The right edge up: the back lens (sensor 90) takes the picture upright, as the controls stand.
        rig.fragment.takePictureButton.performClick();
        assertTrue(capture(rig).length() > 0);
        CaptureRequest still = rig.still();
        // Turned this way the still's JPEG orientation is 0, against 90 for the unrotated device
        // in the geotag test.
        assertEquals(0, (int) still.get(CaptureRequest.JPEG_ORIENTATION));
    }

    @Test
    public void removeAdsButtonAppearsAfterACaptureAndOpensThePurchase() {
        CameraRig rig = new CameraRig();
        // The remove-ads button stays gone until the shutter is pressed, then shows and opens
        // IABActivity.
        assertEquals(View.GONE, rig.fragment.iabButton.getVisibility());
        rig.fragment.takePictureButton.performClick();
        assertEquals(View.VISIBLE, rig.fragment.iabButton.getVisibility());
        rig.fragment.iabButton.performClick();
        assertEquals(IABActivity.class.getName(), shadowOf(rig.controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
