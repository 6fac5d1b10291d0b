/*
 * Stateless helpers in two groups. Preference accessors on the shared "static_preference" file
 * have a fixed default in each getter and use apply in each setter. Capability queries resolve a
 * lens facing to a camera id through CameraManager and read one characteristic, so a device
 * without that lens answers false rather than failing. getJpegOrientation is pure arithmetic on
 * the angles passed in.
 */
package app.ui;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The camera settings kept in "static_preference" (lens facing, picture aspect, the chosen JPEG size
 * per lens and aspect) and the Camera2 capability questions asked of a lens.
 */
public final class CameraUtils {
    private CameraUtils() {
    }

    private static android.content.SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("static_preference", Context.MODE_PRIVATE);
    }

    /** The id of the first camera with the lens facing (CameraMetadata.LENS_FACING_*), or null when there is none. */
    public static String getCameraIdForFacing(Context context, int facing) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Ids are checked in the order CameraManager lists them, so with two lenses of the
            // same facing the first one listed wins.
            for (String id : manager.getCameraIdList()) {
                Integer lens = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // lens == facing unboxes the Integer; checking for null first avoids a
                // NullPointerException when the key is absent.
                if (lens != null && lens == facing) {
                    return id;
                }
            }
        } catch (CameraAccessException e) {
            // A CameraAccessException during the scan reads the same as having no such lens.
            return null;
        }
        return null;
    }

    /** The stored lens facing: LENS_FACING_BACK (1, the default) or LENS_FACING_FRONT (0). */
    public static synchronized int getLensFacing(Context context) {
        return prefs(context).getInt("camera_lens_facing", CameraMetadata.LENS_FACING_BACK);
    }

    public static synchronized void setCameraId(Context context, int facing) {
        prefs(context).edit().putInt("camera_lens_facing", facing).apply();
    }

    /** 1 for a 4:3 size, 2 for 16:9, 0 for any other ratio (either orientation). */
    public static int getAspectRatioType(int width, int height) {
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        // Cross-multiplying keeps the test in integers: 4032x3024 gives 12096 both ways, so type
        // 1, and 1920x1080 gives 17280 = 17280 in the 16:9 test below, so type 2.
        if (longSide * 3 == shortSide * 4) {
            return 1;
        }
        if (longSide * 9 == shortSide * 16) {
            return 2;
        }
        return 0;
    }

    /** Stores the JPEG size index chosen for the lens facing and aspect type; -1 means none. */
    public static synchronized void saveSizeIndex(Context context, int facing, int aspectType, int index) {
        // The key joins facing and aspect, so back (1) at 16:9 (2) is stored as
        // picture_size_index_1_2, and each pair keeps its own choice.
        prefs(context).edit().putInt("picture_size_index_" + facing + "_" + aspectType, index).apply();
    }

    /** The stored JPEG size index for the lens facing and aspect type, or -1. */
    public static synchronized int getPictureSizeIndex(Context context, int facing, int aspectType) {
        return prefs(context).getInt("picture_size_index_" + facing + "_" + aspectType, -1);
    }

    /** The stored picture aspect: 1 = 4:3 (the default), 2 = 16:9. */
    public static synchronized int getCameraAspectMode(Context context) {
        return prefs(context).getInt("picture_aspect", 1);
    }

    public static synchronized void setCameraAspectMode(Context context, int aspectType) {
        prefs(context).edit().putInt("picture_aspect", aspectType).apply();
    }

    /** A new, not yet existing JPEG file named by the time in the public pictures folder. */
    public static File createImageFile() throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SimpleCamera");
        // Throws only when the folder is absent and mkdirs fails; a folder that already exists is
        // reused.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // Locale.US keeps the digits ASCII whatever the device locale, and the milliseconds
        // separate shots taken in the same second. The File is only named here; nothing is written
        // to disk.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        return new File(dir, name);
    }

    /**
     * The JPEG rotation for the controls' turn (SensorOrientationTracker.lastOrientation, degrees,
     * rounded to a multiple of 90: the opposite of the device's clockwise turn) and the sensor
     * orientation; a front lens (mirror) turns the other way.
     */
    public static int getJpegOrientation(int controlsOrientation, int sensorOrientation, boolean mirror, boolean unused) {
        // Rounds to the nearest quarter turn and then takes 360 minus it. For example, 80 gives
        // (125/90)*90 = 90, so device is 270. An input of 350 rounds to 360, the inner % 360 turns
        // that into 0, and the outer % 360 folds 360 - 0 back to 0.
        int device = (360 - ((controlsOrientation + 45) / 90 * 90) % 360) % 360;
        if (mirror) {
            device = -device;
        }
        // A back lens with sensor 90 and device 270 gives (90+270+360)%360 = 0. Mirrored, with
        // sensor 270 and device 90 negated, it gives (270-90+360)%360 = 180; the added 360 keeps
        // the sum positive.
        return (sensorOrientation + device + 360) % 360;
    }

    private static CameraCharacteristics characteristics(Context context, int facing) throws CameraAccessException {
        String id = getCameraIdForFacing(context, facing);
        // Having no lens of that facing gives null, which every capability check below treats as
        // unsupported.
        if (id == null) {
            return null;
        }
        return ((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).getCameraCharacteristics(id);
    }

    /** Whether the lens offers the auto-focus mode (CaptureRequest.CONTROL_AF_MODE_*). */
    public static boolean isAfModeSupported(Context context, int facing, int mode) throws CameraAccessException {
        CameraCharacteristics c = characteristics(context, facing);
        int[] modes = c == null ? null : c.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes != null) {
            for (int m : modes) {
                if (m == mode) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isZoomSupported(Context context, int facing) throws CameraAccessException {
        CameraCharacteristics c = characteristics(context, facing);
        Float zoom = c == null ? null : c.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // A maximum digital zoom of 1.0 means no zoom, so only values above 1 count.
        return zoom != null && zoom > 1f;
    }

    public static boolean isFlashSupported(Context context, int facing) throws CameraAccessException {
        CameraCharacteristics c = characteristics(context, facing);
        Boolean flash = c == null ? null : c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        return flash != null && flash;
    }

    /** Whether the lens exists and its Camera2 support is more than LEGACY. */
    public static boolean canUseCamera2(Context context, int facing) throws CameraAccessException {
        CameraCharacteristics c = characteristics(context, facing);
        Integer level = c == null ? null : c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        // Any reported level other than LEGACY, such as LIMITED, FULL, LEVEL_3 or EXTERNAL, counts
        // as usable.
        return level != null && level != CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
    }
}
