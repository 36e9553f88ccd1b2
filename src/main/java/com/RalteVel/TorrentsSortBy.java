/*
 * Sort keys of the task lists, each with the numeric code stored in preferences.
 */
package com.RalteVel;

/**
 * The sort keys of the task lists; the code is what the preferences keep.
 */
public enum TorrentsSortBy {
	Alphanumeric(1), Status(2), DownloadSpeed(3), PartDone(4), TotalSize(5), Ratio(6), DateAdded(7), DateDone(8);

	private final int mCode;

	TorrentsSortBy(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/**
	 * A code that matches no key, such as 0 or a stale stored value, falls back to Status.
	 */
	public static TorrentsSortBy getStatus(int code) {
		for (TorrentsSortBy sortBy : values()) {
			if (sortBy.mCode == code) {
				return sortBy;
			}
		}
		return Status;
	}
}
