/*
 * Gives pixel sizes of the action bar and the screen for an Activity. The width and height helpers
 * choose by SDK level: from API 30 they use the activity's current window bounds, and below it the
 * size of the default display from the window service.
 */
package app.billing

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.Size
import android.util.TypedValue
import android.view.Display
import android.view.WindowManager
import android.view.WindowMetrics
import androidx.annotation.RequiresApi

/**
 * Returns the action bar height in pixels, or 0 when the theme does not define it.
 */
fun getActionBarHeight(activity: Activity): Int {
    val additionalTypedValue = TypedValue()
    return if (activity.getTheme()
            .resolveAttribute(android.R.attr.actionBarSize, additionalTypedValue, true)
    ) {
        // Converts the resolved dimension with the display density: for example, 56dp at density
        // 2.0 gives 112 pixels.
        TypedValue.complexToDimensionPixelSize(
            additionalTypedValue.data,
            activity.resources.displayMetrics
        );
    } else {
        0
    }
}


@RequiresApi(30)
fun getWindowSize(activity: Activity): Size {
    val currentWindowMetrics: WindowMetrics = activity.windowManager.currentWindowMetrics
    return Size(
        currentWindowMetrics.bounds.width(),
        currentWindowMetrics.bounds.height()
    )
}

/**
 * Returns the default display of the window service.
 */
@Suppress("DEPRECATION")
fun getDefaultDisplay2(context: Context): Display {
    // Looked up from the given context; the screen helpers pass the application context, not the
    // activity.
    val wm: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    return wm.getDefaultDisplay()
}


/**
 * Returns the screen height in pixels.
 */
fun getScreenHeight(activity: Activity): Int {
    if (30 <= Build.VERSION.SDK_INT) {
        return getWindowSize(activity).height
    } else {
        val outSize = Point()
        // If no display is returned, outSize stays at 0, so the result is 0.
        val display: Display? = getDefaultDisplay2(activity.applicationContext)
        display?.getSize(outSize)
        return outSize.y
    }
}


/**
 * Returns the screen width in pixels.
 */
fun getScreenWidth(activity: Activity): Int {
    if (30 <= Build.VERSION.SDK_INT) {
        return getWindowSize(activity).width;
    } else {
        val outSize: Point = Point()
        val display: Display? = getDefaultDisplay2(activity.applicationContext)
        display?.getSize(outSize)
        return outSize.x
    }
}
