package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selbero.azimov.util.CustomFont;

/**
 * TextView using the app's custom font.
 */
public class AzimovTextView extends TextView {

	public AzimovTextView(Context context) {
		super(context);
		CustomFont.getInstance(context).applyfont(this);
	}

	public AzimovTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		CustomFont.getInstance(context).applyfont(this);
	}

	/**
	 * A style set later (e.g. italic) gets the matching custom font variant too.
	 */
	@Override
	public void setTypeface(Typeface tf, int style) {
		super.setTypeface(tf, style);
		CustomFont.getInstance(getContext()).applyfont(this, style);
	}
}
