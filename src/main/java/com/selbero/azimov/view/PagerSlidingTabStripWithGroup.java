package com.selbero.azimov.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;

/**
 * A tab strip built on {@link PagerSlidingTabStripCustomized} that also groups its tabs.
 * A clickable group title shows the current group and lets the user pick another one.
 */

public class PagerSlidingTabStripWithGroup extends LinearLayout {

	protected ArrayList<String> mGroupTexts;
	protected PagerSlidingTabStripCustomized mSlidingTabs;
	protected AzimovTextView mGroupTxtView;
	protected int mCurrentGroupIndex;

	/**
	 *
	 * @param groups The titles of the different groups
	 * @param childViews The children for the groups
	 * @param viewPager The pager to attach; may be null.
	 * @param pagerAdapater The adapter set on the pager; required when a pager is given.
	 * @param hideGroup Hide the group title
	 * @param disableScroll Disable scrolling of the sliding tabs
	 */
	public PagerSlidingTabStripWithGroup(final Context context, final ArrayList<String> groups,
		final ArrayList<ArrayList<View>> childViews, final ViewPager viewPager, final PagerAdapter pagerAdapater,
		final boolean hideGroup, final boolean disableScroll) {

		super(context);

		// When groups are given, childViews must have one entry per group. childViews is read here
		// only if groups is non-empty.
		if (groups != null && groups.size() > 0 && childViews.size() != groups.size()) {
			throw new IllegalStateException("wrong group number");
		}

		// The adapter is attached before the tab strip is configured with this pager.
		if (viewPager != null) {
			if (pagerAdapater == null) {
				throw new IllegalStateException("missing adapter!");
			}

			viewPager.setAdapter(pagerAdapater);
		}

		setGravity(Gravity.CENTER_VERTICAL);
		mGroupTexts = groups;

		// create clickable group title
		mGroupTxtView = new AzimovTextView(context);
		mGroupTxtView.setGravity(Gravity.CENTER);
		// A fixed 70 x 45 dp box. The same 45 dp height is used for the tabs.
		LayoutParams lp = new LayoutParams(Util.dpToPixel(context, 70), Util.dpToPixel(context, 45));
		lp.gravity = Gravity.CENTER;
		mGroupTxtView.setLayoutParams(lp);
		// Null or empty groups leave the title blank.
		if (mGroupTexts != null && mGroupTexts.size() > 0)
			mGroupTxtView.setText(mGroupTexts.get(0));
		mGroupTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		mGroupTxtView.setTextColor(Theme.GetColor.with(context).res(R.color.sliding_tab_group_font_color_normal)
			.getColor());
		mGroupTxtView.setBackgroundColor(Theme.GetColor.with(this.getContext()).res(R.color.sliding_tab_group_bg_color_normal)
			.getColor());

		// Added before the tabs, so the title sits to their left.
		this.addView(mGroupTxtView);

		// create popup group list only when there is more than one group
		if (mGroupTexts != null && mGroupTexts.size() > 1) {
			final ArrayAdapter<Object> groupAdapter = new ArrayAdapter<Object>(context, R.layout.day_row, R.id.date,
				mGroupTexts.toArray());

			mGroupTxtView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					new AlertDialog.Builder(PagerSlidingTabStripWithGroup.this.getContext()).setTitle("").setAdapter(
						groupAdapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Picking the current group does nothing. Otherwise the text, tabs
								// and stored index are updated together.
								if (mCurrentGroupIndex != id) {
									// update group text
									updateGroupText(id);
									// update page listing
									mSlidingTabs.switchToGroup(id);
									mCurrentGroupIndex = id;
								}
							}
						}).show();
				}
			});
		}

		// create tab strip
		mSlidingTabs = new PagerSlidingTabStripCustomized(context);
		mSlidingTabs.configure(childViews, viewPager);
		mSlidingTabs.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, Util.dpToPixel(context, 45)));
		mSlidingTabs.setUnderlineColorResource(R.color.transparent);
		mSlidingTabs.setIndicatorColorResource(R.color.transparent);
		mSlidingTabs.setBackgroundColor(Theme.GetColor.with(this.getContext()).res(R.color.sliding_tab_bg).getColor());

		// Setting hideGroup here is the only way to hide the title. When hidden, no group listener
		// is set, so mCurrentGroupIndex no longer follows group changes made from the tabs.
		if (hideGroup) {
			mGroupTxtView.setVisibility(View.GONE);
		} else {
			// listen to group change event
			mSlidingTabs.setGroupListener(new PagerSlidingTabStripCustomized.GroupListener() {

				public void onGroupChanged(int group) {
					if (mCurrentGroupIndex != group) {
						// update group text
						updateGroupText(group);
						mCurrentGroupIndex = group;

					}
				}
			});
		}

		if (disableScroll) {
			mSlidingTabs.disableScroll();
		}

		addView(mSlidingTabs);
	}

	/**
	 * Does nothing; the group bar stays visible.
	 */
	public void hideGroup() {
	}

	/**
	 * group must be a valid index into mGroupTexts.
	 */
	private void updateGroupText(int group) {
		mGroupTxtView.setText(mGroupTexts.get(group));
	}

	public void enablePager() {
		mSlidingTabs.enablePager();
	}

	public void disablePager() {
		mSlidingTabs.disablePager();
	}

	public void switchToChild(int childIndex) {
		mSlidingTabs.switchToItem(childIndex);
	}

	public void setTabListener(PagerSlidingTabStripCustomized.TabListener listener) {
		mSlidingTabs.setTabListener(listener);
	}

}
