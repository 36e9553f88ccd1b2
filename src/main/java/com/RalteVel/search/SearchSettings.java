/*
 * Immutable search options read by the adapter: a cap on the result count, applied after the
 * optional seed-descending sort.
 */
package com.RalteVel.search;

/**
 * How many results a search keeps, and whether the best seeded come first.
 */
public class SearchSettings {
	private final int mMaxResults;
	private final boolean mSortBySeeds;

	public SearchSettings(int maxResults, boolean sortBySeeds) {
		mMaxResults = maxResults;
		mSortBySeeds = sortBySeeds;
	}

	public int getMaxResults() {
		return mMaxResults;
	}

	public boolean isSortBySeeds() {
		return mSortBySeeds;
	}
}
