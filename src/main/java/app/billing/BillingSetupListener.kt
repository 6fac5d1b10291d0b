/*
 * Turns the billing client's setup outcome into a yes or no for the listener, which must also be
 * an AdsListener or the cast throws ClassCastException.
 */
package app.billing

import app.ads.AdsListener
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

class BillingSetupListener(private val listener: IabManager.ConnectionListener) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Code 0 is "OK" in errorCodeToString; any other code, and any later disconnect, reports
        // false.
        if (0 == billingResult.responseCode) {
            (listener as AdsListener).onSetupResult(true)
        } else {
            (listener as AdsListener).onSetupResult(false)
        }
    }

    override fun onBillingServiceDisconnected() {
        (listener as AdsListener).onSetupResult(false)
    }
}
