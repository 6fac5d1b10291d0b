/*
 * Refreshes the purchase button through whatever activityCallback the manager holds when invoked;
 * does nothing while it is null.
 */
package app.billing

import com.dalvirio.surya.android.simplecamera.gui.IABActivity

class FinishLambda(private val manager: IabManager) : () -> Any {
    override fun invoke(): Any {
        manager.activityCallback?.let {
            IABActivity.updatePurchaseButton((it as IABActivity.Callback).activity)
        }
        return Unit
    }
}
