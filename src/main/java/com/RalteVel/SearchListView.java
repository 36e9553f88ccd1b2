/*
 * Renders one search result as a list row with a checkbox, title, size, leecher and seed counts
 * and an optional added date. The adapter constructs each row view, and the view fills its
 * inflated layout once, in the constructor. Toggling the checkbox reports the change back to the
 * owning adapter together with this row's result, so the adapter and each row share the selection
 * state. Text colors come from the application's current skin.
 */
package com.RalteVel;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RalteVel.search.SearchResult;

import java.text.DateFormat;

public class SearchListView extends LinearLayout {
	
	private SearchResult result;
	private SearchListAdapter adapter;
	
	public SearchResult getResult() {
		return result;
	}
	
	public SearchListView(Context context, SearchListAdapter adapter, SearchResult result, boolean isChecked) {
		super(context);
		
		this.adapter = adapter;
		this.result = result;

		// The layout is inflated without a parent and then added as the only child, so
		// findViewById in setData searches that inflated row.
		View v = inflate(context, R.layout.search_row, null);
		addView(v);
		setData(result, isChecked);
	}		
		
	/**
	 * Uses the fields rather than parameters, so the constructor must assign adapter and result
	 * before any check change can fire.
	 */
	private CompoundButton.OnCheckedChangeListener itemSelection = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {	
			adapter.itemChecked(result, isChecked);
		}
	};
	
	
	private void setData(SearchResult result, boolean isChecked) {
		CheckBox check = (CheckBox) findViewById(R.id.result_check);
		check.setChecked(isChecked);
		// The listener is attached after setChecked, so restoring the initial state does not call
		// back into the adapter.
		check.setOnCheckedChangeListener(itemSelection);
		
		TextView sdate = (TextView) findViewById(R.id.result_date);
		TextView stitle = (TextView) findViewById(R.id.result_title);
		TextView sleechers = (TextView) findViewById(R.id.result_leechers);
		TextView sseeds = (TextView) findViewById(R.id.result_seeds);
		TextView ssize = (TextView) findViewById(R.id.result_size);
		
		stitle.setText(result.getTitle());
		
		ssize.setText(result.getSize());
	    			        	    
		// A negative count hides the label: -1 shows nothing, while 5 shows "L: 5".
		if (result.getLeechers() < 0) {
			sleechers.setText("");
		} else {
			sleechers.setText("L: " + String.valueOf(result.getLeechers()));
		}
		
		if (result.getSeeds() < 0) {
			sseeds.setText("");
		} else {
			sseeds.setText("S: " + String.valueOf(result.getSeeds()));
		}
				
		
		if (result.getAddedDate() != null) {
			sdate.setText(DateFormat.getDateInstance(
					DateFormat.SHORT)
					.format(result.getAddedDate()));
			sdate.setVisibility(VISIBLE);
		} else {
			sdate.setText("");
			sdate.setVisibility(GONE);
		}	
		
		// Colors are applied last, after every text field has been set.
		RalteVel.getInstance().setSkinTitleTextColor(stitle);
		RalteVel.getInstance().setSkinDetailsTextColor(ssize);
		RalteVel.getInstance().setSkinDetailsTextColor(sdate);
		RalteVel.getInstance().setSkinDetailsTextColor(sleechers);
		RalteVel.getInstance().setSkinDetailsTextColor(sseeds);
	}

}
