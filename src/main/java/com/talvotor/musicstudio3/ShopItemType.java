package com.talvotor.musicstudio3;

/** The kinds of shop entries. */
public final class ShopItemType {
	public static final int PACKAGE = 1;
	public static final int INSTRUMENT = 2;

	private ShopItemType() {
	}
}
