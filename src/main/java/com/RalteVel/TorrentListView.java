/*
 * A list row that inflates torrent_row into itself and fills it from a Torrent. setData can run
 * again on the same view to refresh it in place. It builds the size, percent, status, peers and
 * speed texts and applies the skin's text colours on every call.
 */
package com.RalteVel;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A task row: name, sizes, status with progress, speeds and peers.
 */
public class TorrentListView extends LinearLayout {

	public TorrentListView(Context context, Torrent torrent, boolean showDetails) {
		super(context);
		// The inflated layout becomes this view's only child, so findViewById in setData finds its
		// widgets.
		addView(inflate(context, R.layout.torrent_row, null));
		setData(torrent, showDetails);
	}

	public void setData(Torrent torrent, boolean showDetails) {
		Context context = getContext();
		TextView name = (TextView) findViewById(R.id.name);
		TextView size = (TextView) findViewById(R.id.progress_size);
		TextView status = (TextView) findViewById(R.id.progress_eta_ratio);
		TextView peers = (TextView) findViewById(R.id.progress_peers);
		TextView speed = (TextView) findViewById(R.id.progress_speed);
		ProgressBar progress = (ProgressBar) findViewById(R.id.progressbar);

		name.setText(torrent.getName());
		size.setText(MyUtils.fileSizeToString(torrent.getDownloadedEver()) + "/"
				+ MyUtils.fileSizeToString(torrent.getTotalSize()));
		// partDone runs from 0 to 1 and is truncated: 0.999 shows 99%.
		int percent = (int) (torrent.getPartDone() * 100);
		progress.setProgress(percent);

		String statusText = context.getString(torrent.getStatusCode().getTextId()) + " " + percent + "%";
		// A finished row replaces the status and percent with the downloaded text and its save
		// date.
		if (torrent.getStatusCode() == TorrentStatus.Finished) {
			statusText = context.getString(R.string.status_torrent_downloaded) + " " + torrent.getSaveDate();
		}
		if (torrent.getErrorRetry() > 0) {
			// Retries are appended after either text, so finished rows show them too.
			statusText += " " + context.getString(R.string.error_retry, torrent.getErrorRetry());
		}
		status.setText(statusText);
		// A negative peer count leaves the field blank.
		peers.setText(torrent.getPeersConnected() < 0 ? ""
				: context.getString(R.string.status_peers, torrent.getPeersConnected()));
		speed.setText(context.getString(R.string.status_speed_down, MyUtils.fileSizeToString(torrent.getRateDownload()))
				+ " " + context.getString(R.string.status_speed_up, MyUtils.fileSizeToString(torrent.getRateUpload())));

		// Colours are set again on every refresh, so a skin change reaches rows that are reused.
		RalteVel.getInstance().setSkinTitleTextColor(name);
		RalteVel.getInstance().setSkinDetailsTextColor(size);
		RalteVel.getInstance().setSkinDetailsTextColor(status);
		RalteVel.getInstance().setSkinDetailsTextColor(peers);
		RalteVel.getInstance().setSkinDetailsTextColor(speed);
	}
}
