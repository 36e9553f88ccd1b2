/*
 * Downloads one URL over Apache HttpClient into folder + name + extension. It resumes a partial
 * file with a Range header when the caller allows it. setConvertFormat must run before download,
 * because it supplies the item id, extension and reporting flag that download uses. cancel may be
 * called from another thread: it sets a volatile flag and aborts the in-flight request, which ends
 * the blocking read. download returns 0 on success, 1 when cancelled or short, 2 on an I/O error,
 * or the HTTP status itself, and getLastErrorText holds the reason.
 */
package com.RalteVel;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Fetches one URL into a file. With reporting on, progress and the server's resume support go
 * to RalteVelService under the item's id.
 */
public class Http {
	private static final int REPORT_INTERVAL_MS = 1000;

	private String mItemId = "";
	private String mExtension = "";
	private boolean mReport = false;
	/**
	 * Volatile because cancel() runs on a different thread from the read loop that polls this
	 * flag.
	 */
	private volatile boolean mCancelled = false;
	/**
	 * Set for the lifetime of one download() call, so that cancel() has a request to abort.
	 */
	private volatile HttpGet mRequest = null;
	private String mLastError = "";

	public Http(Context context) {
	}

	public void setConvertFormat(boolean convert, String itemId, String extension, boolean report) {
		mItemId = itemId;
		mExtension = extension;
		mReport = report;
	}

	public void cancel() {
		mCancelled = true;
		// The volatile field is read once, so the null check and abort() act on the same request
		// even if download's finally clears the field in between.
		HttpGet request = mRequest;
		if (request != null) {
			request.abort();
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
		// The existing partial length becomes the resume point: a 500-byte file asks for
		// "bytes=500-"; a download that is not resumable always starts at 0.
		long offset = (resumable && file.exists()) ? file.length() : 0;
		HttpGet request = new HttpGet(url.toString());
		mRequest = request;
		try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(RequestConfig.custom()
				.setConnectTimeout(RalteVel.CONNECTION_TIMEOUT).setSocketTimeout(RalteVel.CONNECTION_TIMEOUT).build()).build()) {
			if (offset > 0) {
				request.setHeader("Range", "bytes=" + offset + "-");
			}
			HttpResponse response = client.execute(request);
			int code = response.getStatusLine().getStatusCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				mLastError = "HTTP " + code;
				return code;
			}
			// A 200 reply means the server ignored the Range and sent the whole body, so the file
			// is rewritten from the start instead of appended.
			boolean append = (code == HttpURLConnection.HTTP_PARTIAL);
			if (!append) {
				offset = 0;
			}
			long length = response.getEntity().getContentLength();
			// The expected final size: offset 500 plus a 1500-byte body gives 2000; an unknown
			// content length gives -1.
			long total = length < 0 ? -1 : offset + length;
			if (mReport) {
				Header ranges = response.getFirstHeader("Accept-Ranges");
				// Counts as resumable if the server has just honoured a range, or if it advertises
				// byte ranges.
				RalteVelService.reportHttpResumable(mItemId, append || (ranges != null && "bytes".equals(ranges.getValue())));
			}
			long done = offset;
			try (InputStream in = response.getEntity().getContent(); FileOutputStream out = new FileOutputStream(file, append)) {
				byte[] buf = new byte[16 * 1024];
				long lastReport = System.currentTimeMillis();
				long lastDone = done;
				int n;
				while (!mCancelled && (n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					if (mReport && now - lastReport >= REPORT_INTERVAL_MS) {
						// Bytes per second since the last report: 300000 bytes over 1200 ms gives
						// 250000.
						int rate = (int) ((done - lastDone) * 1000 / (now - lastReport));
						// With an unknown total, the bytes done so far stand in as the total.
						RalteVelService.reportHttpDownloadProgress(mItemId, name, total < 0 ? done : total, done, rate, 3);
						lastReport = now;
						lastDone = done;
					}
				}
			}
			// A body shorter than announced counts as incomplete only when the length was known.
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
			// Cleared on every exit path, so a later cancel() does not abort a request that has
			// already finished.
			mRequest = null;
		}
	}
}
