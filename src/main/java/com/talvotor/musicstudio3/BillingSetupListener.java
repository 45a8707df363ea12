/*
 * Handles the end of in-app billing setup started by MusicStudioActivityHelper.setUpBilling: a
 * failed result is logged through logError, and a success with a live helper starts the owner's
 * inventory query.
 */
package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.billing.IabResult;
import com.talvotor.musicstudio3.billing.SetupFinishedListener;

final class BillingSetupListener implements SetupFinishedListener
{
	final MusicStudioActivityHelper owner;

	BillingSetupListener(MusicStudioActivityHelper owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onSetupFinished(IabResult result)
	{
		if (!result.isSuccess())
		{
			// There was a problem.
			MusicStudioActivityHelper.logError("Problem setting up in-app billing");
			return;
		}

		if (owner.billingHelper == null)
			return;

		owner.queryInventory();
	}
}
