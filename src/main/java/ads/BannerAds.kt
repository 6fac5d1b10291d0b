/*
 * Places one adaptive anchored banner into a caller-supplied container and keeps it alive across
 * calls. The first call to showBanner builds the AdView and picks the test unit ID or the
 * configured one from the companion fields. It sizes the view to the container width in dp, starts
 * loading and attaches it; later calls only resume it. The companion fields must be set before
 * that first call, because they are read only then.
 */
package ads

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.Size
import android.view.WindowManager
import android.widget.FrameLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

class BannerAds {
    @JvmField
    var adView: AdView? = null

    fun showBanner(
        activity: Activity,
        adContainer: FrameLayout) {
        // The view is created only while null, so it is added to a container once and a different
        // container passed later is ignored.
        if (adView == null) {
            adView = AdView(activity).also {
                it.adUnitId = if (testMode) {
                    "ca-app-pub-3940256099942544/6300978111" // テスト用ID
                } else {
                    adUnitId
                }
                // When the container has not been laid out yet, fall back to the window width
                it.setAdSize(
                    AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                        activity,
                        ((if (adContainer.width.toFloat() == 0f) {
                            (if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT) {
                                val windowMetrics = activity.windowManager.currentWindowMetrics
                                Size(windowMetrics.bounds.width(), windowMetrics.bounds.height()).width
                            } else {
                                // Before API 30 the width comes from the default display's size in
                                // pixels.
                                val display = activity.applicationContext
                                    .getSystemService(Context.WINDOW_SERVICE)
                                        as WindowManager
                                val outMetrics = Point()
                                @Suppress("DEPRECATION")
                                display.defaultDisplay.getSize(outMetrics)
                                outMetrics.x
                            }).toFloat()
                        } else {
                            // The pixel width is divided by density and truncated to dp, e.g. 1080
                            // px at density 2.75 gives 392.7, so 392 dp.
                            adContainer.width.toFloat()
                        }) / activity.resources.displayMetrics.density).toInt()
                    )
                )
                val adRequest = AdRequest.Builder().build()
                it.loadAd(adRequest)
                adContainer.addView(it)
            }
        }
        adView?.resume()
    }

    companion object {
        @JvmField
        var testMode = false
        @JvmField
        var adUnitId = ""
    }
}
