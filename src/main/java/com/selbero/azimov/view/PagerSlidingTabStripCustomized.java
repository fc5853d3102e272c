package com.selbero.azimov.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;

/**
 * Tab strip whose tabs are given views, arranged in groups (e.g. days grouped by month). The tab
 * at position i matches page i of the pager. While the pager is enabled, tabs and pages follow
 * each other; while disabled, a tab click only selects the tab and notifies the listener.
 */
public class PagerSlidingTabStripCustomized extends PagerSlidingTabStrip {

	public interface TabListener {
		void onTabClicked(int position);
	}

	public interface GroupListener {
		void onGroupChanged(int group);
	}

	private LinearLayout mTabsContainer;
	private ViewPager mPager;
	/**
	 * Group index of each tab, and index of the first tab of each group.
	 */
	private int[] mTabGroups = new int[0];
	private int[] mGroupFirstTabs = new int[0];
	private int mCurrentPosition = 0;
	private boolean mPagerEnabled = true;
	private boolean mScrollDisabled = false;
	private TabListener mTabListener;
	private GroupListener mGroupListener;
	private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			if (mPagerEnabled) {
				updateSelection(position);
			}
		}
	};

	public PagerSlidingTabStripCustomized(Context context) {
		super(context);
		// the library's strip keeps its tabs in its only child
		mTabsContainer = (LinearLayout) getChildAt(0);
	}

	/**
	 * @param childViews the tab views of each group
	 * @param viewPager the pager to follow; may be null
	 */
	public void configure(ArrayList<ArrayList<View>> childViews, ViewPager viewPager) {
		if (mPager != null) {
			mPager.removeOnPageChangeListener(mPageListener);
		}
		mPager = viewPager;
		mTabsContainer.removeAllViews();

		int count = 0;
		for (ArrayList<View> group : childViews) {
			count += group.size();
		}
		mTabGroups = new int[count];
		mGroupFirstTabs = new int[childViews.size()];

		int position = 0;
		for (int g = 0; g < childViews.size(); g++) {
			mGroupFirstTabs[g] = position;
			for (View tab : childViews.get(g)) {
				mTabGroups[position] = g;
				final int tabPosition = position;
				tab.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectTab(tabPosition);
					}
				});
				mTabsContainer.addView(tab, mScrollDisabled
						? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
						: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				position++;
			}
		}

		if (mPager != null) {
			mPager.addOnPageChangeListener(mPageListener);
			mCurrentPosition = mPager.getCurrentItem();
		}
		updateSelection(mCurrentPosition);
	}

	public void setTabListener(TabListener listener) {
		mTabListener = listener;
	}

	public void setGroupListener(GroupListener listener) {
		mGroupListener = listener;
	}

	/**
	 * The tabs share the strip's width instead of scrolling.
	 */
	public void disableScroll() {
		mScrollDisabled = true;
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			mTabsContainer.getChildAt(i).setLayoutParams(
					new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
	}

	public void enablePager() {
		mPagerEnabled = true;
		// the tab may have changed while the pager was disabled
		if (mPager != null && mPager.getCurrentItem() != mCurrentPosition) {
			mPager.setCurrentItem(mCurrentPosition, false);
		}
	}

	public void disablePager() {
		mPagerEnabled = false;
	}

	/**
	 * Selects the first tab of the group as if the user clicked it.
	 */
	public void switchToGroup(int group) {
		selectTab(mGroupFirstTabs[group]);
	}

	/**
	 * Selects the tab (and page) without notifying the tab listener.
	 */
	public void switchToItem(int position) {
		if (position < 0 || position >= mTabGroups.length) {
			return;
		}
		if (mPagerEnabled && mPager != null) {
			mPager.setCurrentItem(position, false);
		}
		updateSelection(position);
	}

	private void selectTab(int position) {
		switchToItem(position);
		if (mTabListener != null) {
			mTabListener.onTabClicked(position);
		}
	}

	private void updateSelection(int position) {
		int previousGroup = mCurrentPosition < mTabGroups.length ? mTabGroups[mCurrentPosition] : -1;
		mCurrentPosition = position;
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			mTabsContainer.getChildAt(i).setSelected(i == position);
		}
		if (position >= mTabGroups.length) {
			return;
		}
		final View tab = mTabsContainer.getChildAt(position);
		// keep the selected tab in view, once it is laid out
		post(new Runnable() {
			@Override
			public void run() {
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
			}
		});
		if (mGroupListener != null && mTabGroups[position] != previousGroup) {
			mGroupListener.onGroupChanged(mTabGroups[position]);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !mScrollDisabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return !mScrollDisabled && super.onTouchEvent(ev);
	}
}
