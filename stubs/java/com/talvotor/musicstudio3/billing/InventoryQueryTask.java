// Stand-in for the store's billing service (not the store itself): it answers unpaid. Setup
// completes once the service is bound, the inventory owns nothing and a purchase does not go
// through; only a test's own call to IabHelper.markOwnedForTest may mark a product owned.
package com.talvotor.musicstudio3.billing;

import android.os.Handler;

import java.util.ArrayList;

/** Queries the owned products on a background thread and posts the result through the handler. */
public final class InventoryQueryTask implements Runnable {
  final IabHelper helper;
  final ArrayList<String> skus;
  final InventoryFinishedListener listener;
  final Handler handler;

  public InventoryQueryTask(IabHelper helper, ArrayList<String> skus, InventoryFinishedListener listener, Handler handler) {
    this.helper = helper;
    this.skus = skus;
    this.listener = listener;
    this.handler = handler;
  }

  @Override
  public void run() {
    final Inventory inventory = helper.queryInventory(skus);
    helper.flagEndAsync();
    if (listener == null || helper.disposed) return;
    handler.post(new Runnable() {
      @Override
      public void run() {
        listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory);
      }
    });
  }
}
