// Stand-in for Google Play Billing 4.x internal service connection of BillingClientImpl, which no registry
// serves. Binding fails on this host (no Play store), so it is only reached when a service is bound.
package playbilling;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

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
