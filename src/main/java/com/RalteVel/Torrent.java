/*
 * Display state of one row in the Downloading or Downloaded list. The constructor fixes the
 * identity fields (id, name, label, date added). It then passes the live figures to updateValues,
 * which the owner calls again on each progress report. updateValuesOnFinished moves the row to
 * Finished with full progress, zero rates and a completion date. The getters feed TorrentListView
 * and the sorting by TorrentsSortBy keys.
 */
package com.RalteVel;

import java.util.Date;

/**
 * One row of the Downloading or Downloaded list.
 */
public class Torrent {
	private final String mUniqueId;
	private final String mName;
	private TorrentStatus mStatus;
	private String mLocationDir;
	private int mRateDownload;
	private int mRateUpload;
	private int mPeersConnected;
	private long mDownloadedEver;
	private long mUploadedEver;
	private long mTotalSize;
	private float mPartDone;
	private final String mLabel;
	private final Date mDateAdded;
	private Date mDateDone;
	private String mSaveDate = "";
	private int mErrorRetry = 0;

	public Torrent(long id, String uniqueId, String name, TorrentStatus status, String locationDir,
			int rateDownload, int rateUpload, int peersGettingFromUs, int peersSendingToUs, int peersConnected,
			int peersKnown, int eta, long downloadedEver, long uploadedEver, long totalSize, float partDone,
			float available, String label, Date dateAdded) {
		mUniqueId = uniqueId;
		mName = name;
		mLocationDir = locationDir;
		mLabel = label;
		mDateAdded = dateAdded;
		// The done date starts as the added date, so sorting by date done has a value before the
		// task finishes.
		mDateDone = dateAdded;
		updateValues(status, rateDownload, rateUpload, peersGettingFromUs, peersSendingToUs, peersConnected,
				peersKnown, downloadedEver, uploadedEver, totalSize, partDone);
	}

	public void updateValues(TorrentStatus status, int rateDownload, int rateUpload, int peersGettingFromUs,
			int peersSendingToUs, int peersConnected, int peersKnown, long downloadedEver, long uploadedEver,
			long totalSize, float partDone) {
		mStatus = status;
		mRateDownload = rateDownload;
		mRateUpload = rateUpload;
		mPeersConnected = peersConnected;
		mDownloadedEver = downloadedEver;
		mUploadedEver = uploadedEver;
		mTotalSize = totalSize;
		mPartDone = partDone;
	}

	public void updateValuesOnFinished(String savePath, String saveDate) {
		mLocationDir = savePath;
		// A missing save date becomes "", so the row text never shows "null".
		mSaveDate = saveDate == null ? "" : saveDate;
		mStatus = TorrentStatus.Finished;
		mRateDownload = 0;
		mRateUpload = 0;
		mPartDone = 1;
		// A finished row counts its whole size as downloaded, so the size reads, for example,
		// "700.0MB/700.0MB" at 100%.
		mDownloadedEver = mTotalSize;
		mDateDone = new Date();
	}

	/**
	 * TorrentListView appends the retry count to the status text once it is above zero.
	 */
	public void incErrorRetry() { mErrorRetry++; }
	public int getErrorRetry() { return mErrorRetry; }
	public String getUniqueID() { return mUniqueId; }
	public String getName() { return mName; }
	public String getLabelName() { return mLabel; }
	public TorrentStatus getStatusCode() { return mStatus; }
	public void setStatusCode(TorrentStatus status) { mStatus = status; }
	public String getLocationDir() { return mLocationDir; }
	public String getSaveDate() { return mSaveDate; }
	public int getRateDownload() { return mRateDownload; }
	public int getRateUpload() { return mRateUpload; }
	public int getPeersConnected() { return mPeersConnected; }
	public long getDownloadedEver() { return mDownloadedEver; }
	public long getTotalSize() { return mTotalSize; }
	public float getPartDone() { return mPartDone; }
	public Date getDateAdded() { return mDateAdded; }
	public Date getDateDone() { return mDateDone; }

	public double getRatio() {
		// Uploaded divided by downloaded: 300 over 600 gives 0.5. Before any download the ratio is
		// 0, which avoids dividing by zero.
		return mDownloadedEver > 0 ? (double) mUploadedEver / mDownloadedEver : 0;
	}
}
