/*
 * Through the manager's activityCallback, read at run time, passes the first sku with true to
 * AdPreferences.setPurchased and then refreshes the purchase button; with no callback nothing
 * happens.
 */
package app.billing

import app.prefs.AdPreferences
import com.android.billingclient.api.Purchase
import com.dalvirio.surya.android.simplecamera.gui.IABActivity

class PurchaseSuccessLambda(private val manager: IabManager, private val purchase: Purchase) :
    () -> Any {
    override fun invoke(): Any {
        manager.activityCallback?.let {
            // Only the first sku is used; an empty list makes first() throw
            // NoSuchElementException.
            val sku = purchase.skus.first()
            val callback = it as IABActivity.Callback
            DebugLog.logDebug("onPurchaseSuccess:" + sku)
            // 購入済みとして記録し、購入ボタンの表示を更新する
            AdPreferences.setPurchased(callback.activity, sku, true)
            IABActivity.updatePurchaseButton(callback.activity)
        }
        return Unit
    }
}
