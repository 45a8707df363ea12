package com.talvotor.musicstudio3;

import java.util.ArrayList;

/**
 * A shop entry: a package that can be bought, or one instrument listed under a package (empty
 * productId). price and priceLabel stay null until the store tells a price.
 */
public final class ShopItem {
	public String productId;
	public String title;
	public int type;
	public String price;
	public String priceLabel;
	public String description;
	public String icon;
	public boolean highlighted;
	public String previewSound;
	public int instrumentCount;
	public int packageIndex;
	public final ArrayList items = new ArrayList();
	public boolean owned;
	public boolean downloaded;

	ShopItem(MusicStudioActivityHelper owner) {
	}
}
