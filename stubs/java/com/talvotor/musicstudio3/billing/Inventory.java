// Stand-in for the store's billing service (not the store itself): it answers unpaid. Setup
// completes once the service is bound, the inventory owns nothing and a purchase does not go
// through; only a test's own call to IabHelper.markOwnedForTest may mark a product owned.
package com.talvotor.musicstudio3.billing;

import java.util.HashSet;
import java.util.Set;

/** The products the store reports as owned. */
public final class Inventory {
  final Set<String> owned = new HashSet<String>();

  public boolean hasPurchase(String productId) {
    return owned.contains(productId);
  }
}
