// Stand-in for the store's billing service (not the store itself): it answers unpaid. Setup
// completes once the service is bound, the inventory owns nothing and a purchase does not go
// through; only a test's own call to IabHelper.markOwnedForTest may mark a product owned.
package com.talvotor.musicstudio3.billing;

/** Called when a purchase flow ends; productId is null when nothing was bought. */
public interface BillingFinishedListener {
  void onIabPurchaseFinished(IabResult result, String productId);
}
