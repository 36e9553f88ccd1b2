/*
 * Checked search failure whose string form is only its message, fit for display.
 */
package com.RalteVel.search;

public class SearchException extends Exception {

	public SearchException(String message) {
		super(message);
	}

	@Override
	public String toString() {
		return getMessage();
	}
}
