/*
 * Runs a swipeable details pager over venue rows, wiring a VenuePagerAdapter and a page-change
 * listener into the pager view before restarting the loader. When the fragment is attached to a
 * dual-pane tablet parent that implements OnVenueSelectedListener, each swipe and each finished
 * load reports the current position to that parent, with mPosition carrying the last page across
 * reloads. Without such a parent, the first page is the row whose column 0 equals the serial in
 * the fragment arguments.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;

import com.selbero.azimov.Event_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.CursorFragmentPagerAdapter;
import com.selbero.azimov.interfaces.OnVenueSelectedListener;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.Util;

public abstract class DualPaneVenueDetailsPager_F extends
		DualPaneDetailsPager_F {

	protected OnVenueSelectedListener mOnVenueSelectedListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Both conditions must hold; otherwise mOnVenueSelectedListener stays null and swipes only
		// update mPosition.
		if (getParentFragment() instanceof OnVenueSelectedListener 
					&& Util.isTabletDualPane(getParentFragment())) {
			mOnVenueSelectedListener = (OnVenueSelectedListener) getParentFragment();
		}
	}

	@Override
	protected void initDataset(android.os.Bundle bundle) {
		super.initDataset(bundle);

		ViewPager pager = (ViewPager) getView().findViewById(R.id.pager);
		mAdapter = new VenuePagerAdapter(getApplicationContext(),
				getChildFragmentManager());

		pager.setAdapter(mAdapter);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.support.v4.view.ViewPager.SimpleOnPageChangeListener
			 * #onPageSelected(int)
			 */
			@Override
			public void onPageSelected(int position) {
				mPosition = position;

				if (mOnVenueSelectedListener != null) {
					mOnVenueSelectedListener.onVenueSelected(-1L, position);
				}
			};
		});

		// get the data
		initLoader();
	}

	protected void initLoader() {
		// get the data
		getLoaderManager().restartLoader(LOADER_ADAPTER, null, this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Integer pos = null;

		if (data != null && data.getCount() > 0) {

			// if we have a selection listener fire the event
			if (mOnVenueSelectedListener != null) {

				int selectedPosition = 0;
				// When mPosition is 0, pos stays null and the pager is left where it is, while the
				// parent still receives position 0.
				if (mPosition > 0) {
					pos = mPosition;
					selectedPosition = mPosition;
				}

				mOnVenueSelectedListener.onVenueSelected(-1L, selectedPosition);
			} else {

				Long currentSerial = DynamicDetails_F.getSerial(getArguments());
				// scan till we reach the current position
				if (currentSerial != null)
					while (data.moveToNext()) {
						// Column 0 holds the venue serial, the same column the adapter reads. With
						// no matching row, pos stays null and no page change is requested.
						if (data.getInt(0) == currentSerial) {
							pos = data.getPosition();
							break;
						}
					}
			}

		}

		// assign the cursor to the adapter
		mAdapter.swapCursor(data);

		// request the page to scroll
		if (pos != null) {
			setCurrentItem(pos, false);
		}
	}

	/**
	 * Pager adapter creating a details fragment for each venue row
	 */
	public static class VenuePagerAdapter extends CursorFragmentPagerAdapter {

		public VenuePagerAdapter(Context context, FragmentManager fm) {
			super(context, fm, null);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.selbero.azimov.adapter.CursorFragmentPagerAdapter#getItem(android
		 * .content.Context, android.database.Cursor)
		 */
		@Override
		public Fragment getItem(Context context, Cursor cursor) {

			// The serial from column 0 decides which venue the page fragment shows, through the
			// bundle built below.
			int serial = cursor.getInt(0);

			Fragment fragment = Event_Activity.getContentFragmentStatic();
			Bundle args = Venue.getVenueDetailBundle(serial);
			fragment.setArguments(args);

			return fragment;

		}
	}

}
