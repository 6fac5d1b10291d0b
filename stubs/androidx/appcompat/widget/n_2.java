// Stand-in for Google Play Billing 4.x internal broadcast manager held by BillingClientImpl.d (the code names
// it androidx.appcompat.widget.n_2), which no registry serves: the context and the purchases-updated
// receiver.
package androidx.appcompat.widget;

import android.content.Context;

import com.android.billingclient.api.PurchasesUpdatedListener;

import playbilling.PurchaseReceiver;

public class n_2 {
    public final Object c;
    public final Object d_4;

    public n_2(Context context, PurchasesUpdatedListener listener) {
        this.c = context;
        this.d_4 = new PurchaseReceiver(this, listener);
    }
}
