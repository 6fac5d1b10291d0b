/*
 * Runs a camera2 capture that takes one JPEG behind a nearly hidden preview, reports the save on
 * the home-screen widget and then finishes its activity. On resume it starts a background handler
 * thread and, once the preview surface exists, opens the lens that CameraUtils.getLensFacing
 * reports; when geotagging is on, it first asks for a location. setUpCameraOutputs picks the
 * picture and preview sizes, and onOpened creates a session that feeds both the preview surface
 * and a JPEG ImageReader. A capture steps through the shared state field: lockFocus waits for
 * focus in focusCallback, runPrecaptureSequence waits for exposure in preCaptureCallback, and
 * captureStillPicture sends the still request. The ImageReader listener hands each image to
 * ImageSaver on the background thread, and onPause closes the session, device and reader under
 * cameraOpenCloseLock before it stops that thread.
 */
package app.camera;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import com.dalvirio.surya.android.simplecamera.R;
import com.dalvirio.surya.android.simplecamera.gui.high.AutoFitTextureView;
import com.dalvirio.surya.android.simplecamera.util.gui.SensorOrientationTracker;
import com.dalvirio.surya.android.simplecamera.widget.WidgetCameraProvider;

import app.billing.DebugLog;
import app.billing.ScreenSizeKt;
import app.prefs.AdPreferences;
import app.ui.CameraUtils;
import app.ui.MediaScanner;
import app.ui.PermissionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;


public class Camera2Fragment extends Fragment {

    /**
     * Capture-sequence values held in state. INITIAL_STATE has the same value as STATE_PREVIEW, 0,
     * so a new fragment starts in preview. The later values are entered in order: lockFocus sets
     * 1, runPrecaptureSequence sets 2, preCaptureCallback moves to 3, and then to 4 just before
     * the still capture is sent.
     */
    public static final int INITIAL_STATE = 0;
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;
    public final PermissionHelper permissionRequester = new PermissionHelper();
    /**
     * Main-looper handler. ImageSaver schedules hideWidgetRunnable here, so the widget clear and
     * the activity finish run on the UI thread even though the save runs on the background thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public AutoFitTextureView textureView;
    public CameraDevice cameraDevice;
    /**
     * One preview builder is reused for the preview, trigger and precapture requests. Trigger keys
     * set on it stay in every later build, so each START must be followed by an IDLE reset before
     * the builder goes back into a repeating request.
     */
    public CaptureRequest.Builder previewRequestBuilder;
    public CameraCaptureSession captureSession;
    public ImageReader imageReader;
    /**
     * One-permit lock taken in openCamera and released by cameraStateCallback when the open
     * succeeds, disconnects or fails, so onPause cannot close the device while an open is still
     * pending.
     */
    public final Semaphore cameraOpenCloseLock = new Semaphore(1);
    /**
     * Preview buffer size chosen in setUpCameraOutputs and applied to the SurfaceTexture in
     * createCameraPreviewSession; it must be set before the session is built.
     */
    public Size previewSize;
    /**
     * Installed by onResume only when the TextureView is not yet available; otherwise onResume
     * opens the camera directly.
     */
    @NonNull
    public final TextureView.SurfaceTextureListener surfaceTextureListener = new Owner();

    /** The preview surface's listener; LocationUpdateListener reaches the fragment through it. */
    public final class Owner implements TextureView.SurfaceTextureListener {
        public final Camera2Fragment fragment = Camera2Fragment.this;

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // With geotagging on, the camera is not opened here; the location request's listener
            // carries this Owner and the view size, and the camera opens later through
            // updateLocationInfo, so captureStillPicture can attach the fix.
            if (AdPreferences.isGeotagEnabled(getActivity().getApplicationContext())) {
                permissionRequester.requestLocation(getActivity().getApplicationContext(), new LocationUpdateListener(this, width, height));
            } else {
                openCamera();
            }
        }

