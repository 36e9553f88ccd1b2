/*
 * A mutable record of one queued download, shared by the service and the HTTP and torrent engines.
 * State is the integer videoState, which the state setters, the error setter and direct
 * same-package access all write; the is/finished tests read it. setDownloadedSize raises a flag
 * whenever progress changes, and the owner persists the progress and then clears the flag, so
 * unchanged items are skipped.
 */
package com.RalteVel;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One queued download as the service keeps it. States: 0 waiting, 3 downloading, 4 finished,
 * 10 failed, 12 paused, 16 seeding.
 */
public class VideoItem {
	private final String mUrl;
	private final String mTitle;
	private String mHashId = "";
	private long mVideoSize = 0;
	private long mDownloadedSize = 0;
	private int mDownloadSpeed = 0;
	private boolean mCanResume = false;
	private boolean mIsTorrent = false;
	private int[] mSelectedFiles = null;
	private String mSavedTo = "";
	private Date mSaveDate = new Date();
	private boolean mProgressChanged = false;
	/**
	 * Package-private, so code in the same package can read and write the state without the
	 * accessors.
	 */
	int videoState = 0;

	public VideoItem(String url, String title) {
		mUrl = url;
		mTitle = title;
	}

	public String getURL() { return mUrl; }
	public String getDisplayTitle() { return mTitle; }
	public String getHashId() { return mHashId; }
	public void setHashId(String id) { mHashId = id; }
	public long getVideoSize() { return mVideoSize; }
	public void setVideoSize(long size) { mVideoSize = size; }
	public long getDownloadedSize() { return mDownloadedSize; }
	public int getDownloadSpeed() { return mDownloadSpeed; }
	public void setDownloadSpeed(int speed) { mDownloadSpeed = speed; }
	public boolean canResumable() { return mCanResume; }
	public void setCanDownloadResume(boolean canResume) { mCanResume = canResume; }
	public boolean isTorrent() { return mIsTorrent; }
	public void setTorrentFlag(boolean isTorrent) { mIsTorrent = isTorrent; }
	/**
	 * Kept as given. libTorrent's Task treats null as "every file" and otherwise selects only the
	 * listed file indexes.
	 */
	public int[] getTorrentSelectedFiles() { return mSelectedFiles; }
	public void setTorrentSelectedFiles(int[] selected) { mSelectedFiles = selected; }
	public String getVideoFileSavedTo() { return mSavedTo; }
	public void setVideoFileSavedTo(String path) { mSavedTo = path; }
	public void setSaveDate(Date date) { mSaveDate = date; }
	public int getVideoState() { return videoState; }
	public void setState(int state) { videoState = state; }

	/**
	 * A progress change is remembered until the progress has been reported.
	 */
	public void setDownloadedSize(long size) {
		// Setting the same size again leaves the flag alone; only clearUpdateProgress2DbFlag
		// lowers it.
		if (size != mDownloadedSize) {
			mProgressChanged = true;
		}
		mDownloadedSize = size;
	}

	public boolean needUpdateProgress2Db() { return mProgressChanged; }
	public void clearUpdateProgress2DbFlag() { mProgressChanged = false; }

	public float getProgress() {
		// 250 of 1000 bytes gives 0.25. An unknown size of 0 gives 0 instead of dividing by zero.
		return mVideoSize > 0 ? (float) ((double) mDownloadedSize / mVideoSize) : 0;
	}

	public String getSaveDateString() {
		// Month, day and time without a year, using a new formatter on each call.
		return new SimpleDateFormat("MM-dd HH:mm:ss").format(mSaveDate);
	}

	/**
	 * Seeding (16) counts as downloading alongside 3.
	 */
	public boolean isDownloading() { return videoState == 3 || videoState == 16; }
	public boolean isPaused() { return videoState == 12; }
	public boolean downloadFinished() { return videoState == 4; }

	/**
	 * The state before a download could start: the item waits in the queue.
	 */
	public void setCustomPreState(int state) { videoState = state; }

	public void setErrorCode(int code, String text) { }

	public void setAsError(String text) { videoState = 10; }
}
