/*
 * Refreshes the purchase button for the activity of listener, which must be an
 * IABActivity.Callback.
 */
package app.billing

import com.dalvirio.surya.android.simplecamera.gui.IABActivity

class CloseLambda(private val listener: IabManager.ActivityCallback) : () -> Any {
    override fun invoke(): Any {
        IABActivity.updatePurchaseButton((listener as IABActivity.Callback).activity)
        return Unit
    }
}