        /**
         * Size changes are ignored; the preview size is computed once for each openCamera call in
         * setUpCameraOutputs.
         */
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself; the camera
            // device is closed separately in onPause.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }

    }
    /**
     * Id of the camera that is actually opened, set in setUpCameraOutputs from the stored lens
     * facing; captureStillPicture reads it again to look up the sensor orientation.
     */
    public String cameraId;
    /**
     * If the fragment is still attached, clears and hides the widget text, then finishes the
     * activity. It is posted 300 ms after a successful save.
     */
    public final Runnable hideWidgetRunnable = new Runnable() {
        @Override
        public void run() {

            // This runs on the main looper after a delay, and by then the fragment may have been
            // detached, so getActivity can return null.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity.getApplicationContext());
            ComponentName componentName = new ComponentName(activity.getApplicationContext(), WidgetCameraProvider.class);
            RemoteViews remoteViews = new RemoteViews(activity.getPackageName(), R.layout.widgetlayout);
            remoteViews.setTextViewText(R.id.text_view, "");
            remoteViews.setViewVisibility(R.id.text_view, View.INVISIBLE);
            appWidgetManager.updateAppWidget(componentName, remoteViews);
            activity.finish();
        }
    };
    /**
     * Thread that carries the camera state, session and ImageReader callbacks and runs each
     * ImageSaver. It is created on every onResume and discarded in onPause, so both fields are
     * null while the fragment is paused.
     */
    public HandlerThread backgroundThread;
    public Handler backgroundHandler;
    /**
     * Target file of the picture in progress. captureStillPicture assigns it before sending the
     * request, and the image listener reads it when the JPEG arrives, so each capture is paired
     * with its own file.
     */
    public File file;
    /**
     * Optional location fix; captureStillPicture writes it into the JPEG GPS tags only when it is
     * not null.
     */
    public Location location;
    public final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            // Runs on backgroundHandler, because the reader was given that handler, and queues the
            // save on the same thread. With maxImages set to 2, every acquired image has to be
            // closed, and ImageSaver does this in its finally block.
            backgroundHandler.post(new ImageSaver(getActivity(), reader.acquireNextImage(), file, mainHandler, hideWidgetRunnable));
        }

    };
    /**
     * Step of the capture sequence. The capture callbacks read it on the background thread, and
     * lockFocus, runPrecaptureSequence and preCaptureCallback write it.
     */
    public int state = INITIAL_STATE;
    /**
     * Counts results that carry no AF or AE state since the last reset. When it passes 20, that is
     * on the 21st such result, the waiting step stops waiting and moves on. lockFocus and
     * runPrecaptureSequence reset it to 0.
     */
    public int retryCount = 0;
    /**
     * Created in onActivityCreated; captureStillPicture reads its lastOrientation to rotate the
     * JPEG.
     */
    public SensorOrientationTracker orientationListener = null;
    /**
     * Receives the repeating preview's results after runPrecaptureSequence. It first waits for the
     * precapture to show an effect, then waits for exposure to settle, and only then takes the
     * picture.
     */
    public final CameraCaptureSession.CaptureCallback preCaptureCallback = new CameraCaptureSession.CaptureCallback() {

        // Called for every partial and total result. There is no case for STATE_WAITING_LOCK or
        // STATE_PICTURE_TAKEN, so results that arrive in those states are ignored here.
        private void process(@NonNull CaptureResult result) {
            switch (state) {
                // Second wait: a converged, flash-required or locked AE state means metering is
                // done. State is set to STATE_PICTURE_TAKEN before captureStillPicture so that
                // later results from the still-running repeating request do not start a second
                // capture. INACTIVE, SEARCHING and PRECAPTURE keep waiting.
                case STATE_WAITING_NON_PRECAPTURE: {
                    DebugLog.logDebug("STATE_WAITING_NON_PRECAPTURE");
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // For a device that never reports an AE state, the picture is taken anyway: on
                    // the result that raises retryCount from 20 to 21.
                    if (aeState == null) {
                        DebugLog.logDebug("AE state null");
                        retryCount++;
                        if (retryCount > 20) {
                            DebugLog.logAlways("AF_STATE null x 20times");
                            state = STATE_PICTURE_TAKEN;
                            captureStillPicture(Camera2Fragment.this);
                        }
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        DebugLog.logDebug("CONTROL_AE_STATE_CONVERGED");
                        state = STATE_PICTURE_TAKEN;
                        captureStillPicture(Camera2Fragment.this);
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        DebugLog.logDebug("CONTROL_AE_STATE_FLASH_REQUIRED");
                        state = STATE_PICTURE_TAKEN;
                        captureStillPicture(Camera2Fragment.this);
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_INACTIVE) {
                        DebugLog.logDebug("CONTROL_AE_STATE_INACTIVE");
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_LOCKED) {
                        DebugLog.logDebug("CONTROL_AE_STATE_LOCKED");
                        state = STATE_PICTURE_TAKEN;
                        captureStillPicture(Camera2Fragment.this);
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_SEARCHING) {
                        DebugLog.logDebug("CONTROL_AE_STATE_SEARCHING");
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        DebugLog.logDebug("CONTROL_AE_STATE_PRECAPTURE");
                    }
                    break;
                }
                // First wait: converged, flash required, locked or precapture shows that the
                // trigger sent by captureOnce has been seen, so the flow moves on to the second
                // wait. INACTIVE and SEARCHING keep waiting.
                case STATE_WAITING_PRECAPTURE: {
                    DebugLog.logDebug("STATE_WAITING_PRECAPTURE");
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null) {
                        DebugLog.logDebug("AE state null");
                        retryCount++;
                        if (retryCount > 20) {
                            DebugLog.logAlways("AF_STATE null x 20times");
                            // Reset so the second wait also gets its own 21 null results before it
                            // gives up; without it, the next null would capture at once.
                            retryCount = 0;
                            state = STATE_WAITING_NON_PRECAPTURE;
                        }
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        DebugLog.logDebug("CONTROL_AE_STATE_CONVERGED");
                        state = STATE_WAITING_NON_PRECAPTURE;
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        DebugLog.logDebug("CONTROL_AE_STATE_FLASH_REQUIRED");
                        state = STATE_WAITING_NON_PRECAPTURE;
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_INACTIVE) {
                        DebugLog.logDebug("CONTROL_AE_STATE_INACTIVE");
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_LOCKED) {
                        DebugLog.logDebug("CONTROL_AE_STATE_LOCKED");
                        state = STATE_WAITING_NON_PRECAPTURE;

                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_SEARCHING) {
                        DebugLog.logDebug("CONTROL_AE_STATE_SEARCHING");
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        DebugLog.logDebug("CONTROL_AE_STATE_PRECAPTURE");
                        state = STATE_WAITING_NON_PRECAPTURE;

                    }
                    break;
                }
                case STATE_PREVIEW: {
                    // We have nothing to do when the camera preview is working normally.
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (!(afState == null || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED ||
                            afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED ||
                            afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN ||
                            afState == CaptureResult.CONTROL_AF_STATE_INACTIVE)) {
                        afState.intValue();
                    }
                    break;
                }
            }
        }

        // Partial results are processed too, so a step can advance before the total result of that
        // frame arrives.
        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session,
                                        @NonNull CaptureRequest request,
                                        @NonNull CaptureResult partialResult) {
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            process(result);
        }
    };
    /**
     * Receives the results after lockFocus, from both the single trigger capture and the repeating
     * preview, until focus settles or the wait gives up.
     */
    public final CameraCaptureSession.CaptureCallback focusCallback = new CameraCaptureSession.CaptureCallback() {

        private void process(@NonNull CaptureResult result) {
            switch (state) {
                // A locked focus, sharp or not, or a passive focus state ends the wait;
                // ACTIVE_SCAN and other states keep waiting. runPrecaptureSequence changes state,
                // so results still queued for this callback then fall into the no-op cases below.
                case STATE_WAITING_LOCK: {
                    DebugLog.logDebug("STATE_WAITING_LOCK");
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    Integer trigger = result.get(CaptureResult.CONTROL_AF_TRIGGER);
                    DebugLog.logDebug("STATE_WAITING_LOCK afState " + afState + " trigger:" + trigger);

                    // When there is no AF state, the flow goes on without focus after 21 such
                    // results. retryCount is not reset here; runPrecaptureSequence resets it
                    // before the exposure wait.
                    if (afState == null) {
                        retryCount++;
                        if (retryCount > 20) {
                            DebugLog.logAlways("AF_STATE null x 20times");
                            runPrecaptureSequence();
                        }
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
                            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                        DebugLog.logDebug("Focusがロックされた(成功してロック or 失敗してロック)");
                        runPrecaptureSequence();
                    } else if (CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED == afState
                            || CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState) {
                        DebugLog.logDebug("Focusパッシブロック ");
                        runPrecaptureSequence();

                    }
                    break;
                }
                // Results that reach this callback after the flow has moved on are expected and
                // ignored; only a state value outside 0 to 4 throws.
                case STATE_PICTURE_TAKEN: {
                    break;
                }
                case STATE_WAITING_PRECAPTURE:
                case STATE_WAITING_NON_PRECAPTURE: {
                    break;
                }
                case STATE_PREVIEW: {
                    break;
                }
                default: {
                    throw new IllegalStateException("mState:" + state + " in mFocusCallback");
                }
            }
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session,
                                        @NonNull CaptureRequest request,
                                        @NonNull CaptureResult partialResult) {
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            process(result);
        }
    };
    public int lastAfState = 0;
    /**
     * Open callback, delivered on backgroundHandler. Each outcome releases the permit that
     * openCamera took, so a pending onPause can continue.
     */
    public final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            // This method is called when the camera is opened.  We start camera preview here.
            cameraOpenCloseLock.release();
            Camera2Fragment.this.cameraDevice = cameraDevice;
            // This runs on the background thread, so the session callbacks, which are registered
            // with a null handler, arrive on that looper as well.
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            cameraOpenCloseLock.release();
            cameraDevice.close();
            // Clearing the field lets a later updateLocationInfo call open the camera again.
            Camera2Fragment.this.cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            cameraOpenCloseLock.release();
            cameraDevice.close();
            Camera2Fragment.this.cameraDevice = null;
            // Unlike a disconnect, an error also ends the host activity when the fragment is still
            // attached.
            Activity activity = getActivity();
            if (activity != null) {
                getActivity().finish();
            }
        }

    };

    /**
     * Returns the count before the increment: with retryCount 3 it returns 3 and leaves 4.
     */
    public static int getAndIncrementRetryCount(Camera2Fragment fragment) {
        return fragment.retryCount++;
    }

    /**
     * Picks a preview size from choices that has the same aspect ratio as aspectRatio and fits
     * within maxWidth by maxHeight, preferring the smallest area that still covers width by
     * height. Example with aspect 4000×3000 and a 1280×720 target: 1440×1080 passes, because
     * 1440*3000/4000 = 1080, and is big enough; 1920×1080 fails, because it would need a height of
     * 1440. choices must not be empty, since its first entry is the fallback.
     */
    public static Size chooseOptimalSize(final Size[] choices,
                                         final int width,
                                         final int height,
                                         final int maxWidth,
                                         final int maxHeight,
                                         final Size aspectRatio)
    {
        // Collect the supported resolutions that are at least as big as the preview Surface
        final List<Size> bigEnough = new ArrayList<>();
        // Collect the supported resolutions that are smaller than the preview Surface
        final List<Size> notBigEnough = new ArrayList<>();
        final int w = aspectRatio.getWidth();
        final int h = aspectRatio.getHeight();

        for (final Size option : choices)
        {
            // The ratio check uses integer division and then exact equality, so a size whose
            // scaled height truncates to a different value is dropped.
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight &&
                    option.getHeight() == option.getWidth() * h / w)
            {
                if (option.getWidth() >= width && option.getHeight() >= height)
                {
                    bigEnough.add(option);
                }
                else
                {
                    notBigEnough.add(option);
                }
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        if (bigEnough.size() > 0)
        {
            return Collections.min(bigEnough, new SizeComparator());
        }
        else if (notBigEnough.size() > 0)
        {
            // When no size covers the target, the largest area that fits is used, so the preview
            // is scaled up instead of being cropped from a larger buffer.
            return Collections.max(notBigEnough, new SizeComparator());
        }
        else
        {
            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
            Log.e(DebugLog.tag, element.getFileName() + ":" + element.getMethodName() + ":"
                    + element.getLineNumber() + " " + "Couldn't find any suitable preview size");
            // Last resort when no size matches both the ratio and the bounds; this size can have a
            // different aspect ratio from the picture.
            return choices[0];
        }
    }

    /**
     * Shows string resource id on every placed widget of WidgetCameraProvider and makes the text
     * visible. When hide is true, any pending runnable is removed before a new one is posted 300
     * ms later, so repeated saves restart the delay instead of queuing several hides.
     */
    public static void updateWidgetText(final Activity activity, final int id, final boolean hide, final Handler handler, final Runnable runnable) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
        ComponentName componentName = new ComponentName(activity, WidgetCameraProvider.class);
        RemoteViews remoteViews = new RemoteViews(activity.getPackageName(), R.layout.widgetlayout);
        remoteViews.setTextViewText(R.id.text_view, activity.getString(id));
        remoteViews.setViewVisibility(R.id.text_view, View.VISIBLE);
        appWidgetManager.updateAppWidget(componentName, remoteViews);

        if (hide) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 300);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_widget_camera2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        textureView = view.findViewById(R.id.texture);

        // Shrinks the TextureView to 10×1 pixels; the surface still exists and receives the
        // preview stream, but almost nothing shows on screen.
        this.textureView.getLayoutParams().width = 10;
        this.textureView.getLayoutParams().height = 1;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, so onResume and onPause rely on onActivityCreated having run first.
        // The widget camera only reads the tracked orientation (lastOrientation), so its listener does nothing.
        orientationListener = new SensorOrientationTracker(getActivity(), (oldOrientation, newOrientation) -> { });
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logDebug("onResume");
        // Registered on every resume and unregistered in onPause, which keeps lastOrientation
        // current while the fragment is visible.
        orientationListener.registerSensors();

        // The thread must exist before openCamera, which hands backgroundHandler to both the
        // camera service and the ImageReader.
        startBackgroundThread();
        // When the screen is turned off and turned back on, the SurfaceTexture is already
        // available, and "onSurfaceTextureAvailable" will not be called. In that case, we can open
        // a camera and start preview from here (otherwise, we wait until the surface is ready in
        // the SurfaceTextureListener).
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        try {
            // Blocks until a pending open has reported back and released the permit, so the device
            // is never closed halfway through opening. The session is closed before the device,
            // and the reader after both.
            cameraOpenCloseLock.acquire();
            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (null != imageReader) {
                imageReader.close();
                imageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraOpenCloseLock.release();
        }
        // Stopped only after the camera and reader, which post work to backgroundHandler, are
        // closed. The join then waits for any ImageSaver already queued.
        stopBackgroundThread();
        orientationListener.sensorManager.unregisterListener(orientationListener);
        super.onPause();
    }

    /**
     * Opens the camera that setUpCameraOutputs selected. Without camera permission the activity
     * simply finishes. The permit taken here is released by cameraStateCallback. When openCamera
     * throws CameraAccessException it is released at once, because no callback will follow. If the
     * permit stays held for more than 2.5 s, for example by an earlier open that never reported, a
     * RuntimeException is thrown.
     */
    public final void openCamera() {

        final int permission = getActivity().checkSelfPermission(Manifest.permission.CAMERA);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            getActivity().finish();
            return;
        }
        // Must run first: it sets cameraId, imageReader and previewSize, which the open and
        // createCameraPreviewSession rely on.
        setUpCameraOutputs();
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // Callbacks come on backgroundHandler, so onOpened, and every later camera callback,
            // runs on the background thread.
            manager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            cameraOpenCloseLock.release();
            String text = e.getLocalizedMessage();
            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
            Log.e(DebugLog.tag, element.getFileName() + ":" + element.getMethodName() + ":"
                    + element.getLineNumber() + " " + text);
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    /**
     * Sends a single request with the AE precapture trigger set to START and flash setting 0 (AE
     * on, flash off). The trigger is then reset to IDLE so the repeating preview does not restart
     * the precapture on every frame, and the preview's results go to preCaptureCallback. State and
     * retryCount are set before the capture, so the first result is already judged as the
     * precapture wait.
     */
    public final void runPrecaptureSequence() {
        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        setAutoFlash(previewRequestBuilder, 0);
        state = STATE_WAITING_PRECAPTURE;
        retryCount = 0;
        captureOnce();

        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        repeatPreview(preCaptureCallback);
    }

    /**
     * Maps a flash setting onto the request: 0 exposure on with flash off, 1 always flash, 2 auto
     * flash, 3 torch with exposure on. For 1 and 2, FLASH_MODE is cleared to null so that the AE
     * mode alone drives the flash. Any other value leaves the builder unchanged.
     */
    public final void setAutoFlash(CaptureRequest.Builder requestBuilder, int flash) {
        switch (flash) {
            case 0:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case 1:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                requestBuilder.set(CaptureRequest.FLASH_MODE, null);
                break;
            case 2:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                requestBuilder.set(CaptureRequest.FLASH_MODE, null);
                break;
            case 3:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                break;
        }
    }

    /**
     * Sets up member variables related to camera.
     */
    public final void setUpCameraOutputs() {
        // For the back camera and then the front camera, records the index of the widest JPEG size
        // in each aspect class. Then, for the selected lens, it builds the JPEG ImageReader from
        // the stored index and picks a preview size. A CameraAccessException is logged, and any
        // fields not yet assigned keep their earlier values.
        try {
            CameraManager manager = (CameraManager) getActivity()
                    .getSystemService(Context.CAMERA_SERVICE);
            {
                String backCameraId = CameraUtils.getCameraIdForFacing(getActivity(), CameraMetadata.LENS_FACING_BACK);
                int backCameraIndex169 = -1;
                int backCameraIndex43 = -1;

                // Indices point into getOutputSizes(JPEG) and stay -1 when no size of a class
                // exists. Class 1 holds the 4:3 sizes and class 2 the 16:9 sizes, as the log text
                // shows; class 0 and any other value are skipped.
                if (backCameraId != null) {
                    CameraCharacteristics characteristics
                            = manager.getCameraCharacteristics(backCameraId);
                    StreamConfigurationMap map = characteristics.get(
                            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map != null) {
                        Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
                        // Keeps the widest size in each class. Because of the >= test, a later
                        // size of equal width does not replace an earlier one. Example: 4032×3024
                        // at index 0 and 4000×3000 at index 2 keep index 0.
                        for (int index = 0; index < sizes.length; index++) {
                            Size size = sizes[index];
                            int type = CameraUtils.getAspectRatioType(size.getWidth(), size.getHeight());
                            switch (type) {
                                case 0:
                                    break;
                                case 1:
                                    if (backCameraIndex43 == -1) {
                                        DebugLog.logDebug("4:3 発見:" + index);
                                        backCameraIndex43 = index;
                                    } else {
                                        if (sizes[backCameraIndex43].getWidth() >= size.getWidth()) {
                                            DebugLog.logDebug("4:3 更新しなかった" + index);
                                        } else {
                                            DebugLog.logDebug("4:3 更新した" + index);
                                            backCameraIndex43 = index;
                                        }
                                    }
                                    break;
                                case 2:
                                    if (backCameraIndex169 == -1) {
                                        DebugLog.logDebug("16:9 発見:" + index);
                                        backCameraIndex169 = index;
                                    } else {
                                        if (sizes[backCameraIndex169].getWidth() >= size.getWidth()) {
                                            //画素数の多い方を採用
                                            DebugLog.logDebug("16:9 更新しなかった" + index);
                                        } else {
                                            DebugLog.logDebug("16:9 更新した" + index);
                                            backCameraIndex169 = index;
                                        }
                                    }
                                    break;
                            }
                        }
                        // The second argument is 1 for back and 0 for front, which matches
                        // CameraMetadata.LENS_FACING_BACK and LENS_FACING_FRONT; the third is the
                        // aspect class. -1 is stored when no size of that class was found.
                        CameraUtils.saveSizeIndex(getActivity(), 1, 1, backCameraIndex43);
                        CameraUtils.saveSizeIndex(getActivity(), 1, 2, backCameraIndex169);
                    }
                }
            }
            {
                String frontCameraId = CameraUtils.getCameraIdForFacing(getActivity(), CameraMetadata.LENS_FACING_FRONT);

                int frontCameraIndex169 = -1;
                int frontCameraIndex43 = -1;
                // The same scan for the front lens; without a front camera, nothing is stored for
                // it.
                if (frontCameraId != null) {
                    CameraCharacteristics characteristics
                            = manager.getCameraCharacteristics(frontCameraId);
                    StreamConfigurationMap map = characteristics.get(
                            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map != null) {
                        Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);

                        for (int index = 0; index < sizes.length; index++) {
                            Size size = sizes[index];
                            int type = CameraUtils.getAspectRatioType(size.getWidth(), size.getHeight());
                            switch (type) {
                                case 0:
                                    break;
                                case 1:
                                    if (frontCameraIndex43 == -1) {
                                        DebugLog.logDebug("4:3 発見:" + index);
                                        frontCameraIndex43 = index;
                                    } else {
                                        if (sizes[frontCameraIndex43].getWidth() >= size.getWidth()) {
                                            DebugLog.logDebug("4:3 更新しなかった" + index);
                                        } else {
                                            DebugLog.logDebug("4:3 更新した" + index);
                                            frontCameraIndex43 = index;
                                        }
                                    }
                                    break;
                                case 2:
                                    if (frontCameraIndex169 == -1) {
                                        DebugLog.logDebug("16:9 発見:" + index);
                                        frontCameraIndex169 = index;
                                    } else {
                                        if (sizes[frontCameraIndex169].getWidth() >= size.getWidth()) {
                                            DebugLog.logDebug("16:9 更新しなかった" + index);
                                        } else {
                                            DebugLog.logDebug("16:9 更新した" + index);
                                            frontCameraIndex169 = index;
                                        }
                                    }
                                    break;
                            }
                        }
                        CameraUtils.saveSizeIndex(getActivity(), 0, 1, frontCameraIndex43);
                        CameraUtils.saveSizeIndex(getActivity(), 0, 2, frontCameraIndex169);
                    }
                }

            }
            {
                // Only this block depends on the lens selection; the two blocks above just record
                // indices for both lenses so the picture-size lookup below can use them.
                final int lensFacing = CameraUtils.getLensFacing(getActivity());
                cameraId = CameraUtils.getCameraIdForFacing(getActivity(), lensFacing);

                CameraCharacteristics characteristics
                        = manager.getCameraCharacteristics(cameraId);

                StreamConfigurationMap map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                final int sizeSetting = CameraUtils.getCameraAspectMode(getActivity());
                final int setIndex = CameraUtils.getPictureSizeIndex(getActivity(), lensFacing, sizeSetting);
                // The picture size is the stored index into this same JPEG size list, so it is
                // whatever size that index points at. The list order must match the order scanned
                // above.
                final Size largest = map.getOutputSizes(ImageFormat.JPEG)[setIndex];
                DebugLog.logDebug("pictureSize:" + largest);

                imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(),
                        ImageFormat.JPEG, /*maxImages*/2);
                imageReader.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler);

                // Find out if we need to swap dimension to get the preview size relative to sensor
                // coordinate.
                int displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
                //noinspection ConstantConditions
                int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                boolean swappedDimensions = false;
                // On a display at ROTATION_0 or ROTATION_180, a sensor mounted at 90 or 270
                // degrees has its long side across the screen, so width and height are swapped.
                // Example: ROTATION_0 with sensor 90 swaps; ROTATION_90 with sensor 90 does not.
                switch (displayRotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        if (sensorOrientation == 90 || sensorOrientation == 270) {
                            swappedDimensions = true;
                        }
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        if (sensorOrientation == 0 || sensorOrientation == 180) {
                            swappedDimensions = true;
                        }
                        break;
                    default:
                        DebugLog.logAlways("Display rotation is invalid: " + displayRotation);
                }

                Point displaySize = new Point();
                getActivity().getWindowManager().getDefaultDisplay().getSize(displaySize);

                int rotatedPreviewWidth = ScreenSizeKt.getScreenWidth(getActivity());
                int rotatedPreviewHeight = ScreenSizeKt.getScreenHeight(getActivity());
                int maxPreviewWidth = displaySize.x;
                int maxPreviewHeight = displaySize.y;

                // With swapped dimensions, a portrait screen of 1080×2280 becomes a target of
                // 2280×1080 in sensor coordinates, and the display bounds are swapped the same
                // way.
                if (swappedDimensions) {
                    rotatedPreviewWidth = ScreenSizeKt.getScreenHeight(getActivity());
                    rotatedPreviewHeight = ScreenSizeKt.getScreenWidth(getActivity());
                    maxPreviewWidth = displaySize.y;
                    maxPreviewHeight = displaySize.x;
                }

                // Limit the preview size to 1920x1080.
                if (maxPreviewWidth > 1920) {
                    maxPreviewWidth = 1920;
                }
                if (maxPreviewHeight > 1080) {
                    maxPreviewHeight = 1080;
                }
                // Attempt to use specific camera output sizes.
                previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                        rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight,
                        largest);

                DebugLog.logDebug("previewSize" + previewSize.toString());

            }

        } catch (CameraAccessException e) {
            String text = e.getLocalizedMessage();
            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
            Log.e(DebugLog.tag, element.getFileName() + ":" + element.getMethodName() + ":"
                    + element.getLineNumber() + " " + text);
        }
    }

    private void startBackgroundThread() {
        // A new thread on each resume; stopBackgroundThread joins it and discards it.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely lets the messages that are already due run and then stops the looper; join
        // waits for the thread to end. The fields are cleared only when the join completes.
        backgroundThread.quitSafely();

        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            String text = e.getLocalizedMessage();
            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
            Log.e(DebugLog.tag, element.getFileName() + ":" + element.getMethodName() + ":"
                    + element.getLineNumber() + " " + text);
        }
    }

    /**
     * Called once the device is open. The session is configured with two outputs, the preview
     * surface and the ImageReader surface, because a later request can only target surfaces that
     * the session was created with. previewSize and imageReader must already have been set by
     * setUpCameraOutputs.
     */
    private void createCameraPreviewSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();

            // We configure the size of default buffer to be the size of camera preview we want.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            // This is the output Surface we need to start preview.
            Surface surface = new Surface(texture);
            // We set up a CaptureRequest.Builder with the output Surface.
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new SessionStateCallback(this),
                    null
            );
        } catch (CameraAccessException e) {
            String text = e.getLocalizedMessage();
            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
            Log.e(DebugLog.tag, element.getFileName() + ":" + element.getMethodName() + ":"
                    + element.getLineNumber() + " " + text);
        }
    }

    /**
     * Starts the one picture of the widget camera: an auto-focus trigger whose results, and the
     * preview's after it, focusCallback waits on (STATE_WAITING_LOCK) before the precapture sequence.
     */
    public final void lockFocus() {
        try {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // State and counter are set before the capture is queued, so the first result is
            // already judged as STATE_WAITING_LOCK.
            state = STATE_WAITING_LOCK;
            retryCount = 0;
            captureSession.capture(previewRequestBuilder.build(), focusCallback, backgroundHandler);
            // Reset before repeatPreview, which refuses a builder that still holds START;
            // otherwise every repeated frame would restart the focus scan.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            // The lock may be reported on a later frame: the preview's results wait for it too.
            repeatPreview(focusCallback);
        } catch (CameraAccessException e) {
            DebugLog.logAlways(e.getLocalizedMessage());
        }
    }

    /** Called with the location fix: the camera, whose opening waited for it, opens now. */
    public final void updateLocationInfo() {
        // cameraDevice is assigned only in onOpened, so once the device is open, further location
        // updates do not open it again.
        if (cameraDevice == null) {
            openCamera();
        }
    }

    /**
     * Sends one frame built from the current preview builder, without a callback of its own; its
     * effect is observed through the repeating request that follows. A missing session is caught
     * and logged, while a camera access error is rethrown as a RuntimeException.
     */
    public final void captureOnce() {
        //キャプチャリクエスト
        try {
            captureSession.capture(previewRequestBuilder.build(),
                    null, backgroundHandler);
        } catch (NullPointerException e) {
            String text = e.getLocalizedMessage();
            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
            Log.e(DebugLog.tag, element.getFileName() + ":" + element.getMethodName() + ":"
                    + element.getLineNumber() + " " + text);
        } catch (CameraAccessException e) {
            String text = e.getLocalizedMessage();
            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
            Log.e(DebugLog.tag, element.getFileName() + ":" + element.getMethodName() + ":"
                    + element.getLineNumber() + " " + text);
            throw new RuntimeException(e.getLocalizedMessage());
        }
    }

    /**
     * Replaces the repeating preview request and routes its results to callback. It refuses a
     * builder whose AF trigger is still START, because the repeating request would resend that
     * trigger on every frame.
     */
    public final void repeatPreview(CameraCaptureSession.CaptureCallback callback) {
        if (previewRequestBuilder.get(CaptureRequest.CONTROL_AF_TRIGGER) == CameraMetadata.CONTROL_AF_TRIGGER_START) {
            throw new RuntimeException("CONTROL_AF_TRIGGER_STARTを設定しないこと");
        }
        // After this, the camera will go back to the normal state of preview.
        try {
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), callback,
                    backgroundHandler);

        } catch (CameraAccessException e) {
            String text = e.getLocalizedMessage();
            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
            Log.e(DebugLog.tag, element.getFileName() + ":" + element.getMethodName() + ":"
                    + element.getLineNumber() + " " + text);
            throw new RuntimeException(e.getLocalizedMessage());
        }
    }

    /**
     * Builds a still request that targets only the ImageReader. It copies the preview's AF mode,
     * sets a JPEG rotation from the tracked device orientation and the sensor orientation (with a
     * flag for the front lens), and adds the location when present. fragment.file is set before
     * the request goes out, because the image listener reads it when the JPEG arrives. The
     * repeating preview is then stopped and the capture sent, with its result going to
     * CaptureCompletedCallback. It returns at once when the fragment is detached or the device is
     * closed, and errors are logged and shown as a message.
     */
    public static void captureStillPicture(Camera2Fragment fragment) {
        try {
            final Activity activity = fragment.getActivity();
            if (null == activity || null == fragment.cameraDevice) {
                return;
            }

            // This is the CaptureRequest.Builder that we use to take a picture.
            final CaptureRequest.Builder captureBuilder =
                    fragment.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(fragment.imageReader.getSurface());

            // Use the same AF mode as the preview.
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    fragment.previewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));

            // Orientation
            boolean needReverse = CameraUtils.getLensFacing(fragment.getActivity()) == CameraMetadata.LENS_FACING_FRONT;
            int originalOrientation = ((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).getCameraCharacteristics(fragment.cameraId).get(CameraCharacteristics.SENSOR_ORIENTATION);
            int jpegOrientation = CameraUtils.getJpegOrientation(fragment.orientationListener.lastOrientation, originalOrientation, needReverse, false);
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);

            CameraCaptureSession.CaptureCallback captureCallback = new CaptureCompletedCallback(fragment);
            if (fragment.location != null) {
                captureBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, fragment.location);
            }
            fragment.file = CameraUtils.createImageFile();

            fragment.captureSession.stopRepeating();
            fragment.captureSession.capture(captureBuilder.build(), captureCallback, null);
        } catch (CameraAccessException | IOException e) {
            String text = e.getLocalizedMessage();
            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
            Log.e(DebugLog.tag, element.getFileName() + ":" + element.getMethodName() + ":"
                    + element.getLineNumber() + " " + text);
            MediaScanner.showMessage(fragment.getActivity(), e.getLocalizedMessage());
        }
    }

    /**
     * Writes one JPEG image to a file on whichever thread runs it, then registers the file with
     * the media scanner, shows the saved message on the widget and schedules callback on handler
     * after 300 ms.
     */
    public static class ImageSaver implements Runnable {

        public final Image image;
        public final File file;
        public final Activity activity;
        public final Handler handler;
        public final Runnable callback;

        public ImageSaver(Activity activity, Image image, File file, Handler handler, Runnable callback) {
            this.image = image;
            this.file = file;
            this.activity = activity;
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void run() {
            // A JPEG image has a single plane holding the whole compressed file, so its remaining
            // bytes are copied out unchanged.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            FileOutputStream output = null;

            try {
                output = new FileOutputStream(file);
                output.write(bytes);
                MediaScanner.scanFile(activity.getApplicationContext(), file.getAbsolutePath(), null);
                // Reached only after the write succeeds; a failed write is logged and leaves the
                // widget unchanged, so no finish is scheduled from here.
                updateWidgetText(activity, R.string.msg_saved, true, handler, callback);
            } catch (IOException e) {
                String text = e.getLocalizedMessage();
                StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                Log.e(DebugLog.tag, element.getFileName() + ":" + element.getMethodName() + ":"
                        + element.getLineNumber() + " " + text);
            } finally {
                // Closing the image returns its buffer to the ImageReader, even when the write
                // failed, so the two-image limit is not used up.
                image.close();
                if (null != output) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        String text = e.getLocalizedMessage();
                        StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                        Log.e(DebugLog.tag, element.getFileName() + ":" + element.getMethodName() + ":"
                                + element.getLineNumber() + " " + text);
                    }
                }
            }
        }

    }

    /**
     * Compares two {@code Size}s based on their areas.
     */
    public static class SizeComparator implements Comparator<Size> {

        /**
         * Returns the sign of the area difference: 1920×1080 (2,073,600) against 1440×1080
         * (1,555,200) gives 1.
         */
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }

    }

}
