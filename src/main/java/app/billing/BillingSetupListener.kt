package app.billing

import app.ads.AdsListener
import store.ConnectionStateListener
import store.ResponseResult

class BillingSetupListener(private val listener: IabManager.ConnectionListener) : ConnectionStateListener {
    override fun onSetupFinished(billingResult: ResponseResult) {
        if (0 == billingResult.responseCode) {
            (listener as AdsListener).onSetupResult(true)
        } else {
            (listener as AdsListener).onSetupResult(false)
        }
    }

    override fun onDisconnected() {
        (listener as AdsListener).onSetupResult(false)
    }
}
