/*
 * Base list adapter over a private ArrayList copy of the given items, so later changes to the
 * caller's list are not seen. Item ids are simply positions. Every mutator changes the copy first
 * and then notifies the view.
 */
package com.RalteVel.util;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over its own copy of the items; every change notifies the list view.
 */
public abstract class ArrayAdapter<T> extends BaseAdapter {
	private final Context mContext;
	private final List<T> mItems;

	public ArrayAdapter(Context context, List<T> items) {
		mContext = context;
		mItems = new ArrayList<T>(items);
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public T getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getPosition(T item) {
		// Matches by equals, returns the first match when items repeat, and returns -1 when the
		// item is absent.
		return mItems.indexOf(item);
	}

	/**
	 * A copy: sorting it leaves the adapter as it is until replace().
	 */
	public List<T> getAllItems() {
		return new ArrayList<T>(mItems);
	}

	public void add(T item) {
		mItems.add(item);
		notifyDataSetChanged();
	}

	public void remove(T item) {
		// Only the first equal element is removed.
		mItems.remove(item);
		notifyDataSetChanged();
	}

	public void clear() {
		mItems.clear();
		notifyDataSetChanged();
	}

	public void replace(List<T> items) {
		mItems.clear();
		mItems.addAll(items);
		notifyDataSetChanged();
	}
}
