// Stand-in for Google Play Billing 4.x (com.android.billingclient.api.SkuDetails), which no registry serves:
// product details parsed from their JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    /** The original JSON. */
    public final String a;
    /** The parsed JSON. */
    public final JSONObject b;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.a = jsonSkuDetails;
        // Empty or missing productId and type are accepted here, unlike Play Billing, whose
        // constructor throws IllegalArgumentException for an empty SKU or type.
        this.b = new JSONObject(jsonSkuDetails);
    }

    /** getSku(). */
    public String a() {
        return b.optString("productId");
    }

    /** getType(). */
    public String b() {
        return b.optString("type");
    }

    /** The package name of the product. */
    public String c() {
        return b.optString("packageName");
    }

    public String getSku() {
        return a();
    }

    public String getType() {
        return b();
    }

    public String getTitle() {
        return b.optString("title");
    }

    public String getPrice() {
        return b.optString("price");
    }

    public String getOriginalJson() {
        return a;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + a;
    }
}
