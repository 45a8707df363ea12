// Stand-in for the store's billing service (not the store itself): it answers unpaid. Setup
// completes once the service is bound, the inventory owns nothing and a purchase does not go
// through; only a test's own call to IabHelper.markOwnedForTest may mark a product owned.
package com.talvotor.musicstudio3.billing;

/** The outcome of a billing operation: a response code (0 = OK) and a message. */
public final class IabResult {
  public static final int OK = 0;
  public static final int ITEM_UNAVAILABLE = 4;

  public final int response;
  public final String message;

  public IabResult(int response, String message) {
    this.response = response;
    this.message = message;
  }

  public boolean isSuccess() {
    return response == OK;
  }

  @Override
  public String toString() {
    return message + " (response: " + response + ")";
  }
}
