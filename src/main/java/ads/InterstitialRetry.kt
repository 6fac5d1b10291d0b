/*
 * Runnable that repeats one interstitial load: each time it is posted, run passes the context,
 * test flag and ad unit it was built with to owner.loadAd.
 */
package ads

import android.content.Context

/** Loads the interstitial again with the same arguments (posted 30 s after a failed load). */
class InterstitialRetry(
    private val owner: InterstitialAds,
    private val context: Context,
    private val testMode: Boolean,
    private val adUnitId: String
) : Runnable {
    override fun run() {
        owner.loadAd(context, testMode, adUnitId)
    }
}
