/*
 * Renders TfileItem rows with a checkbox for the select-files dialogs. The checked state comes
 * from SelectableArrayAdapter through the isChecked argument of getView, and every checkbox change
 * goes back to it through itemChecked, which keeps the adapter's selection as the single record.
 */
package com.RalteVel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.RalteVel.util.SelectableArrayAdapter;

import java.util.List;

public class TfileListAdapter extends SelectableArrayAdapter<TfileItem> {

	public TfileListAdapter(Context context, List<TfileItem> items, OnSelectedChangedListenerEx listener) {
		super(context, items, listener);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, boolean isChecked) {
		final TfileItem item = getItem(position);
		// A new row is inflated on each call, so the listener attached below always belongs to
		// this position's item.
		View row = View.inflate(getContext(), R.layout.tfile_row, null);
		boolean isDir = item.getSize() < 0;
		((ImageView) row.findViewById(R.id.image)).setImageResource(isDir ? R.drawable.folder : R.drawable.fmt_media);
		TextView title = (TextView) row.findViewById(R.id.text);
		title.setText(item.getTitle());
		TextView size = (TextView) row.findViewById(R.id.sizes);
		// Folders show a blank size; files show a formatted size, for example "2.0MB".
		size.setText(isDir ? "" : MyUtils.fileSizeToString(item.getSize()));
		RalteVel.getInstance().setSkinTitleTextColor(title);
		RalteVel.getInstance().setSkinDetailsTextColor(size);

		CheckBox check = (CheckBox) row.findViewById(R.id.check);
		// The box is set before the listener is attached, so filling the row does not report a
		// change back through itemChecked.
		check.setChecked(isChecked);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				itemChecked(item, checked);
			}
		});
		return row;
	}
}
