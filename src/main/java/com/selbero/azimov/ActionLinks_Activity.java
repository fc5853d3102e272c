/*
 * Deprecated host screen for the action-links fragment, whose class is read from the settings. On
 * first creation it forwards any navigation_page_ref query value of the launch Uri to the fragment
 * as an argument. Picking a parent group later swaps in a fresh fragment for that group on the
 * back stack. The screen registers on the event bus so progress events toggle its activity
 * indicator, and it unregisters in onDestroy.
 */
package com.selbero.azimov;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.fragments.ActionLinks_F;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.otto.OnProgressRunning;
import com.selbero.azimov.util.Util;

/**
 * The Class ActionLinks_Activity.
 */
@Deprecated
public class ActionLinks_Activity extends Azimov_Activity implements ActionLinks_F.OnParentGroupSelected {

	public static final String TAG = ActionLinks_Activity.class.getSimpleName();

	/**
	 * Gets the content fragment, as configured in the settings.
	 * 
	 * @return the fragment
	 */
	public static Fragment getContentFragment() {
		// The class name stored under class_fragment_action_links is handed to
		// Util.getFragmentFromString together with ActionLinks_F.class, and each call asks for a
		// fragment anew.
		final Fragment instantiated = Util.getFragmentFromString(Settings.getString("class_fragment_action_links"), ActionLinks_F.class);
		return instantiated;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selbero.azimov.Azimov_Activity#onCreateActivity(android.os.Bundle)
	 */
	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentTransaction();
			final Fragment contentFragment = getContentFragment();

			// check if Uri has any navigation_page_ref value
			final Uri uri = getIntent().getData();
			if (uri != null) {
				final String navigationRef = uri.getQueryParameter("navigation_page_ref");
				// A missing or empty query value leaves the fragment with no arguments set here.
				if (!TextUtils.isEmpty(navigationRef)) {
					final Bundle args = new Bundle();
					args.putString("com.selbero.azimov.fragments.ActionLinks_F.EXTRA_NAVIGATION_REF", navigationRef);
					contentFragment.setArguments(args);
				}
			}

			ft.add(R.id.layout, contentFragment);
			ft.commit();
		}

		// The right pane and its separator are revealed only on dual-pane tablets, and for a
		// top-level screen only when its navigation tab is not configured as fullscreen.
		if (Util.isTabletDualPane(this) && (!mIsTopLevel || !NavigationTabs.getInstance(this).getOptions(getTopLevelIndex()).isFullscreen())) {
			findViewById(R.id.layout_right).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_separator).setVisibility(View.VISIBLE);
		}

		// Registration lets the @Subscribe method receive OnProgressRunning events; onDestroy
		// undoes it.
		BusProvider.getInstance().register(this);

		// Resets the indicator count so the screen starts without a spinner until a progress event
		// arrives.
		hideActivityIndicators();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selbero.azimov.Azimov_Activity#enableFooterAds()
	 */
	@Override
	protected boolean enableFooterAds() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selbero.azimov.fragments.ActionLinks_F.OnParentGroupSelected#onParentGroupSelected
	 * (java.lang.String)
	 */
	@Override
	public void onParentGroupSelected(String name) {
		// create new fragment and replace
		final Bundle args = new Bundle();
		// The replacement fragment gets only the parent reference, not the navigation reference
		// from the launch Uri.
		args.putSerializable("com.selbero.azimov.fragments.ActionLinks_F.EXTRA_PARENT_REF", name);

		final Fragment f = ActionLinks_Activity.getContentFragment();
		f.setArguments(args);

		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Adding to the back stack means Back restores the previous group's fragment instead of
		// leaving the screen.
		ft.addToBackStack(null);
		ft.replace(R.id.layout, f);
		ft.commit();

	}

	@Override
	protected boolean hasProgressIndicator() {
		return true;
	}

	@Subscribe
	public void OnRssFeedProgress(OnProgressRunning onProgressRunning) {
		// A stop event clears every indicator at once rather than decrementing one, so overlapping
		// progress sources share a single spinner state.
		if (onProgressRunning.mProgressRunning) {
			showActivityIndicator();
		} else {
			hideActivityIndicators();
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Otto raises IllegalArgumentException for an object that is not registered; it is
			// swallowed so super.onDestroy still runs.
			BusProvider.getInstance().unregister(this);
		} catch (final IllegalArgumentException e) {
			/* catch unregister */
		}

		super.onDestroy();
	}
}
