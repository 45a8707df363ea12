package com.talvotor.musicstudio3;

/**
 * An instrument sold in a shop package; label is the instrument's display name.
 */
public final class PackageItem {
	public String label;

	public PackageItem(String label) {
		this.label = label;
	}
}
