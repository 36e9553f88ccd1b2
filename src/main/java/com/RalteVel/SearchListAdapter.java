/*
 * Adapts a list of search results for a selectable list, building each row as a SearchListView
 * with the checked flag it is given.
 */
package com.RalteVel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.RalteVel.search.SearchResult;
import com.RalteVel.util.SelectableArrayAdapter;

import java.util.List;

public class SearchListAdapter extends SelectableArrayAdapter<SearchResult> {

	public SearchListAdapter(Context context, List<SearchResult> results) {
		super(context, results);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent,	boolean isChecked) {
		// A new row view is built on every call; convertView is never reused.
		return new SearchListView(getContext(), this, getItem(position), isChecked);
	}
}
