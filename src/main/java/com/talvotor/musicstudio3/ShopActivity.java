/*
 * Lists the helper's shop packages as rows built in code. Each row has a text block plus Preview
 * and Buy buttons. The list is rebuilt on every resume, and again after each buy. helper is a
 * static that must be set before the activity starts, since onResume and onPause use it at once.
 * Status messages share Events.textEvent38.text with the billing flow.
 */
package com.talvotor.musicstudio3;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * The shop, opened from the instruments screen's Shop row: the helper's packages with title,
 * description, price or owned, a preview of each and a buy button.
 */
public class ShopActivity extends Activity {
	// Set by AppModel when it creates the helper
	static MusicStudioActivityHelper helper;

	/**
	 * Request code handed to the billing helper to tag this purchase flow.
	 */
	static final int PURCHASE_REQUEST = 10001;

	LinearLayout list;
	TextView status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop);
		list = (LinearLayout) findViewById(R.id.shopList);
		status = (TextView) findViewById(R.id.shopStatus);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showPackages();
	}

	@Override
	protected void onPause() {
		helper.stopPreview();
		super.onPause();
	}

	void showPackages() {
		// Clears the old rows first, so repeated calls from onResume and buy don't stack
		// duplicates.
		list.removeAllViews();
		for (Object item : helper.packages) {
			final ShopItem p = (ShopItem) item;
			final LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			final TextView text = new TextView(this);
			text.setText(p.title + "\n" + p.description + "\n"
					+ (p.owned ? "Owned" : p.priceLabel != null ? p.priceLabel : "Price not available"));
			// Zero width with weight 1 lets the text take all the space the two buttons leave.
			row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			final Button preview = new Button(this);
			preview.setText("Preview");
			preview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					preview(p);
				}
			});
			row.addView(preview);
			final Button buy = new Button(this);
			buy.setText("Buy");
			// Owned packages keep Preview but can't be bought again.
			buy.setEnabled(!p.owned);
			buy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buy(p);
				}
			});
			row.addView(buy);
			list.addView(row);
		}
	}

	// A package plays the preview of its first instrument: <previews folder>/<preview name>.mp3
	void preview(ShopItem p) {
		helper.stopPreview();
		// Only the first item is previewed; a package with an empty items list throws
		// IndexOutOfBoundsException here.
		final ShopItem first = (ShopItem) p.items.get(0);
		final String path = new File(helper.settings.audioEngine.previewsDir, first.previewSound).getPath();
		if (helper.playPreview(path)) {
			helper.currentPreviewPath = path;
			status.setText("Preview: " + first.title);
		} else {
			MusicStudioActivityHelper.logError("No preview for " + first.title + " (" + path + ".mp3)");
			status.setText(Events.textEvent38.text);
		}
	}

	void buy(ShopItem p) {
		if (helper.billingHelper == null || !helper.billingHelper.setupDone) {
			MusicStudioActivityHelper.logError("In-app billing is not available");
		} else {
			// Cleared before the purchase starts, so the status line below shows only text set
			// during this flow.
			Events.textEvent38.text = null;
			helper.billingHelper.launchPurchaseFlow(this, p.productId, PURCHASE_REQUEST, helper.billingListener);
		}
		// A package already owned shows "bought"; otherwise the status shows whatever the flow
		// left in the shared text. A null there shows as empty text.
		status.setText(p.owned ? p.title + " bought" : Events.textEvent38.text);
		showPackages();
	}
}
