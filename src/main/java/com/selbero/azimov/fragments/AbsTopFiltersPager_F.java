package com.selbero.azimov.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.TopFilter;

/**
 * Base class for pagers whose pages only differ by their top filters.
 * Subclasses only need to implement {@link #getNewFragment()} to notify how
 * new fragments should be instantiated.
 * 
 */
abstract public class AbsTopFiltersPager_F extends TabsPager_F {

	abstract protected Fragment getNewFragment();

	/**
	 * Each page gets a new fragment. Its arguments are a copy of getArgs(position) plus that
	 * position's top filter serial, stored under a fixed key string.
	 */
	@Override
	protected Fragment getCustomFragmentInstance(int position) {

		// determine the top filter serial
		int topFilterSerial = TopFilter_F.getSerialFromPosition(position);

		// instantiate new fragment underlying the position
		final Fragment fragment = getNewFragment();
		// Copied so the Bundle returned by getArgs is not changed.
		Bundle b = new Bundle(getArgs(position));
		b.putInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL", topFilterSerial);

		fragment.setArguments(b);
		return fragment;
	}

	protected Bundle getArgs(int position){
		return new Bundle();
	}

	/**
	 * indexStartOne counts from 1. Tab 2 looks up the theme drawable "custom_tab_indicator_2", and
	 * the layout's own background stays if the theme has none.
	 */
	@Override
	protected View getTabView(int indexStartOne) {

		final View tabView = View.inflate(getActivity(),
				R.layout.tab_view_top_filter, null);

		// Set background code
		final Drawable tabDrawable = Theme.getDrawableSelector(
				getApplicationContext(), "custom_tab_indicator_" + indexStartOne,
				true);
		if (tabDrawable != null) {
			Reflect.setViewBackgroundDrawable(tabView, tabDrawable);
		}

		float textSizeSp = Theme.getDimensionSp(getApplicationContext(),
				"custom_tab_indicator_textSize",
				R.dimen.custom_tab_indicator_textSize);

		TextView tabTV = (TextView) tabView.findViewById(R.id.title);
		tabTV.setTextSize(textSizeSp);
		return tabView;
	}

	/**
	 * Remembers the selected tab's top filter as the current selection.
	 */
	@Override
	protected void onTabChanged(int position) {
		// remember the top filter of the selected tab
		int topFilterSerial = TopFilter_F.getSerialFromPosition(position);
		TopFilter.select(getActivity().getApplicationContext(),
				topFilterSerial);
	}

}
