/*
 * Wraps a BillingClient for two jobs: querying in-app product details and acknowledging purchases.
 * Both check in the same order: client ready, valid input, then scheduling the work with a 30000
 * ms timeout. Every outcome, including early failures, goes to one listener instead of being
 * thrown. billingClient must be assigned before either call, and activityCallback and skuDetails
 * are shared with the lambda classes that run afterwards.
 */
package app.billing

import android.text.TextUtils
import app.callbacks.AcknowledgeListener
import app.callbacks.CallbackDispatcher
import app.purchases.PurchasesQueryListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientImpl
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.internal.play_billing.zza
import com.google.android.gms.internal.play_billing.zzp
import store.AcknowledgeParams
import store.AcknowledgeTask
import store.BillingResponse
import store.TimeoutTask

class IabManager constructor() {
    init {
        if (DebugLog.debug) {
            DebugLog.logDebug("IabManagerがインスタンス化された");
        }
    }

    /**
     * Listener and ActivityCallback have no members; code that receives them casts them to the
     * concrete type it needs.
     */
    interface Listener

    interface ConnectionListener {
        fun onSetupResult(connected: Boolean)
    }

    interface ActivityCallback

    interface QueryCallback {
        fun onComplete(enabled: Boolean)
    }

    val observer = CallbackDispatcher(this)

    /**
     * Read at run time by the lambdas; while it is null, ErrorCodeLambda, FinishLambda and
     * PurchaseSuccessLambda do nothing.
     */
    @JvmField
    var activityCallback: ActivityCallback? = null

    /**
     * Must be set before querySkuDetails or acknowledgePurchase, and it must be a
     * BillingClientImpl because both methods cast it.
     */
    lateinit var billingClient: BillingClient

    /**
     * SkuDetailsLambda reads this with !!, so it must be non-null before that lambda runs.
     */
    @JvmField
    var skuDetails: SkuDetails? = null

    /**
     * "inapp" タイプの問い合わせを非同期で実行する
     */
    fun querySkuDetails(sku: String, callback: QueryCallback) {
        val onSkuDetailsResponse = PurchasesQueryListener(sku, this, callback)
        val client = billingClient as BillingClientImpl
        val skuType = "inapp"
        // A client that is not ready answers at once with SERVICE_DISCONNECTED, and nothing is
        // scheduled.
        if (!client.isReady()) {
            onSkuDetailsResponse.onQueryPurchasesResponse(BillingResponse.SERVICE_DISCONNECTED, zzp.zzg())
        } else if (TextUtils.isEmpty(skuType)) {
            zza.zzk("BillingClient", "Please provide a valid SKU type.")
            onSkuDetailsResponse.onQueryPurchasesResponse(BillingResponse.INVALID_SKU_TYPE, zzp.zzg())
        } else if (client.e(
                com.android.billingclient.api.c_2(client, skuType, onSkuDetailsResponse),
                30000L, TimeoutTask(onSkuDetailsResponse), client.b()
            ) == null
        ) {
            onSkuDetailsResponse.onQueryPurchasesResponse(client.d(), zzp.zzg())
        }
    }

    fun acknowledgePurchase(purchase: Purchase) {
        // A missing "acknowledged" flag counts as true, so only purchases explicitly marked false
        // go further.
        if (purchase.c.optBoolean("acknowledged", true)) {
            return
        }

        // "token" is tried first and "purchaseToken" second; an empty result is answered with
        // INVALID_PURCHASE_TOKEN below.
        val purchaseToken: String = purchase.c.optString(
            "token",
            purchase.c.optString("purchaseToken")
        ) ?: throw IllegalArgumentException("Purchase token must be set")

        val params = AcknowledgeParams()
        params.purchaseToken = purchaseToken

        val client = billingClient as BillingClientImpl
        // Results go to the shared AcknowledgeListener.INSTANCE, so the caller of this method gets
        // no direct reply.
        val listener = AcknowledgeListener.INSTANCE

        if (!client.isReady()) {
            listener.onAcknowledgePurchaseResponse(BillingResponse.SERVICE_DISCONNECTED)
        } else if (TextUtils.isEmpty(params.purchaseToken)) {
            zza.zzk("BillingClient", "Please provide a valid purchase token.")
            listener.onAcknowledgePurchaseResponse(BillingResponse.INVALID_PURCHASE_TOKEN)
        } else if (!client.k) {
            listener.onAcknowledgePurchaseResponse(BillingResponse.NOT_SUPPORTED)
        } else if (client.e(
                AcknowledgeTask(client, params, listener),
                30000L, TimeoutTask(listener), client.b()
            ) == null
        ) {
            listener.onAcknowledgePurchaseResponse(client.d())
        }
    }

    companion object {
        @JvmField
        var instance: IabManager? = null

        /**
         * Maps billing response codes to their names: for example, -3 gives "SERVICE_TIMEOUT" and
         * 12 gives "NETWORK_ERROR". A code with no branch, such as 9, throws RuntimeException.
         */
        fun errorCodeToString(manager: IabManager, errorCode: Int): String {
            return when (errorCode) {
                6 -> "ERROR"
                1 -> "USER_CANCELED"
                2 -> "SERVICE_UNAVAILABLE"
                3 -> "BILLING_UNAVAILABLE"
                4 -> "ITEM_UNAVAILABLE"
                5 -> "DEVELOPER_ERROR"
                -3 -> "SERVICE_TIMEOUT"
                -1 -> "SERVICE_DISCONNECTED"
                -2 -> "FEATURE_NOT_SUPPORTED"
                7 -> "ITEM_ALREADY_OWNED"
                8 -> "ITEM_NOT_OWNED"
                12 -> "NETWORK_ERROR"
                0 -> "OK"
                else -> throw RuntimeException("unknown errorCode")
            }
        }
    }
}
