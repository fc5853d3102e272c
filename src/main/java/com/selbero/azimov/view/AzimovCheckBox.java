package com.selbero.azimov.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.selbero.azimov.util.CustomFont;

/**
 * CheckBox using the app's custom font.
 */
public class AzimovCheckBox extends CheckBox {

	public AzimovCheckBox(Context context) {
		super(context);
		CustomFont.getInstance(context).applyfont(this);
	}

	public AzimovCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		CustomFont.getInstance(context).applyfont(this);
	}
}
