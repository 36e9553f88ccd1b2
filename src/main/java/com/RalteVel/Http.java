package com.RalteVel;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one URL into a file. With reporting on, progress and the server's resume support go
 * to RalteVelService under the item's id.
 */
public class Http {
	private static final int REPORT_INTERVAL_MS = 1000;

	private final Context mContext;
	private String mItemId = "";
	private String mExtension = "";
	private boolean mReport = false;
	private volatile boolean mCancelled = false;
	private volatile HttpURLConnection mConnection = null;
	private String mLastError = "";

	public Http(Context context) {
		mContext = context;
	}

	public void setConvertFormat(boolean convert, String itemId, String extension, boolean report) {
		mItemId = itemId;
		mExtension = extension;
		mReport = report;
	}

	public void cancel() {
		mCancelled = true;
		HttpURLConnection connection = mConnection;
		if (connection != null) {
			connection.disconnect();
		}
	}

	public String getLastErrorText() {
		return mLastError;
	}

	/**
	 * Saves url as folder + name + extension. A resumable download continues a partial file.
	 * Returns 0 on success, otherwise an error code with getLastErrorText() telling why.
	 */
	public int download(URL url, String folder, String name, boolean overwrite, boolean resumable) {
		mCancelled = false;
		new File(folder).mkdirs();
		File file = new File(folder + name + mExtension);
		long offset = (resumable && file.exists()) ? file.length() : 0;
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			mConnection = connection;
			connection.setConnectTimeout(RalteVel.CONNECTION_TIMEOUT);
			connection.setReadTimeout(RalteVel.CONNECTION_TIMEOUT);
			if (offset > 0) {
				connection.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				mLastError = "HTTP " + code;
				return code;
			}
			boolean append = (code == HttpURLConnection.HTTP_PARTIAL);
			if (!append) {
				offset = 0;
			}
			long length = connection.getContentLengthLong();
			long total = length < 0 ? -1 : offset + length;
			if (mReport) {
				RalteVelService.reportHttpResumable(mItemId,
						append || "bytes".equals(connection.getHeaderField("Accept-Ranges")));
			}
			long done = offset;
			try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file, append)) {
				byte[] buf = new byte[16 * 1024];
				long lastReport = System.currentTimeMillis();
				long lastDone = done;
				int n;
				while (!mCancelled && (n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					if (mReport && now - lastReport >= REPORT_INTERVAL_MS) {
						int rate = (int) ((done - lastDone) * 1000 / (now - lastReport));
						RalteVelService.reportHttpDownloadProgress(mItemId, name, total < 0 ? done : total, done, rate, 3);
						lastReport = now;
						lastDone = done;
					}
				}
			}
			if (mCancelled || (total >= 0 && done < total)) {
				mLastError = mCancelled ? "cancelled" : "incomplete";
				return 1;
			}
			if (mReport) {
				RalteVelService.reportHttpDownloadProgress(mItemId, name, done, done, 0, 3);
			}
			return 0;
		} catch (IOException e) {
			mLastError = e.toString();
			return 2;
		} finally {
			mConnection = null;
		}
	}
}
