package com.talvotor.musicstudio3;

/**
 * An instrument sold in a shop package; label is the instrument's display name, which the
 * purchase gate compares with the loaded instruments' labels.
 */
public class PackageItem {
	public String label;
}
