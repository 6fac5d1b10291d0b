/*
 * Reacts to the full-screen lifecycle of an interstitial owned by InterstitialAds. Showing clears
 * the owner's stored ad. Dismissal starts loading the next one with the saved settings and, when a
 * listener is registered, shows a long snackbar with a details action whose text is forced to
 * white. A failure to show is only logged.
 */
package ads

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.dalvirio.surya.android.simplecamera.R
import app.billing.DebugLog
import app.camera.ButtonClickListener
import app.camera.RemoveAdsListener

class InterstitialCallback(
    private val owner: InterstitialAds,
    private val context: Context,
    private val testMode: Boolean,
    private val adUnitId: String
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        if (DebugLog.debug) Log.d(DebugLog.tag, "${Thread.currentThread().stackTrace[3].className}::${Thread.currentThread().stackTrace[3].methodName} Ad was dismissed.")
        // Reloading here, after onAdShowedFullScreenContent has cleared the field, keeps an ad
        // ready for the next show.
        owner.loadAd(context, testMode, adUnitId)
        if(owner.listener != null) {
            (owner.listener as RemoveAdsListener).activity.also { activity ->
                val snackbar = Snackbar.make(
                    activity.window.decorView.findViewById<View>(android.R.id.content)!!,
                    activity.getString(R.string.snackbar_message),
                    Snackbar.LENGTH_LONG
                )
                    .setAction(activity.getString(R.string.snackbar_detail),
                        ButtonClickListener(
                            activity
                        )
                    )
                ((snackbar.view as ViewGroup).getChildAt(0) as SnackbarContentLayout)
                    .actionView
                    .setTextColor(Color.WHITE)
                snackbar.show()
            }
        }
    }
    /**
     * The stored ad is left in place, and no reload starts here.
     */
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        if (DebugLog.debug) Log.d(DebugLog.tag, "${Thread.currentThread().stackTrace[3].className}::${Thread.currentThread().stackTrace[3].methodName} Ad failed to show.")
    }
    override fun onAdShowedFullScreenContent() {
        if (DebugLog.debug) Log.d(DebugLog.tag, "${Thread.currentThread().stackTrace[3].className}::${Thread.currentThread().stackTrace[3].methodName} Ad showed fullscreen content.")
        // A shown interstitial cannot be shown again, so the holder drops it until the next load
        // completes.
        owner.interstitialAd = null
    }
}
