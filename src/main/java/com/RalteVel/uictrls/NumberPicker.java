/*
 * Thin subclass of the platform NumberPicker that sets the minimum, then the maximum, in one call;
 * the two-argument constructor lets layouts inflate it.
 */
package com.RalteVel.uictrls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform's number picker with a range setter.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRange(int min, int max) {
		setMinValue(min);
		setMaxValue(max);
	}
}
