// Stand-in for Google Play Billing 4.x (com.android.billingclient.api.BillingResult), which no registry serves.
package com.android.billingclient.api;

public final class BillingResult {
    /**
     * Only a response code is kept, unlike the library's BillingResult, which also carries a debug
     * message.
     */
    private int responseCode;

    public int getResponseCode() {
        return responseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            result.responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            BillingResult built = new BillingResult();
            built.responseCode = result.responseCode;
            return built;
        }
    }
}
