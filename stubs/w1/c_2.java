// Stand-in for Google Play Billing 4.x BillingFlowParams (fields as the inlined launchBillingFlow uses them),
// which no registry serves.
package w1;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

public class c_2 {
    /** Has a package name of its own. */
    public boolean a;
    /** Obfuscated account id. */
    public String b;
    /** Old SKU and its purchase token. */
    public String c;
    public String d;
    /** Proration mode. */
    public int e;
    public ArrayList<SkuDetails> f;
    /** VR purchase flow. */
    public boolean g;
}
