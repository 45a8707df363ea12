// Stand-in for the store's billing service (not the store itself): it answers unpaid. Setup
// completes once the service is bound, the inventory owns nothing and a purchase does not go
// through; only a test's own call to IabHelper.markOwnedForTest may mark a product owned.
package com.talvotor.musicstudio3.billing;

/** Called once billing setup has finished, successfully or not. */
public interface SetupFinishedListener {
  void onSetupFinished(IabResult result);
}
