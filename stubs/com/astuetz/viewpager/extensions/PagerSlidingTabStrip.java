// Stand-in for the older com.astuetz.viewpager.extensions.PagerSlidingTabStrip (that package is not
// served): the served com.astuetz.PagerSlidingTabStrip 1.0.1 does the work; this adds only
// setTextColor(ColorStateList), with the current tab marked selected so the selected colour shows.
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

	private ColorStateList mTextColors;
	private ViewPager mPager;

	public PagerSlidingTabStrip(Context context) {
		super(context);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextColor(ColorStateList colors) {
		mTextColors = colors;
		updateTextColors();
	}

	@Override
	public void setViewPager(ViewPager pager) {
		mPager = pager;
		super.setViewPager(pager);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateTextColors();
			}
		});
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		updateTextColors();
	}

	// The served class restyles every tab here, so the state colours are put back afterwards.
	@Override
	public void setTypeface(Typeface typeface, int style) {
		super.setTypeface(typeface, style);
		updateTextColors();
	}

	private void updateTextColors() {
		if (mTextColors == null || getChildCount() == 0) {
			return;
		}
		ViewGroup tabs = (ViewGroup) getChildAt(0);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			View tab = tabs.getChildAt(i);
			if (tab instanceof TextView) {
				((TextView) tab).setTextColor(mTextColors);
			}
			tab.setSelected(mPager != null && mPager.getCurrentItem() == i);
		}
	}
}
