/*
 * The status of a task row. Each status carries a string resource and a sort rank;
 * mapLibTorrentCode converts the engine's numeric codes into statuses.
 */
package com.RalteVel;

/**
 * A task row's status. The service reports the engine's codes: 0 waiting, 3 downloading,
 * 4 finished, 5 seeding, 8 paused.
 */
public enum TorrentStatus {
	Downloading(0, R.string.status_http_downloading),
	Waiting(1, R.string.status_waiting),
	Seeding(2, R.string.seeding),
	Paused(3, R.string.status_paused),
	Finished(4, R.string.status_torrent_downloaded),
	Unknown(5, R.string.status_unknown);

	// Sort rank: active tasks first
	private final int mRank;
	private final int mTextId;

	TorrentStatus(int rank, int textId) {
		mRank = rank;
		mTextId = textId;
	}

	public int getTextId() {
		return mTextId;
	}

	/**
	 * Codes missing from the switch, for example 10, map to Unknown.
	 */
	public static TorrentStatus mapLibTorrentCode(int code) {
		switch (code) {
		case 0: return Waiting;
		case 3: return Downloading;
		case 4: return Finished;
		case 5: return Seeding;
		case 8: return Paused;
		default: return Unknown;
		}
	}

	public int compareStatusCodeTo(TorrentStatus other) {
		// Compares ranks only: Downloading (0) sorts before Waiting (1), and Finished (4) before
		// Unknown (5).
		return Integer.compare(mRank, other.mRank);
	}
}
