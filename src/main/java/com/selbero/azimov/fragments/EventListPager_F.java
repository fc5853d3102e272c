/*
 * Shows swipeable event details over an event list that can be limited by a category serial from
 * the arguments and by the selected top filter. A top-filter change event updates mTopFilterSerial
 * and restarts loader 0, and the new cursor reaches the pager through the inherited load handling.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Schedule_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.Util;

/**
 * A swipable list of events
 * 
 * 
 */
public class EventListPager_F extends DualPaneEventDetailsPager_F {

	/**
	 * Stays -1 until onTopFilterChanged runs, and is passed as the top filter of every query.
	 */
	protected int mTopFilterSerial = -1;

	public static Fragment newInstance() {
		return Util.getFragmentFromString(
				Settings.getString("class_fragment_event_list_pager"),
				EventListPager_F.class);
	}

	/**
	 * Whenever the top level filter changes, reload!
	 * 
	 * @param event
	 */
	@Subscribe
	public void onTopFilterChanged(
			Schedule_Activity.TopFilterChanged event) {
		mTopFilterSerial = TopFilter.getSelected(getActivity());

		initLoader();
	}

	@Override
	protected void initLoader() {
		// Loader id 0 matches the only case handled in onCreateLoader.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		SqlCursorLoader cursorLoader = null;

		switch (id) {
		case 0:

			// set category if we can
			Bundle args = getArguments();
			String categorySerialsString = null;
			if (args != null) {
				if (args.containsKey(Category.KEY_SERIAL)) {
					int categorySerial = args.getInt(Category.KEY_SERIAL);
					// The single serial is passed as a string, for example 7 becomes "7".
					categorySerialsString = String.valueOf(categorySerial);
				}
			}

			cursorLoader = Event.eventsCursorLoader(getApplicationContext(),
					null, null, mTopFilterSerial, null, categorySerialsString,
					null, -1.0, null,
					Settings.getString("CONFIG_event_list_order_by",
							"event.name"), false);

			break;
		}

		// Any other id gets a null loader.
		return cursorLoader;
	}
}
