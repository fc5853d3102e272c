package com.selbero.azimov.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView whose scrolling can be turned off, e.g. while a slider in one of its rows is dragged.
 */
public class AzimovListView extends ListView {

	private boolean mScrollEnabled = true;

	public AzimovListView(Context context) {
		super(context);
	}

	public AzimovListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AzimovListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollEnabled(boolean enabled) {
		mScrollEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While disabled, touches go to the rows instead of starting a scroll.
		return mScrollEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mScrollEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
