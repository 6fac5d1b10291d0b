// Stand-in for Google Play Billing 4.x (com.android.billingclient.api.ProxyBillingActivity), which no registry
// serves: it would start the Play purchase screen from the BUY_INTENT extra; with no Play store here
// it just closes.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;

public class ProxyBillingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
