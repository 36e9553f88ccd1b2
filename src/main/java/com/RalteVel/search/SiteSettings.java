/*
 * Immutable pair of a site's preference key and its display name, handed to the factory.
 */
package com.RalteVel.search;

/**
 * A search site: the key that the preferences keep and the name shown.
 */
public class SiteSettings {
	private final String mKey;
	private final String mName;

	public SiteSettings(String key, String name) {
		mKey = key;
		mName = name;
	}

	public String getKey() {
		return mKey;
	}

	public String getName() {
		return mName;
	}
}
