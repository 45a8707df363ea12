// Stand-in for the store's billing service (not the store itself): it answers unpaid. Setup
// completes once the service is bound, the inventory owns nothing and a purchase does not go
// through; only a test's own call to IabHelper.markOwnedForTest may mark a product owned.
package com.talvotor.musicstudio3.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Finishes setup once the billing service is bound. */
public final class BillingServiceConnection implements ServiceConnection {
  final IabHelper helper;
  final SetupFinishedListener listener;

  public BillingServiceConnection(IabHelper helper, SetupFinishedListener listener) {
    this.helper = helper;
    this.listener = listener;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    if (helper.disposed) return;
    helper.logDebug("Billing service connected.");
    helper.setupDone = true;
    if (listener != null) listener.onSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    helper.logDebug("Billing service disconnected.");
  }
}
