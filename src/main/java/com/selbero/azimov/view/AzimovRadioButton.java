package com.selbero.azimov.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.selbero.azimov.util.CustomFont;

/**
 * RadioButton using the app's custom font.
 */
public class AzimovRadioButton extends RadioButton {

	public AzimovRadioButton(Context context) {
		super(context);
		CustomFont.getInstance(context).applyfont(this);
	}

	public AzimovRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		CustomFont.getInstance(context).applyfont(this);
	}
}
