package com.talvotor.musicstudio3;

/**
 * The shop's entry for one instrument of a package: icon name, display name and the id its
 * preview sound is named after.
 */
public final class Instrument extends PackageItem {
	public String icon;
	public String name;
	public String id;

	Instrument(MusicStudioActivityHelper owner, String icon, String name, String id) {
		this.icon = icon;
		this.name = name;
		this.id = id;
		this.label = name;
	}
}
