package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.selbero.azimov.util.CustomFont;

/**
 * Button using the app's custom font.
 */
public class AzimovButton extends Button {

	public AzimovButton(Context context) {
		super(context);
		CustomFont.getInstance(context).applyfont(this);
	}

	/**
	 * The typeface's style (e.g. bold) picks the matching custom font variant.
	 */
	public AzimovButton(Context context, Typeface typeface) {
		super(context);
		setTypeface(typeface);
		CustomFont.getInstance(context).applyfont(this);
	}

	public AzimovButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		CustomFont.getInstance(context).applyfont(this);
	}
}
