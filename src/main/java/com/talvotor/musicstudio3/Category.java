package com.talvotor.musicstudio3;

import java.util.HashMap;
import java.util.Map;

/**
 * An instrument category read from the category catalogue.
 */
public final class Category {
	public int id;
	public int order;
	public String name;
	public final Map<String, String> tags = new HashMap<String, String>();
	// InstrumentsTab: the id of the category this one sits under (the catalogue's "parent" tag), 0 at the top
	public int parentId;
}
