/*
 * Receives either the results or the error of one search, with its adapter.
 */
package com.RalteVel.search;

import java.util.List;

public interface ISearchCallback {
	void onResultsRetrieved(ISearchAdapter site, List<SearchResult> results);

	void onSearchError(ISearchAdapter site, SearchException e);
}
