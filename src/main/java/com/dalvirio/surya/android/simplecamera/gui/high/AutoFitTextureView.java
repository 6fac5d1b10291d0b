/*
 * Runs a camera2 preview inside a TextureView and takes JPEG stills through an exposure state
 * machine. setUpCameraOutputs must run first: it picks the camera and the JPEG size, creates the
 * ImageReader, chooses a preview size of the same ratio and sets viewWidth and viewHeight, which
 * onMeasure uses to keep that ratio. When the device opens, stateCallback builds the preview
 * request and a session holding both the preview surface and the reader surface.
 * runPrecaptureSequence starts a photo, and mCaptureCallback then moves the shared state field
 * through the precapture states until captureStillPicture sends a single still request. The fields
 * state, errorCount and previewRequestBuilder are shared by all the callbacks, and every helper
 * casts callback to CameraFragment.TextureStateCallback to reach the fragment's background
 * handler.
 */
package com.dalvirio.surya.android.simplecamera.gui.high;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;


import app.billing.DebugLog;
import app.billing.ScreenSizeKt;
import app.camera.FocusIndicatorTask;
import app.camera.ImageAvailableListener;
import app.camera.ScanCompletedListener;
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

/**
 * The class is a TextureView and also its own touch listener. Its camera fields are public because
 * helper classes built with this view, such as ScanCompletedListener, ImageAvailableListener,
 * FocusCaptureCallback and CameraSessionStateCallback, receive the instance.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AutoFitTextureView extends TextureView implements View.OnTouchListener {
    /**
     * Neither detector is assigned in this class. onTouch uses both as soon as cameraDevice is
     * non-null, so they must be set before the camera opens.
     */
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;

    /**
     * These are the values of the state field that the preview capture callbacks switch on.
     * mFocusLockCallback also stores and tests the plain values 5 and 6, which have no named
     * constant here.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;
    public String cameraId;
    public CameraCaptureSession captureSession;
    public CameraDevice cameraDevice;
    public Size previewSize;
    /**
     * This is a single-permit semaphore. Each of the three StateCallback methods releases one
     * permit. Whoever opens the camera must therefore have taken the permit first, or the count
     * climbs above one.
     */
    public final Semaphore cameraOpenCloseLock = new Semaphore(1);
    public final PermissionHelper permissionHelper = new PermissionHelper();
    /**
     * Although it is typed as the empty PreviewCallback interface, every use casts it to
     * CameraFragment.TextureStateCallback to reach fragment.backgroundHandler. Any other
     * implementation, or null, fails the first time a request is sent.
     */
    public PreviewCallback callback = null;
    /**
     * Created in setUpCameraOutputs. onOpened needs its surface to build the session, so the
     * camera must not open before setup has run.
     */
    public ImageReader imageReader;
    /**
     * captureStillPicture replaces this with a fresh file from CameraUtils.createImageFile just
     * before each still capture.
     */
    public File outputFile = null;
    /**
     * This is the one preview template that all setters change. After a change they rebuild it
     * into a new repeating request. captureStillPicture copies AF mode, exposure compensation,
     * crop region and metering regions from it, so the still matches what the preview showed.
     */
    public CaptureRequest.Builder previewRequestBuilder;
    /**
     * Holds one of the STATE_ values, or 5 or 6 during a focus lock. It is a plain int written
     * both by the capture callbacks on the background handler and by setters such as setFlashMode
     * and setZoom.
     */
    public int state = STATE_PREVIEW;
    /**
     * The last non-null AF state seen while previewing. mCaptureCallback compares each new result
     * against it to detect the moment continuous focus becomes PASSIVE_FOCUSED.
     */
    public int afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
    /**
     * A retry counter shared by every exceedsErrorLimit call. runPrecaptureSequence resets it, and
     * so do the AE branches that succeed at once, so each wait starts near zero.
     */
    public int errorCount = 0;
    /**
     * Together with viewHeight this is the aspect ratio onMeasure keeps. Zero in either field
     * means no ratio is known yet, and the view takes the full size it is offered.
     */
    public int viewWidth = 0;
    public int viewHeight = 0;
    public Activity activity = null;
    /**
     * Writes the first plane of a JPEG Image to a file and then asks the media scanner to index
     * it. The image is closed in every case, because the reader in this view holds at most two
     * images.
     */
    public static class ImageSaver implements Runnable {
        public final Image image;
        public final File file;
        public final MediaScannerConnection.OnScanCompletedListener scanListener;
        public final Activity activity;
        public ImageSaver(Activity activity, Image image, File file, MediaScannerConnection.OnScanCompletedListener scanListener) {
            this.image = image;
            this.file = file;
            this.activity = activity;
            this.scanListener = scanListener;
        }

        @Override
        public void run() {
            // A JPEG Image carries its compressed bytes in plane 0. remaining() gives their
            // length, so the array holds exactly one encoded picture.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(file);
                output.write(bytes);
                // The scan is requested only if opening and writing the file succeeded. An
                // IOException skips it and is only logged.
                MediaScanner.scanFile(activity.getApplicationContext(), file.getAbsolutePath(), scanListener);
            } catch (IOException e) {
                String message = e.getLocalizedMessage();
                StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                Log.e(DebugLog.tag, caller + " " + message);
            } finally {
                // The image is closed before the stream, even after a write failure. If it stayed
                // open, the ImageReader created with maxImages 2 would run out of buffers after
                // two photos.
                image.close();
                if (null != output) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        String message = e.getLocalizedMessage();
                        StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                        String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                        Log.e(DebugLog.tag, caller + " " + message);
                    }
                }
            }
        }
    }
    /**
     * Orders sizes by pixel area. Both products are widened to long before multiplying, and signum
     * folds the difference to -1, 0 or 1. Example: 4000x3000 (12,000,000) against 1920x1080
     * (2,073,600) returns 1.
     */
    public static class AreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
    public final MediaScannerConnection.OnScanCompletedListener scanListener = new ScanCompletedListener(this);
    public static final int MAX_ZOOM_LEVEL;
    static {
        MAX_ZOOM_LEVEL = 0;
    }
    public Location location = null;
    /**
     * setUpCameraOutputs registers this listener on imageReader, with the fragment's background
     * handler.
     */
    public final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageAvailableListener(this);
    public float zoomRatio = 1.0f;
    public CameraCharacteristics cameraCharacteristics = null;
    public int flashState = 0;
    /**
     * Every path releases cameraOpenCloseLock first, so a thread waiting on the lock is freed
     * whether the open succeeds, disconnects or fails.
     */
    public final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cd) {
            // The texture's buffer is set to previewSize so the camera streams frames at the
            // chosen preview resolution, not at the view's size. This step needs previewSize,
            // imageReader and an available SurfaceTexture, because getSurfaceTexture returns null
            // before the texture exists.
            cameraOpenCloseLock.release();
            cameraDevice = cd;
            try {
                SurfaceTexture texture = getSurfaceTexture();
                texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                Surface surface = new Surface(texture);

                // The preview request targets only the preview surface. The reader surface is
                // added only to still requests, so preview frames never fill the two JPEG buffers.
                previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                previewRequestBuilder.addTarget(surface);
                // A capture session can only target surfaces declared when it is created. The
                // reader surface must therefore be listed here even though preview requests do not
                // use it.
                cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                        new CameraSessionStateCallback(AutoFitTextureView.this), ((CameraFragment.TextureStateCallback) callback).fragment.backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onDisconnected(CameraDevice cd) {
            cameraOpenCloseLock.release();
            cd.close();
            cameraDevice = null;
        }
        @Override
        public void onError(CameraDevice cd, int error) {
            cameraOpenCloseLock.release();
            cd.close();
            cameraDevice = null;
            if (null != activity) {
                activity.finish();
            }
        }
    };

    /**
     * The constructor only passes the attributes on, with no default style. All camera setup
     * happens later, through setUpCameraOutputs and stateCallback.
     */
    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // This callback is created but never registered.
        new CameraCaptureSession.CaptureCallback() {

            // Acts only in STATE_WAITING_LOCK. A locked AF state or either passive state starts
            // precapture on the first such result. A null or other AF state starts it only once
            // exceedsErrorLimit(20) trips, which is the 21st counted result. The other known
            // states are ignored.
            public final void processResult(CaptureResult result) {
                switch (state) {
                    case STATE_PREVIEW:
                        return;
                    case STATE_WAITING_LOCK: {
                        DebugLog.logDebug("STATE_WAITING_LOCK");
                        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                        Integer trigger = result.get(CaptureResult.CONTROL_AF_TRIGGER);

                        DebugLog.logDebug("STATE_WAITING_LOCK afState " + afState + " trigger:" + trigger);
                        if (afState == null) {
                            if (exceedsErrorLimit(AutoFitTextureView.this, 20)) {
                                runPrecaptureSequence();
                            }
                        } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                                || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                            DebugLog.logDebug("Focusがロックされた(成功してロック or 失敗してロック)");
                            runPrecaptureSequence();
                        } else if (CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED == afState
                                || CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState) {
                            DebugLog.logDebug("Focusパッシブロック ");
                            runPrecaptureSequence();
                        } else if (exceedsErrorLimit(AutoFitTextureView.this, 20)) {
                            runPrecaptureSequence();
                        }
                        return;
                    }
                    case STATE_WAITING_PRECAPTURE:
                    case STATE_WAITING_NON_PRECAPTURE:
                    case STATE_PICTURE_TAKEN:
                        return;
                    default: {
                        // Reached for any state outside 0 to 4, for example 5 or 6 set by
                        // mFocusLockCallback.
                        throw new IllegalStateException("mState:" + state + " in mFocusCallback");
                    }
                }
            }

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                processResult(result);
            }

            @Override
            public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
                processResult(partialResult);
            }
        };
    }
    /**
     * Keeps only choices whose ratio matches aspectRatio in integer arithmetic. It returns the
     * smallest-area choice that covers width by height. If none covers it, it returns the largest
     * smaller one, and if none matches the ratio, choices[0].
     */
    public static Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> smallEnough = new ArrayList<>();
        int originalWidth = aspectRatio.getWidth();
        int originalHeight = aspectRatio.getHeight();
        String ratioMessage = "aspectRatio:" + aspectRatio.toString();
        if (DebugLog.debug) {
            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
            String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
            Log.d(DebugLog.tag, caller + " " + ratioMessage);
        }
        for (Size option : choices) {
            DebugLog.logDebug("choices: " + option.toString());
            // The ratio test compares the option's height with its width scaled by the reference
            // ratio, with integer division. Example, reference 4000x3000: 1440x1080 gives
            // 1440*3000/4000 = 1080 and matches, while 1920x1080 gives 1440 and is dropped.
            if (option.getHeight() == (option.getWidth() * originalHeight / originalWidth)) {
                // Both sides must reach the target. For a 1080x2160 target, 1440x1080 falls short
                // in height and goes to smallEnough.
                if (option.getWidth() >= width && option.getHeight() >= height) {
                    DebugLog.logDebug("same ratio(big) : " + option.toString());
                    bigEnough.add(option);
                } else {
                    DebugLog.logDebug("same ratio(small) : " + option.toString());
                    smallEnough.add(option);
                }
            }
        }
        if (bigEnough.size() > 0) {
            // The smallest size that still covers the target keeps the preview buffer as small as
            // possible without upscaling.
            Size chosenSize = Collections.min(bigEnough, new AreaComparator());
            String resultMessage = "result: " + chosenSize.toString();
            if (DebugLog.debug) {
                StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                Log.d(DebugLog.tag, caller + " " + resultMessage);
            }
            return chosenSize;
        } else if (smallEnough.size() > 0) {
            // With nothing big enough, the largest matching size loses the least detail when
            // stretched to the view.
            Size chosenSize = Collections.max(smallEnough, new AreaComparator());
            String resultMessage = "result: " + chosenSize.toString();
            if (DebugLog.debug) {
                StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                Log.d(DebugLog.tag, caller + " " + resultMessage);
            }
            return chosenSize;
        } else {
            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
            String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
            Log.e(DebugLog.tag, caller + " " + "Couldn't find any suitable preview size");
            // The fallback ignores the ratio altogether. An empty choices array throws
            // ArrayIndexOutOfBoundsException here.
            return choices[0];
        }
    }
    /**
     * This is the repeating preview callback that drives photo taking. In STATE_PREVIEW it tracks
     * AF, in WAITING_PRECAPTURE it waits for AE to react, and in WAITING_NON_PRECAPTURE it fires
     * the still capture. Partial and complete results both feed processResult, so a state can
     * advance on a partial result.
     */
    public final CameraCaptureSession.CaptureCallback mCaptureCallback
            = new CameraCaptureSession.CaptureCallback() {

        public final void processResult(CaptureResult result) {

            switch (state) {
                case STATE_PREVIEW:
                {
                    // A null AF state only logs in debug builds and leaves the afState field
                    // unchanged, so the next non-null value is compared with the last real one.
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState == null) {
                        if (DebugLog.debug) {
                            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                            String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                            Log.d(DebugLog.tag, caller + " " + "AF state null");
                        }
                    } else if (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                        // The test reads the field before the assignment further down. A change
                        // into PASSIVE_FOCUSED therefore posts one FocusIndicatorTask, and later
                        // results that stay focused post none. Moving the assignment up would hide
                        // the change.
                        if (AutoFitTextureView.this.afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                            String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                            Log.e(DebugLog.tag, caller + " " + "今、CONTフォーカスが合った");
                            CameraFragment.TextureStateCallback textureCallback = (CameraFragment.TextureStateCallback) callback;
                            // The focus ring is shown at the centre of the preview, where continuous focus settled.
                            textureCallback.fragment.requireActivity().runOnUiThread(new FocusIndicatorTask(textureCallback, getWidth() / 2, getHeight() / 2));
                        }
                    }
                    // The new value is stored after the indicator check, so the next result
                    // compares against this one.
                    if (afState != null) {
                        if (AutoFitTextureView.this.afState != afState) {
                            String message = "afState変わった:" + afState;
                            if (DebugLog.debug) {
                                StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                                String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                                Log.d(DebugLog.tag, caller + " " + message);
                            }
                        }
                        AutoFitTextureView.this.afState = afState;
                    }
                    return;
                }
                case STATE_WAITING_PRECAPTURE:
                {
                    DebugLog.logDebug("STATE_WAITING_PRECAPTURE");
                    // CONVERGED, FLASH_REQUIRED, LOCKED and PRECAPTURE advance at once and clear
                    // errorCount. A null, INACTIVE or SEARCHING result advances only when
                    // exceedsErrorLimit(20) trips. Example: twenty SEARCHING results in a row
                    // wait, and the 21st moves on.
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null) {
                        DebugLog.logDebug("AE state null");
                        if (exceedsErrorLimit(AutoFitTextureView.this, 20)) {
                            state = STATE_WAITING_NON_PRECAPTURE;
                        }
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        DebugLog.logDebug("CONTROL_AE_STATE_CONVERGED");
                        errorCount = 0;
                        state = STATE_WAITING_NON_PRECAPTURE;
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        DebugLog.logDebug("CONTROL_AE_STATE_FLASH_REQUIRED");
                        errorCount = 0;
                        state = STATE_WAITING_NON_PRECAPTURE;
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_INACTIVE) {
                        DebugLog.logDebug("CONTROL_AE_STATE_INACTIVE");
                        if (exceedsErrorLimit(AutoFitTextureView.this, 20)) {
                            state = STATE_WAITING_NON_PRECAPTURE;
                        }
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_LOCKED) {
                        DebugLog.logDebug("CONTROL_AE_STATE_LOCKED");
                        errorCount = 0;
                        state = STATE_WAITING_NON_PRECAPTURE;
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_SEARCHING) {
                        DebugLog.logDebug("CONTROL_AE_STATE_SEARCHING");
                        if (exceedsErrorLimit(AutoFitTextureView.this, 20)) {
                            state = STATE_WAITING_NON_PRECAPTURE;
                        }
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        DebugLog.logDebug("CONTROL_AE_STATE_PRECAPTURE");
                        errorCount = 0;
                        state = STATE_WAITING_NON_PRECAPTURE;
                    }
                    return;
                }
                case STATE_WAITING_NON_PRECAPTURE:
                {
                    DebugLog.logDebug("STATE_WAITING_NON_PRECAPTURE");
                    // CONVERGED, FLASH_REQUIRED and LOCKED capture at once. A null, INACTIVE,
                    // SEARCHING or PRECAPTURE result waits for the 20-result limit. state becomes
                    // STATE_PICTURE_TAKEN before the capture call, so later results match no case
                    // in this switch and cannot start a second capture.
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null) {
                        DebugLog.logDebug("AE state null");
                        if (exceedsErrorLimit(AutoFitTextureView.this, 20)) {
                            state = STATE_PICTURE_TAKEN;
                            captureStillPicture(AutoFitTextureView.this);
                        }
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        DebugLog.logDebug("CONTROL_AE_STATE_CONVERGED");
                        state = STATE_PICTURE_TAKEN;
                        captureStillPicture(AutoFitTextureView.this);
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        DebugLog.logDebug("CONTROL_AE_STATE_FLASH_REQUIRED");
                        state = STATE_PICTURE_TAKEN;
                        captureStillPicture(AutoFitTextureView.this);
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_INACTIVE) {
                        DebugLog.logDebug("CONTROL_AE_STATE_INACTIVE");
                        if (exceedsErrorLimit(AutoFitTextureView.this, 20)) {
                            state = STATE_PICTURE_TAKEN;
                            captureStillPicture(AutoFitTextureView.this);
                        }
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_LOCKED) {
                        DebugLog.logDebug("CONTROL_AE_STATE_LOCKED");
                        state = STATE_PICTURE_TAKEN;
                        captureStillPicture(AutoFitTextureView.this);
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_SEARCHING) {
                        DebugLog.logDebug("CONTROL_AE_STATE_SEARCHING");
                        if (exceedsErrorLimit(AutoFitTextureView.this, 20)) {
                            state = STATE_PICTURE_TAKEN;
                            captureStillPicture(AutoFitTextureView.this);
                        }
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        DebugLog.logDebug("CONTROL_AE_STATE_PRECAPTURE");
                        if (exceedsErrorLimit(AutoFitTextureView.this, 20)) {
                            state = STATE_PICTURE_TAKEN;
                            captureStillPicture(AutoFitTextureView.this);
                        }
                    }
                    return;
                }
            }

        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            processResult(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            processResult(result);
        }

    };
    /**
     * Pre-increments the shared counter and returns true only once it exceeds max, then sets it
     * back to 0. Example, max 20: calls 1 to 20 return false, call 21 returns true, and the next
     * true comes 21 calls later unless another branch clears the counter first. Calls from
     * different branches add to the same count.
     */
    public static boolean exceedsErrorLimit(AutoFitTextureView textureView, int max) {
        boolean catchError = false;
        if (++textureView.errorCount > max) {
            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
            String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
            Log.e(DebugLog.tag, caller + " " + "error count max");
            textureView.errorCount = 0;
            catchError = true;
        }
        return catchError;
    }
    /**
     * Does nothing when activity or cameraDevice is null. Otherwise it builds a STILL_CAPTURE
     * request that targets only the reader surface. It copies preview settings into it, applies
     * the flash mode, orientation and optional GPS location, then stops the preview and sends one
     * capture.
     */
    public static void captureStillPicture(AutoFitTextureView textureView) {
        try {
            Activity activity = textureView.activity;
            if (!(null == activity) && !(null == textureView.cameraDevice)) {
                final CaptureRequest.Builder captureBuilder = textureView.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                captureBuilder.addTarget(textureView.imageReader.getSurface());

                // AutoFocus
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, textureView.previewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));

                // Auto Exposure
                textureView.setAutoFlash(captureBuilder, textureView.flashMode);

                // Exposure compensation
                captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, textureView.previewRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));

                // Orientation
                int displayOrientation = ((CameraFragment.TextureStateCallback) textureView.callback).fragment.orientationListener.lastOrientation;
                // Unboxes SENSOR_ORIENTATION and needs cameraCharacteristics, which
                // setUpCameraOutputs sets. The third argument to getJpegOrientation is whether the
                // stored lens facing equals 0.
                int sensorOrientation = textureView.cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                int jpegOrientation = CameraUtils.getJpegOrientation(displayOrientation, sensorOrientation, CameraUtils.getLensFacing(activity) == 0, false);

                captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);

                // Zoom
                captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, textureView.previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION));
                // Metering regions are copied too, so a still taken after resetFocus meters over
                // the full active array just as the preview did.
                captureBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, textureView.previewRequestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS));
                captureBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, textureView.previewRequestBuilder.get(CaptureRequest.CONTROL_AE_REGIONS));

                // The single capture reports to a FocusCaptureCallback built with this view, not
                // to mCaptureCallback. Results of the still request therefore do not reach the
                // precapture state machine.
                CameraCaptureSession.CaptureCallback CaptureCallback
                        = new FocusCaptureCallback(textureView);

                // GPS
                Location gpsLocation = textureView.location;
                if(gpsLocation != null){
                    captureBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, gpsLocation);
                }

                // The output file is created before stopRepeating. If createImageFile throws an
                // IOException, the catch below runs and the preview keeps repeating.
                textureView.outputFile = CameraUtils.createImageFile();

                // The repeating preview is stopped so the still capture does not queue behind
                // preview frames. Nothing in this method restarts it.
                textureView.captureSession.stopRepeating();
                textureView.captureSession.capture(captureBuilder.build(), CaptureCallback, ((CameraFragment.TextureStateCallback) textureView.callback).fragment.backgroundHandler);
            }
        }  catch (IOException | CameraAccessException e) {
            // Both exception types end here. The error is logged and shown through
            // MediaScanner.showMessage, and state stays STATE_PICTURE_TAKEN.
            String message = e.getLocalizedMessage();
            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
            String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
            Log.e(DebugLog.tag, caller + " " + message);
            MediaScanner.showMessage(textureView.activity, e.getMessage());
        }
    }
    /**
     * Shrinks one side of the offered size so the view keeps the viewWidth to viewHeight ratio.
     * Example: offered 1080x2000 with ratio 1080:1440 gives 2000*1080/1440 = 1500. Since 1080 <
     * 1500, the result is 1080 wide and 1080*1440/1080 = 1440 high.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (0 == viewWidth || 0 == viewHeight) {
            setMeasuredDimension(width, height);
        } else {
            // All terms are ints, so the products truncate toward zero. The side that is not
            // scaled always equals the offered size.
            if (width < height * viewWidth / viewHeight) {
                setMeasuredDimension(width, width * viewHeight / viewWidth);
            } else {
                setMeasuredDimension(height * viewWidth / viewHeight, height);
            }
        }
    }
    /**
     * Before a device is open, touches go only to the normal View handling. Afterwards both
     * detectors see every event, since the gesture call sits left of || and always runs. The
     * result is true if any handler consumed it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (cameraDevice == null) {
            return super.onTouchEvent(event);
        }
        boolean retVal=scaleDetector.onTouchEvent(event);
        retVal = gestureDetector.onTouchEvent(event) || retVal;
        return super.onTouchEvent(event) || retVal;
    }
    public void setCallback(PreviewCallback callback) {
        this.callback = callback;
    }
    /**
     * Stores the compensation in the preview template, returns state to STATE_PREVIEW and restarts
     * the repeating request so the value takes effect. captureStillPicture copies the same value
     * into the still request.
     */
    public void setExposureConpensation(int value) {
        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
        state = STATE_PREVIEW;
        startRepeatingRequest(mCaptureCallback);
    }
    public int flashMode = 0;
    /**
     * Modes 0, 1 and 2 all keep the preview flash off. The auto or always-flash setting for those
     * modes is applied only to precapture and still requests, through setAutoFlash. Mode 3 turns
     * on the torch in the preview. Any other value is stored but leaves the template unchanged
     * before the restart.
     */
    public void setFlashMode(int mFlashMode) {
        this.flashMode = mFlashMode;
        switch (mFlashMode) {
            case 0:
            case 1:
            case 2:
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case 3:
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                break;
        }
        state = STATE_PREVIEW;
        startRepeatingRequest(mCaptureCallback);
    }

    /**
     * Sends the AE precapture trigger exactly once. It sets START, applies the flash mode, moves
     * to STATE_WAITING_PRECAPTURE with a cleared counter, and sends a single capture. It then sets
     * the trigger back to IDLE before restarting the repeating request, so later frames do not
     * trigger again.
     */
    public final void runPrecaptureSequence() {
        previewRequestBuilder.set(
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        setAutoFlash(previewRequestBuilder, flashMode);
        state = STATE_WAITING_PRECAPTURE;
        errorCount = 0;
        // The single request has no callback. The state machine advances only from the repeating
        // results that mCaptureCallback receives after the restart below.
        startOneShotRequest();
        previewRequestBuilder.set(
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);

        startRepeatingRequest(mCaptureCallback);
    }

    /**
     * Mode 0 uses plain AE with the flash off, mode 1 always fires, mode 2 lets AE decide, and
     * mode 3 lights the torch. Modes 1 and 2 leave FLASH_MODE as the builder already holds it, and
     * other values change nothing.
     */
    public final void setAutoFlash(CaptureRequest.Builder builder, int flashMode) {
        switch (flashMode) {
            case 0:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case 1:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                break;
            case 2:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                break;
            case 3:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                break;
        }
    }

    /**
     * Handles focus-lock results for the plain state values 5 and 6, and ignores every other
     * state. In 5, a FOCUSED_LOCKED result moves to 6 and a NOT_FOCUSED_LOCKED result resets
     * focus. In 6, only PASSIVE_SCAN can trigger a reset, after 30 counted results. A null AF
     * state resets in either state after 20.
     */
    public final CameraCaptureSession.CaptureCallback mFocusLockCallback
            = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            processResult(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            processResult(result);
        }

        public final void processResult(CaptureResult result) {
            switch (state) {
                case 6: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);

                    if (afState == null) {
                        if (exceedsErrorLimit(AutoFitTextureView.this, 20)) {
                            resetFocus();
                        }
                        return;
                    }
                    switch (afState) {
                        case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                            if (DebugLog.debug) {
                                StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                                String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                                Log.d(DebugLog.tag, caller + " " + "lock4 CONTROL_AF_STATE_INACTIVE");
                            }
                            break;
                        case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                            if (DebugLog.debug) {
                                StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                                String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                                Log.d(DebugLog.tag, caller + " " + "lock4 CONTROL_AF_STATE_PASSIVE_SCAN");
                            }
                            if (exceedsErrorLimit(AutoFitTextureView.this, 30)) {
                                resetFocus();
                            }
                            break;
                        case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                            if (DebugLog.debug) {
                                StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                                String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                                Log.d(DebugLog.tag, caller + " " + "lock4 CONTROL_AF_STATE_FOCUSED_LOCKED");
                            }
                            break;
                        case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                            if (DebugLog.debug) {
                                StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                                String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                                Log.d(DebugLog.tag, caller + " " + "lock4 CONTROL_AF_STATE_NOT_FOCUSED_LOCKED");
                            }
                            break;
                        case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                            if (DebugLog.debug) {
                                StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                                String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                                Log.d(DebugLog.tag, caller + " " + "CONTROL_AF_STATE_PASSIVE_UNFOCUSED");
                            }
                            break;
                    }
                    break;
                }
                case 5: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState == null) {
                        if (exceedsErrorLimit(AutoFitTextureView.this, 20)) {
                            resetFocus();
                        }
                        return;
                    }
                    switch (afState) {
                        case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED: {
                            if (DebugLog.debug) {
                                StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                                String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                                Log.d(DebugLog.tag, caller + " " + "CONTROL_AF_STATE_FOCUSED_LOCKED");
                            }
                            // The state changes to 6 before the new repeating request goes out, so
                            // its results are already handled by the state 6 branch. The AF and AE
                            // regions already in the builder are kept, and only resetFocus puts
                            // back full-array regions.
                            state = 6;
                            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                            startRepeatingRequest(AutoFitTextureView.this.mFocusLockCallback);
                            break;
                        }
                        case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED: {
                            if (DebugLog.debug) {
                                StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                                String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                                Log.d(DebugLog.tag, caller + " " + "CONTROL_AF_STATE_NOT_FOCUSED_LOCKED");
                            }
                            resetFocus();
                            break;
                        }
                    }
                    break;
                }
            }
        }

        // Returns to STATE_PREVIEW with continuous AF and AE metering over the whole active array
        // at weight 1000, the largest MeteringRectangle weight. The pending hideFocusRunnable is
        // removed before it is posted again, so at most one is queued, 500 ms after the latest
        // reset.
        public final void resetFocus() {
            // The state returns to STATE_PREVIEW and the repeating request goes back to
            // mCaptureCallback, so the next photo starts from normal preview tracking.
            state = STATE_PREVIEW;
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            // The active array rectangle is in sensor coordinates starting at 0,0. That makes a
            // single rectangle over all of it a full-frame metering region.
            Rect activeArray = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            MeteringRectangle[] rectangles = {new MeteringRectangle(activeArray, 1000)};
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectangles);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, rectangles);
            startRepeatingRequest(AutoFitTextureView.this.mCaptureCallback);
            CameraFragment.TextureStateCallback textureCallback = (CameraFragment.TextureStateCallback) callback;
            CameraFragment fragment = textureCallback.fragment;
            fragment.mainHandler.removeCallbacks(fragment.hideFocusRunnable);
            CameraFragment delayedFragment = textureCallback.fragment;
            delayedFragment.mainHandler.postDelayed(delayedFragment.hideFocusRunnable, 500L);
        }
    };


    public interface PreviewCallback {
    }

    /**
     * A fixed upper bound for the zoom value. It does not read MAX_ZOOM_LEVEL or the camera's
     * digital zoom limit.
     */
    public int getMaxZoom() {
        return 5;
    }
    /**
     * Treats value as a step out of 100 of the crop margin allowed by the camera's maximum digital
     * zoom, cutting the same margin from each edge. Example: a 4000x3000 array with max zoom 4.0
     * gives margins 3000 and 2250. Value 20 gives cropW 30*20 = 600 and cropH 22*20 = 440, so the
     * crop is Rect(600, 440, 3400, 2560).
     */
    public void setZoom(int value) {
        float maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        Rect m = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int minW = (int) (m.width() / maxZoom);
        int minH = (int) (m.height() / maxZoom);
        int difW = m.width() - minW;
        int difH = m.height() - minH;
        // The division comes first, so the steps are truncated. A difH of 2250 gives 22 per step,
        // not 22.5.
        int cropW = difW / 100 * value;
        int cropH = difH / 100 * value;
        // Clearing the low two bits rounds the margin down to a multiple of 4. For example, 605
        // has low bits 1 and becomes 604.
        cropW -= cropW & 3;
        cropH -= cropH & 3;
        // Leaves the zoom unchanged when the margin would meet or pass the opposite edge, which
        // would make the rectangle empty or inverted. Example with the array above: value 100
        // gives cropW 3000, and 3000 >= 1000 returns.
        if (cropW >= (m.width() - cropW) || cropH >= (m.height() - cropH)) {
            return;
        }
        Rect zoom = new Rect(cropW, cropH, m.width() - cropW, m.height() - cropH);
        previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);
        startRepeatingRequest(mCaptureCallback);
    }
    /**
     * For facings 1 and then 0, it saves the index of the widest JPEG size for each of aspect
     * types 1 and 2. It then sets up the stored facing's camera: picture size, ImageReader,
     * preview size and the view ratio. A CameraAccessException finishes the activity. activity and
     * callback must both be set before this runs.
     */
    public final void setUpCameraOutputs() {
        try {
            CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            // A facing with no camera id or no stream map is skipped, and nothing is saved for it.
            for (int i = 1; i >= 0; i--) {
                String tempCameraId = CameraUtils.getCameraIdForFacing(activity, i);
                if (null == tempCameraId) {
                    continue;
                }
                StreamConfigurationMap map = manager.getCameraCharacteristics(tempCameraId).get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }
                Size[] choices = map.getOutputSizes(ImageFormat.JPEG);

                int ratio16_9Index = -1;
                int ratio4_3Index = -1;
                for(int j = 0;j < choices.length;j++){
                    Size option = choices[j];
                    // Only aspect types 1 and 2 are tracked. For each type the index of the widest
                    // size is kept, and the strict < means a later size of equal width does not
                    // replace the first.
                    switch (CameraUtils.getAspectRatioType(option.getWidth(),option.getHeight())) {
                        case 2:
                            if (ratio16_9Index == -1) {
                                if (DebugLog.debug) {
                                    StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                                    String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                                    Log.d(DebugLog.tag, caller + " " + "16:9 発見:" + j);
                                }
                                ratio16_9Index = j;
                            } else {
                                Size candidate = choices[ratio16_9Index];
                                if (candidate.getWidth() < option.getWidth()) {
                                    if (DebugLog.debug) {
                                        StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                                        String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                                        Log.d(DebugLog.tag, caller + " " + "16:9 更新した" + j);
                                    }
                                    ratio16_9Index = j;
                                } else {
                                    if (DebugLog.debug) {
                                        StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                                        String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                                        Log.d(DebugLog.tag, caller + " " + "16:9 更新しなかった" + j);
                                    }
                                }
                            }
                            break;
                        case 1:
                            if (ratio4_3Index == -1) {
                                if (DebugLog.debug) {
                                    StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                                    String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                                    Log.d(DebugLog.tag, caller + " " + "4:3 発見:" + j);
                                }
                                ratio4_3Index = j;
                            } else {
                                Size candidate = choices[ratio4_3Index];
                                if (candidate.getWidth() < option.getWidth()) {
                                    if (DebugLog.debug) {
                                        StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                                        String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                                        Log.d(DebugLog.tag, caller + " " + "4:3 更新した" + j);
                                    }
                                    ratio4_3Index = j;
                                } else {
                                    if (DebugLog.debug) {
                                        StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                                        String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                                        Log.d(DebugLog.tag, caller + " " + "4:3 更新しなかった" + j);
                                    }
                                }
                            }
                            break;
                    }
                }

                // The index is saved even when it is -1, so the lookup below can tell that the
                // ratio has no size.
                CameraUtils.saveSizeIndex(activity, i, 1, ratio4_3Index);
                CameraUtils.saveSizeIndex(activity, i, 2, ratio16_9Index);
            }

            // The camera actually opened is the one for the stored lens facing, not necessarily
            // the last one scanned above.
            int cameraNum = CameraUtils.getLensFacing(getContext());
            cameraId = CameraUtils.getCameraIdForFacing(activity, cameraNum);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            cameraCharacteristics = characteristics;

            int cameraPictureRatio = CameraUtils.getCameraAspectMode(getContext());
            int index;
            Size candidate;
            int tries = 0;
            // If the saved ratio has no size, the loop tries the other ratio, wrapping 2 back to
            // 1. Example: ratio 2 with index -1 becomes 3, then 1. When a ratio with a saved index
            // of at least 0 is found, that ratio is saved as the chosen one. If neither ratio has
            // one, the largest JPEG size is used and no ratio is saved.
            while (true) {

                index = CameraUtils.getPictureSizeIndex(getContext(), cameraNum, cameraPictureRatio);

                if(index == -1){
                    if (++tries >= 2) {
                        // tries reaches 2 only after both ratios returned -1. The largest-area
                        // JPEG size is then used, and the stored aspect mode is left as it was.
                        candidate = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new AreaComparator());
                        break;
                    }
                    cameraPictureRatio++;
                    if (cameraPictureRatio > 2) {
                        cameraPictureRatio = 1;
                    }
                    continue;
                }

                // The saved index points into the getOutputSizes list built in the loop above.
                // Both lists come from the same camera's map, so the index lines up.
                Size[] choices = map.getOutputSizes(ImageFormat.JPEG);
                candidate = choices[index];

                CameraUtils.setCameraAspectMode(getContext(),cameraPictureRatio);
                break;
            }

            DebugLog.logDebug("pictureSize:" + candidate);
            // The reader gets the chosen JPEG size, and its two buffers are released by ImageSaver
            // closing each image. The listener runs on the fragment's background handler.
            imageReader = ImageReader.newInstance(candidate.getWidth(), candidate.getHeight(),
                    ImageFormat.JPEG, /*maxImages*/2);
            imageReader.setOnImageAvailableListener(imageAvailableListener, ((CameraFragment.TextureStateCallback)callback).fragment.backgroundHandler);

            // Find out if we need to swap dimension to get the preview size relative to sensor
            // coordinate.
            int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            //noinspection ConstantConditions
            int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // The dimensions are swapped when the display and the sensor are a quarter turn apart.
            // Example: a phone at ROTATION_0 with sensor orientation 90 is swapped, so the screen
            // height is compared with the preview width. An invalid rotation is only logged and
            // leaves the flag false.
            boolean swappedDimensions = false;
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
            activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
            int rotatedPreviewWidth = ScreenSizeKt.getScreenWidth(activity);
            int rotatedPreviewHeight = ScreenSizeKt.getScreenHeight(activity);
            if (swappedDimensions) {
                rotatedPreviewWidth = ScreenSizeKt.getScreenHeight(activity);
                rotatedPreviewHeight = ScreenSizeKt.getScreenWidth(activity);
            }

            // The JPEG candidate is the ratio reference, so the preview gets the same aspect ratio
            // as the photo. Sizes are taken from the list the map reports for SurfaceTexture
            // output.
            previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                    rotatedPreviewWidth, rotatedPreviewHeight, candidate);
            DebugLog.logDebug("previewSize" + previewSize.toString());
            // We fit the aspect ratio of TextureView to the size of preview we picked.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the preview size is used as it is. requestLayout makes onMeasure
                // run again with the new ratio.
                int width = previewSize.getWidth();
                int height = previewSize.getHeight();
                if (width < 0 || height < 0) {
                    throw new IllegalArgumentException("Size cannot be negative.");
                }
                viewWidth = width;
                viewHeight = height;
                requestLayout();
            } else {
                // In portrait the two sides are swapped, so a 1440x1080 preview gives a ratio of
                // 1080:1440 for the upright view.
                int height = previewSize.getHeight();
                int width = previewSize.getWidth();
                if (height < 0 || width < 0) {
                    throw new IllegalArgumentException("Size cannot be negative.");
                }
                viewWidth = height;
                viewHeight = width;
                requestLayout();
            }
        } catch (CameraAccessException e) {
            String message = e.getLocalizedMessage();
            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
            String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
            Log.e(DebugLog.tag, caller + " " + message);
            activity.finish();
        }
    }
    /**
     * Stores the location for the next still capture and starts the precapture sequence, whichever
     * branch the flashState check takes. captureStillPicture reads the location later in the state
     * machine, so it sees this value.
     */
    public boolean setLocation(Location location) {
        this.location = location;
        if (flashState == 2) {
            runPrecaptureSequence();
        } else {
            runPrecaptureSequence();
        }
        return true;
    }

    /**
     * Refuses to start and only logs when the template holds AF_TRIGGER_START, since every
     * repeated frame would then carry the trigger. A closed session (IllegalStateException) and a
     * null session or callback (NullPointerException) are only logged. A CameraAccessException
     * becomes a RuntimeException. Callers set the state before calling, and that state stays set
     * even if no request goes out.
     */
    public final void startRepeatingRequest(CameraCaptureSession.CaptureCallback captureCallback) {

        if(previewRequestBuilder.get(CaptureRequest.CONTROL_AF_TRIGGER) == CaptureRequest.CONTROL_AF_TRIGGER_START){
            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
            String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
            Log.e(DebugLog.tag, caller + " " + "CONTROL_AF_TRIGGER_STARTを設定しないこと");
            return;
        }

        try {
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, ((CameraFragment.TextureStateCallback)callback).fragment.backgroundHandler);
        } catch (IllegalStateException e) {
            String message = "CameraDevice was already closed";
            if (DebugLog.debug) {
                StackTraceElement element = Thread.currentThread().getStackTrace()[3];
                String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
                Log.d(DebugLog.tag, caller + " " + message);
            }
        } catch (CameraAccessException e) {
            String message = e.getLocalizedMessage();
            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
            String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
            Log.e(DebugLog.tag, caller + " " + message);
            throw new RuntimeException("failed startRepeatingRequest:" + e.getLocalizedMessage());
        } catch (NullPointerException e) {
            String message = e.getLocalizedMessage();
            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
            String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
            Log.e(DebugLog.tag, caller + " " + message);
        }
    }
    /**
     * A null session makes this a no-op. The single request carries no callback, so its result is
     * never seen. Unlike startRepeatingRequest, it does not check the AF trigger, and an
     * IllegalStateException from a closed session propagates.
     */
    public final void startOneShotRequest() {
        CameraCaptureSession session = captureSession;
        if (null == session) {
            return;
        }
        try {
            session.capture(previewRequestBuilder.build(), null, ((CameraFragment.TextureStateCallback)callback).fragment.backgroundHandler);
        } catch (CameraAccessException e) {
            String message = e.getLocalizedMessage();
            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
            String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
            Log.e(DebugLog.tag, caller + " " + message);
            throw new RuntimeException("failed startOneShotRequest:" + e.getLocalizedMessage());
        }
    }
    /**
     * Returns the raw range from the camera's characteristics. Its bounds are the values that
     * setExposureConpensation accepts. cameraCharacteristics must already be set by
     * setUpCameraOutputs, and a camera that does not report the key fails at toString.
     */
    public Range<Integer> getExposureCompensationRange() {
        Range ranges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        String message = "ranges:" + ranges.toString();
        if (DebugLog.debug) {
            StackTraceElement element = Thread.currentThread().getStackTrace()[3];
            String caller = element.getFileName() + ":" + element.getMethodName() + ":" + element.getLineNumber();
            Log.d(DebugLog.tag, caller + " " + message);
        }
        return ranges;
    }
}
