/*
 * Adds a selection set to ArrayAdapter: subclasses draw rows through the four-argument getView,
 * which receives each row's checked state. Selection lives in a HashSet keyed by the items' equals
 * and hashCode, so equal items share one check. replace() and clear() empty the set before the
 * list changes.
 */
package com.RalteVel.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An ArrayAdapter whose rows carry a check box; the rows are built with their checked state.
 */
public abstract class SelectableArrayAdapter<T> extends ArrayAdapter<T> {

	public interface OnSelectedChangedListenerEx {
		void onSelectedResultsChangedEx(int pos, boolean isChecked);
	}

	private final Set<T> mSelected = new HashSet<T>();
	private final OnSelectedChangedListenerEx mListener;

	public SelectableArrayAdapter(Context context, List<T> items) {
		this(context, items, null);
	}

	public SelectableArrayAdapter(Context context, List<T> items, OnSelectedChangedListenerEx listener) {
		super(context, items);
		mListener = listener;
	}

	public abstract View getView(int position, View convertView, ViewGroup parent, boolean isChecked);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Looks up the checked state of the item at this position and hands it to the subclass's
		// row builder.
		return getView(position, convertView, parent, isItemChecked(getItem(position)));
	}

	/**
	 * A user's check: the listener is told.
	 */
	public void itemChecked(T item, boolean checked) {
		checkItem(item, checked, true);
	}

	/**
	 * With notify false the selection changes silently. With true, the listener gets the item's
	 * current position, or -1 if the item is not in the list.
	 */
	public void checkItem(T item, boolean checked, boolean notify) {
		if (checked) {
			mSelected.add(item);
		} else {
			mSelected.remove(item);
		}
		if (notify && mListener != null) {
			mListener.onSelectedResultsChangedEx(getPosition(item), checked);
		}
	}

	public boolean isItemChecked(T item) {
		return mSelected.contains(item);
	}

	public List<T> getSelected() {
		// Walks the list rather than the set, so the result follows list order and leaves out
		// selected items no longer present.
		List<T> selected = new ArrayList<T>();
		for (int i = 0; i < getCount(); i++) {
			if (mSelected.contains(getItem(i))) {
				selected.add(getItem(i));
			}
		}
		return selected;
	}

	@Override
	public void replace(List<T> items) {
		// Cleared first so no selection of the old items survives into the new list.
		mSelected.clear();
		super.replace(items);
	}

	@Override
	public void clear() {
		mSelected.clear();
		super.clear();
	}
}
