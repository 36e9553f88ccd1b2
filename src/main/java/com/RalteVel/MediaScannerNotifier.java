/*
 * Feeds queued file paths one at a time to a media scanner connection so the files get indexed.
 * Queuing paths while idle connects; the connect callback scans the first path, and each
 * completion scans the next until the queue empties, then disconnects and clears the busy flag.
 * Every method touching the queue and flag is synchronized on the instance.
 */
package com.RalteVel;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * This class causes the media scanner to get triggered 
 * so files will show up in the gallery.
 */
public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
	
	private MediaScannerConnection mConnection;
	private Context mContext;
	/**
	 * Stays null, so every scanFile call passes a null mime type.
	 */
	private String mMimeType = null;
	/**
	 * Stops a second connect while a run is active; cleared only once the queue drains.
	 */
	boolean mIsScanning = false;
	List<String> mScanQueue = new ArrayList<String>();

	public MediaScannerNotifier(Context context) {
		mContext = context;
	}
	
	public synchronized void queueScanPath(String spath) {
		mScanQueue.add(spath);
		if (mIsScanning == false) {
			mIsScanning = true;
			if (mConnection == null) mConnection = new MediaScannerConnection(mContext, this);
			mConnection.connect();
		}
	}
	public synchronized void queueScanPathArray(String[] spaths) {
		for (int i = 0; i < spaths.length; i++) {
			mScanQueue.add(spaths[i]);
		}
		if (mIsScanning == false) {
			mIsScanning = true;
			if (mConnection == null) mConnection = new MediaScannerConnection(mContext, this);
			mConnection.connect();
		}
	}
	private boolean scanNext() {
		if (mConnection != null && mScanQueue.size() != 0) {
			// Takes from the front, so paths are scanned in the order they were queued.
			String sNextPath = mScanQueue.remove(0);
			mConnection.scanFile(sNextPath, mMimeType);
			return true;
		}
		return false;
	}

	@Override
	public synchronized void onMediaScannerConnected() {
		scanNext();
	}

	@Override
	public synchronized void onScanCompleted(String path, Uri uri) {
		if (!scanNext()) {
			mConnection.disconnect();
			mIsScanning = false;
		}
	}

}
