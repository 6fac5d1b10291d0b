// Stand-in for the Play store's in-app billing service (the AIDL interface that Play Billing binds with
// com.android.vending.billing.InAppBillingService.BIND), which no registry serves. Nothing here implements it:
// this host has no Play store; only a test may bind one, to play the store.
package com.android.vending.billing;

import android.os.Bundle;

public interface IInAppBillingService {
    /** Owned purchases of a type: RESPONSE_CODE and INAPP_PURCHASE_DATA_LIST. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    /** Product details of the ITEM_ID_LIST in skusBundle: RESPONSE_CODE and DETAILS_LIST (JSON strings). */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);

    /** The purchase screen for one product: RESPONSE_CODE and BUY_INTENT (a PendingIntent). */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    /** Acknowledges a purchase: RESPONSE_CODE. */
    Bundle acknowledgePurchase(int apiVersion, String packageName, String purchaseToken, Bundle extraParams);
}
