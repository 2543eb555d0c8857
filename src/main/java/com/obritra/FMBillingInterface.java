/*
 * A contract of nine void billing methods covering product setup, purchase, restore,
 * acknowledgement and the results of verification; none returns a value, so any outcome must reach
 * callers some other way.
 */
package com.obritra;

public interface FMBillingInterface {
    void onDestroy();
    void handleAllPendingPurchases();
    void restorePurchases();
    void makePurchase(String id, boolean consumable);
    void setProductIds(String[] requestedProducts, String[] requestedProductsConsumable, int numberOfProducts);
    void requestProductsExecute();
    void acknowledgePurchase(String token, String productId, int secondsRetry);
    void onVerifiedIllegitimate(String purchaseToken, String productId);
    void onVerificationRequestFailed(String purchaseToken, String productId);
}
