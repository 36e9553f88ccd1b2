/*
 * Base for one queued download. Subclasses implement start, pause, resume, cancel and the state
 * queries, while the base holds the video item and an error counter; the notification hooks do
 * nothing unless overridden.
 */
package com.RalteVel;

import java.io.File;

public abstract class DownloadItem {
	
	/**
	 * Set by subclasses; DownloadItemHttp assigns it in its constructor.
	 */
	VideoItem videoItem ;
	
	protected int mRetryCount = 0;
		
	public void setDownloadErrorCount(int cnt) {
		mRetryCount = cnt;
	}

	public int getDownloadErrorCount() {
		return mRetryCount;
	}
	
	/**
	 * Returns the count after the increment; for example, 2 becomes 3.
	 */
	public int incDownloadError() {
		mRetryCount++;
		return mRetryCount;
	}
	
	public abstract boolean isDownloading();

	public abstract boolean isWaiting4Download();
	
	public abstract boolean isPaused();

	public abstract int startDownload();

	public abstract void pauseDownload();

	public abstract void resumeDownload();

	public abstract void cancelDownload(int nRemoveFile);	

	public abstract int getTimeRemaining();

	public abstract int getDownloadSpeed();

	void workStarted() {
	}

	void workFinished() {
		
	}

	public VideoItem getVideoItem() {
		return videoItem;
	}

	public abstract int getFileSize();
	
	void downloadStarted() {
		
	}

	void downloadPaused(File file) {
		
	}

	void downloadResumed() {
		
	}

	void downloadFinished(File file) {
		
	}

	void downloadCanceled() {
		
	}

	void downloadEvent(int event, int progress) {
		
	}
	
	void downloadError(int errorId) {
		
	}

}
