package com.selbero.azimov.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping between pages can be turned off. setCurrentItem still works.
 */
public class DisableableViewPager extends ViewPager {

	private boolean mPagingEnabled = true;

	public DisableableViewPager(Context context) {
		super(context);
	}

	public DisableableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mPagingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mPagingEnabled && super.onTouchEvent(ev);
	}
}
