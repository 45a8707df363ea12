/*
 * Handles the store's inventory query result: each package in owner.packages whose product id the
 * inventory reports as purchased is marked owned and its id recorded.
 */
package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.billing.IabResult;
import com.talvotor.musicstudio3.billing.Inventory;
import com.talvotor.musicstudio3.billing.InventoryFinishedListener;

import java.util.Iterator;

/**
 * Marks the packages the store reports as owned and saves them; a failed query changes nothing.
 */
final class InventoryFinishedHandler implements InventoryFinishedListener {
	final MusicStudioActivityHelper owner;

	InventoryFinishedHandler(MusicStudioActivityHelper owner) {
		this.owner = owner;
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		// A null inventory is treated as a failure, so nothing is marked or saved.
		if (!result.isSuccess() || inventory == null) {
			MusicStudioActivityHelper.logError("Failed to query inventory: " + result);
			return;
		}
		for (Iterator i = owner.packages.iterator(); i.hasNext();) {
			ShopItem p = (ShopItem) i.next();
			if (inventory.hasPurchase(p.productId)) {
				MusicStudioActivityHelper.markOwned(p);
				owner.ownedProductIds.add(p.productId);
			}
		}
		// Saved once after the loop, even when no package matched.
		owner.savePurchases();
	}
}
