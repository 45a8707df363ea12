package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.billing.BillingFinishedListener;
import com.talvotor.musicstudio3.billing.IabResult;

/**
 * Ends a purchase: a failed one is logged as an error; a bought package is marked owned and saved.
 */
final class BillingFinishedHandler implements BillingFinishedListener {
	final MusicStudioActivityHelper owner;

	BillingFinishedHandler(MusicStudioActivityHelper owner) {
		this.owner = owner;
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, String productId) {
		if (!result.isSuccess() || productId == null) {
			MusicStudioActivityHelper.logError("Error purchasing: " + result);
			return;
		}
		if (MusicStudioActivityHelper.markOwned(owner.findPackage(productId))) {
			owner.ownedProductIds.add(productId);
			owner.savePurchases();
		}
	}
}
