/*
 * Extends SimpleAdapter with a view binder that applies the skin title colour to every bound
 * TextView. It also turns "preview=<id>" values into image resources on their ImageView.
 */
package com.RalteVel;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class FileListAdapter extends SimpleAdapter {

	String TAG = "FileListAdapter";
	class MyDataViewBinder implements SimpleAdapter.ViewBinder {

		public boolean setViewValue(View view, Object data, String textRepresentation) {
			if( view instanceof TextView) {
				RalteVel.getInstance().setSkinTitleTextColor((TextView) view);
			}
			boolean bRetVal = false;
			// For example, "preview=0" sets no image but still returns true, so SimpleAdapter
			// skips its own binding. Any other value returns false and is bound normally. A
			// non-numeric id throws NumberFormatException.
			if(textRepresentation.startsWith("preview=")) {
				String previewIconIdStr = textRepresentation.substring(8);
				int previewIconId = new Integer(previewIconIdStr).intValue();
				if( previewIconId != 0 )
					((ImageView) view).setImageResource(previewIconId);				
				bRetVal = true;
			}
			return bRetVal;
		}
		
	}
	
	@SuppressWarnings("unchecked")
	public FileListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		setViewBinder(new MyDataViewBinder());
	}
}
