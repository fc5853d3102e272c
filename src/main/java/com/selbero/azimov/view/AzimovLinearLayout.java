package com.selbero.azimov.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that reports size changes, e.g. to lay out children that depend on its measured
 * width.
 */
public class AzimovLinearLayout extends LinearLayout {

	public interface OnSizeChangedListener {
		void onSizeChanged();
	}

	private OnSizeChangedListener mOnSizeChangedListener;

	public AzimovLinearLayout(Context context) {
		super(context);
	}

	public AzimovLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		mOnSizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mOnSizeChangedListener != null) {
			mOnSizeChangedListener.onSizeChanged();
		}
	}
}
