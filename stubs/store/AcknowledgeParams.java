// Stand-in for Google Play Billing 4.x AcknowledgePurchaseParams, which no registry serves.
package store;

public class AcknowledgeParams {
    public String purchaseToken;
}
