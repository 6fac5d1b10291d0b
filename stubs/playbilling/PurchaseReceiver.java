// Stand-in for Google Play Billing 4.x internal receiver of com.android.vending.billing.PURCHASES_UPDATED,
// which no registry serves: it hands the broadcast's response code and purchases to the listener.
package playbilling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.n_2;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

public class PurchaseReceiver extends BroadcastReceiver {
    public final n_2 manager;
    public final PurchasesUpdatedListener listener;
    public boolean registered;

    public PurchaseReceiver(n_2 manager, PurchasesUpdatedListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        int code = extras == null ? 6 : extras.getInt("RESPONSE_CODE", 6);
        List<Purchase> purchases = new ArrayList<>();
        ArrayList<String> data = extras == null ? null : extras.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                try {
                    purchases.add(new Purchase(data.get(i)));
                } catch (Exception ex) {
                    code = 6;
                }
            }
        }
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), purchases.isEmpty() ? null : purchases);
    }
}
