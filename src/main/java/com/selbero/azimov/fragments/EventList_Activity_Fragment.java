/*
 * Chooses the fragment for the event list screen. When event-tab top filters are enabled in
 * settings and some exist, a TopFiltersPager_F is built with tab names, the tab position for a
 * requested top filter, and any category serial. Otherwise the content fragment receives the
 * incoming extras unchanged.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selbero.azimov.EventList_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.TopFilter;

public class EventList_Activity_Fragment extends Navigation_Activity_Fragment {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selbero.azimov.fragments.Navigation_Activity_Fragment#getFragment()
	 */
	@Override
	protected Fragment getFragment() {

		Bundle extras = getFragmentArgsBundle();

		// if there are top filters display them and use them instead
		if (Settings.getBoolean("CONFIG_enable_event_tab_top_filter", false)
				&& !TopFilter.isEmpty()) {

			Fragment f = new EventList_Activity.TopFiltersPager_F();

			// A fresh bundle is used, so only the two values copied below are carried over from
			// the extras.
			Bundle args = new Bundle();
			if (extras != null) {
				if (extras.containsKey("com.selbero.azimov.model.TopFilter.KEY_SERIAL")) {
					int topFilterSerial = extras.getInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL");
					// Converts the requested top-filter serial into the index of its tab.
					int position = TopFilter_F
							.getPositionFromSerial(topFilterSerial);
					args.putInt("KEY_SELECTED_TAB_POSITION", position);

				}

				if (extras.containsKey(Category.KEY_SERIAL)) {
					args.putInt(Category.KEY_SERIAL,
							extras.getInt(Category.KEY_SERIAL));
				}
			}

			String[] filterNames = TopFilter.getTopFilterNames(
					getApplicationContext(), true);
			args.putStringArray("KEY_ARRAY_NAMES", filterNames);

			f.setArguments(args);

			return f;
		} else {
			Fragment f = EventList_Activity.getContentFragmentStatic();
			f.setArguments(extras);

			return f;
		}
	}
}
