/*
 * Supplies one TorrentListView per torrent row for the main screen's list.
 */
package com.RalteVel;

import android.view.View;
import android.view.ViewGroup;

import com.RalteVel.util.ArrayAdapter;

import java.util.List;

public class TorrentListAdapter extends ArrayAdapter<Torrent> {
	RalteVel mainScreen = null;

	public TorrentListAdapter(RalteVel context,
			List<Torrent> objects) {
		super(context, objects);
		mainScreen = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup paret) {
		TorrentListView setView = null;

		// A recycled view is assumed to be a TorrentListView, and it is refilled with this
		// position's torrent rather than rebuilt.
		if (convertView == null) {
			setView = new TorrentListView(getContext(), getItem(position), true);
		} else {
			setView = (TorrentListView) convertView;
			setView.setData(getItem(position), true);
		}
		return setView;
	}
	
}
