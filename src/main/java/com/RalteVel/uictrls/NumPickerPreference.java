/*
 * A preference that opens a dialog with a message and a number picker whose range and default come
 * from styled attributes. It saves the chosen number either as an int or as its decimal string.
 * The constructor reads the attributes, onSetInitialValue loads the stored or default value into
 * initValue, onCreateDialogView seeds the picker with it, and onDialogClosed stores a confirmed
 * choice once the change listener accepts it.
 */
package com.RalteVel.uictrls;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.RalteVel.R;

public class NumPickerPreference extends DialogPreference {

	Context mContext		= null;
	View   	mMainView		= null;
	NumberPicker mPickerView	= null;

	String  message			= null;
	int		max				= 0;
	int     min				= 0;

	Integer initValue       = 0;
	int     pickerDefaultValue = 0;
	boolean saveAsString	= false;
	
	String  TAG				= "NumPickerPreference";

	public NumPickerPreference(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		mContext=context;
		
		TypedArray cAttrs = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference);

		// Attributes are read only when index 0 (the message) is set; otherwise message stays null
		// and min, max and the default all stay 0.
		if (cAttrs.hasValue(0))
		{
			message = cAttrs.getString(0);
			max=cAttrs.getInt(2, 0);
			min=cAttrs.getInt(1, 0);
			pickerDefaultValue=cAttrs.getInt(3, 0);
			saveAsString=cAttrs.getBoolean(4, false);
			
			initValue=pickerDefaultValue;
		}
		cAttrs.recycle();
	}

	@Override
	protected View onCreateDialogView() {
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMainView = inflater.inflate(R.layout.number_picker, null);
		
		TextView msgView = (TextView) mMainView.findViewById(R.id.numberpicker_title);
		msgView.setText(message);
		
		mPickerView=(NumberPicker)mMainView.findViewById(R.id.numberpicker_ctrl);
		mPickerView.setRange(min, max);
		// initValue holds the loaded value or the last accepted choice, so reopening the dialog
		// shows the saved number.
		mPickerView.setValue(initValue);
		return mMainView;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if(positiveResult)
		{
			int value=mPickerView.getValue(); 
			if(saveAsString)
			{
				String value_str=(new Integer(value)).toString();	
				// The listener gets a String here but an Integer in the int branch, so it must
				// expect the type that matches saveAsString.
				if (callChangeListener(value_str)) {
					initValue=value;
					persistString(value_str);	
				}
			}
			else
			{
				if (callChangeListener((Integer)value)) {
					initValue=value;
					persistInt(value);	
				}
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		if (restorePersistedValue) {
			if (defaultValue == null) {
				
				if(saveAsString)
				{
					// The stored text must parse as an integer, or the Integer constructor throws
					// NumberFormatException.
					initValue = new Integer(this.getPersistedString("0"));
				}else
				{
					initValue = this.getPersistedInt(0);
				}
			} else {
				if(saveAsString)
				{
					initValue = new Integer(this.getPersistedString((String)defaultValue));
				}else
				{
					initValue = this.getPersistedInt((Integer)defaultValue);
				}
			}
		} else {
			// Without restoring, the attribute default is used and defaultValue is ignored.
			initValue = pickerDefaultValue;
		}
	}
}
