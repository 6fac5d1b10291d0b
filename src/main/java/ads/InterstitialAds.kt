/*
 * Keeps a single app-wide interstitial ad loaded through the Google Mobile Ads SDK. loadAd starts
 * an asynchronous load. On success the ad is stored in interstitialAd and given an
 * InterstitialCallback carrying the same context, mode and unit ID, so it can load the next ad
 * after dismissal. On failure the field is cleared and an InterstitialRetry is posted to the main
 * thread after 30 seconds. interstitialAd is null whenever no loaded ad is waiting.
 */
package ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import app.billing.DebugLog

class InterstitialAds private constructor() {

    interface InterstitialListener

    var interstitialAd: InterstitialAd? = null
    var retryCount = 0
    var listener: InterstitialListener? = null

    fun loadAd(
        context: Context,
        testMode: Boolean,
        adUnitId: String
    ) {
        InterstitialAd.load(
            context,
            if (testMode) {
                "ca-app-pub-3940256099942544/1033173712" // テスト用ID
            } else {
                adUnitId
            },
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(
                    error: LoadAdError,
                ) {
                    super.onAdFailedToLoad(error)
                    // When the debug flag is on, this logs the class and method found three frames
                    // up the current stack.
                    if (DebugLog.debug) Log.d(DebugLog.tag, "${Thread.currentThread().stackTrace[3].className}::${Thread.currentThread().stackTrace[3].methodName} interstitial: onAdFailedToLoad()")

                    interstitialAd = null
                    // The 30000 ms delay spaces out retries, and the posted runnable holds this
                    // holder and the context until it runs.
                    Handler(Looper.getMainLooper()).postDelayed(InterstitialRetry(
                        this@InterstitialAds, context, testMode, adUnitId), 30000) //ms
                }

                override fun onAdLoaded(
                    ad: InterstitialAd,
                ) {
                    super.onAdLoaded(ad)
                    if (DebugLog.debug) Log.d(DebugLog.tag, "${Thread.currentThread().stackTrace[3].className}::${Thread.currentThread().stackTrace[3].methodName} interstitial: onAdLoaded()")

                    interstitialAd = ad
                    ad.fullScreenContentCallback = InterstitialCallback(
                        this@InterstitialAds, context, testMode, adUnitId)
                }
            }
        )
    }

    companion object {
        /** The one interstitial holder of the app. */
        @JvmField
        val instance = InterstitialAds()
    }
}
