// Stand-in for Google Play Billing 4.x (com.android.billingclient.api.BillingResult), which no registry serves.
package com.android.billingclient.api;

public final class BillingResult {
    private int responseCode;
    private String debugMessage = "";

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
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

        public Builder setDebugMessage(String debugMessage) {
            result.debugMessage = debugMessage;
            return this;
        }

        public BillingResult build() {
            BillingResult built = new BillingResult();
            built.responseCode = result.responseCode;
            built.debugMessage = result.debugMessage;
            return built;
        }
    }

    static BillingResult of(int responseCode, String debugMessage) {
        return newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }
}
