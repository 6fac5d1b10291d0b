// Stand-in for Google Play Billing 4.x internal service connection of BillingClientImpl, which no registry
// serves. Binding fails on this host (no Play store), so it is only reached when a service is bound (a test
// playing the store).
package playbilling;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.vending.billing.IInAppBillingService;

public class BillingConnection implements ServiceConnection {
    private final BillingClientImpl client;
    private final BillingClientStateListener listener;

    public BillingConnection(BillingClientImpl client, BillingClientStateListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        client.f = service;
        // A Play billing service of API 9 or later can acknowledge purchases.
        client.k = service instanceof IInAppBillingService;
        client.a = 2;
        client.c.post(() -> listener.onBillingSetupFinished(BillingResult.newBuilder().setResponseCode(0).build()));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.f = null;
        client.a = 0;
        client.c.post(listener::onBillingServiceDisconnected);
    }
}
