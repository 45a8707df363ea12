// Stand-in for the store's billing service (not the store itself): it answers unpaid. Setup
// completes once the service is bound, the inventory owns nothing and a purchase does not go
// through; only a test's own call to IabHelper.markOwnedForTest may mark a product owned.
package com.talvotor.musicstudio3.billing;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The app's side of the billing service: setup state, inventory query and purchase flow. */
public final class IabHelper {
  // Products a test has marked owned; the stand-in store owns nothing else.
  private static final Set<String> ownedForTest = new HashSet<String>();

  public Context context;
  public final String signatureBase64;
  public boolean debugLog = true;
  public boolean setupDone;
  public boolean disposed;
  public ServiceConnection serviceConnection;
  boolean asyncInProgress;
  String asyncOperation = "";

  public IabHelper(Context context, String base64PublicKey) {
    this.context = context.getApplicationContext();
    this.signatureBase64 = base64PublicKey;
  }

  /** For tests only: the stand-in store reports this product as owned from now on. */
  public static void markOwnedForTest(String productId) {
    synchronized (ownedForTest) {
      ownedForTest.add(productId);
    }
  }

  /** For tests only: the stand-in store owns nothing again. */
  public static void clearOwnedForTest() {
    synchronized (ownedForTest) {
      ownedForTest.clear();
    }
  }

  public void checkNotDisposed() {
    if (disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
  }

  public void checkSetupDone(String operation) {
    if (!setupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
  }

  public synchronized void flagStartAsync(String operation) {
    if (asyncInProgress) {
      throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation(" + asyncOperation + ") is in progress.");
    }
    asyncOperation = operation;
    asyncInProgress = true;
    logDebug("Starting async operation: " + operation);
  }

  public synchronized void flagEndAsync() {
    logDebug("Ending async operation: " + asyncOperation);
    asyncOperation = "";
    asyncInProgress = false;
  }

  public void logDebug(String message) {
    if (debugLog) Log.d("IabHelper", message);
  }

  /** The owned products among the given ids. */
  public Inventory queryInventory(List<String> productIds) {
    final Inventory inventory = new Inventory();
    synchronized (ownedForTest) {
      for (String id : productIds) {
        if (ownedForTest.contains(id)) inventory.owned.add(id);
      }
    }
    return inventory;
  }

  /** Starts buying a product; the stand-in store lets no purchase go through. */
  public void launchPurchaseFlow(Activity activity, String productId, int requestCode, BillingFinishedListener listener) {
    checkNotDisposed();
    checkSetupDone("launchPurchaseFlow");
    flagStartAsync("launchPurchaseFlow");
    flagEndAsync();
    if (listener != null) {
      listener.onIabPurchaseFinished(new IabResult(IabResult.ITEM_UNAVAILABLE, "The purchase of " + productId + " did not go through."), null);
    }
  }
}
