/*
 * An immutable title and size pair. A negative size makes TfileListAdapter show a folder icon and
 * no size.
 */
package com.RalteVel;

/**
 * A row of the select-files dialogs: a file, or a folder when the size is negative.
 */
public class TfileItem {
	private final String mTitle;
	private final long mSize;

	public TfileItem(String title, long size) {
		mTitle = title;
		mSize = size;
	}

	public String getTitle() {
		return mTitle;
	}

	public long getSize() {
		return mSize;
	}
}
