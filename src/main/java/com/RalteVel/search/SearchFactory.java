/*
 * Maps a site and settings to an adapter, and an adapter back to a key. Both directions always
 * resolve to the single RSS adapter, whatever site is passed.
 */
package com.RalteVel.search;

/**
 * Builds the adapter of the site that the settings name.
 */
public class SearchFactory {

	public static ISearchAdapter CreateAdapterFromSettings(ISearchCallback callback, SiteSettings site,
			SearchSettings settings) {
		// site_btjunkie is the only site listed in pref_search_engine_values
		return new BtjunkieAdapter(callback, settings);
	}

	public static String GetKeyFromAdapter(ISearchAdapter adapter) {
		return BtjunkieAdapter.KEY;
	}
}
