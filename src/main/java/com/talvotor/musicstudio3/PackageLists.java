package com.talvotor.musicstudio3;

import java.util.ArrayList;

/**
 * The shop's instrument lists per package (AppModel.undoManager), which InstrumentManager's
 * purchase gate reads: an instrument listed here plays only when a package holding it is owned.
 */
public final class PackageLists {
	public final ArrayList<PackageItem> allInOneItems = new ArrayList<PackageItem>();
	public final ArrayList<PackageItem> classicItems = new ArrayList<PackageItem>();
	public final ArrayList<PackageItem> bandItems = new ArrayList<PackageItem>();
	public final ArrayList<PackageItem> electroItems = new ArrayList<PackageItem>();
	public final ArrayList<PackageItem> worldItems = new ArrayList<PackageItem>();
}
