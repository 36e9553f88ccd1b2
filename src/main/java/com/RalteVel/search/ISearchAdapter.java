/*
 * Contract for one search site; search() returns at once and reports later.
 */
package com.RalteVel.search;

/**
 * One search site. Results and errors come back through the callback on the main thread.
 */
public interface ISearchAdapter {
	void search(String query, int page);
}
