/*
 * Static accessors over one private SharedPreferences file. Every getter falls back to a fixed
 * default when its key is absent. Setters use apply, so the in-memory value changes at once and
 * the disk write happens in the background.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings in the "static_preference" file; writers lock on this class. A purchase is
 * stored under its SKU, so isPurchased("remove_ads") reads what setBoolean("remove_ads") and
 * setPurchased("remove_ads") write.
 */
public final class AdPreferences {
    private AdPreferences() {
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means any Context passed in, activity or service,
        // reaches the same file.
        return context.getApplicationContext().getSharedPreferences("static_preference", Context.MODE_PRIVATE);
    }

    public static synchronized boolean getBoolean(Context context, String key) {
        // An unknown key, such as a purchase that was never stored, reads as false.
        return prefs(context).getBoolean(key, false);
    }

    public static synchronized void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean isPurchased(Context context, String sku) {
        return getBoolean(context, sku);
    }

    /**
     * The boxed Boolean is unboxed for setBoolean, so passing null throws NullPointerException.
     */
    public static void setPurchased(Context context, String sku, Boolean purchased) {
        setBoolean(context, sku, purchased);
    }

    /** Whether photos get the location (geotag); set on when location permission is granted. */
    public static synchronized boolean isGeotagEnabled(Context context) {
        return prefs(context).getBoolean("geotag", false);
    }

    public static void setGeotagEnabled(Context context, boolean enabled) {
        setBoolean(context, "geotag", enabled);
    }

    public static synchronized boolean isVibrationEnabled(Context context) {
        // Vibration is the one boolean here that defaults to on when it was never set.
        return prefs(context).getBoolean("vibration", true);
    }

    public static void setVibrationEnabled(Context context, boolean enabled) {
        setBoolean(context, "vibration", enabled);
    }

    /** Zoom bar type: 0 or 1. */
    public static synchronized int getZoomBarType(Context context) {
        return prefs(context).getInt("zoom_bar_type", 0);
    }

    public static synchronized void setZoomBarType(Context context, int type) {
        prefs(context).edit().putInt("zoom_bar_type", type).apply();
    }

    /** The widget's icon, as chosen in the settings. */
    public static synchronized int getWidgetIconIndex(Context context) {
        return prefs(context).getInt("widget_icon_index", 0);
    }

    /** The screen's current orientation (Configuration.ORIENTATION_*). */
    public static int getOrientation(Context context) {
        // Reads the live configuration, not the preference file, so the value follows rotation
        // without being stored.
        return context.getResources().getConfiguration().orientation;
    }
}
