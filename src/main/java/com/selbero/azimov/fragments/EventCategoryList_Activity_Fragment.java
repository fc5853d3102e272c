package com.selbero.azimov.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.EventCategoryList_Activity;
import com.selbero.azimov.EventList_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.TopFilter;

/**
 * List fragment for the filter page.
 * 
 * 
 */
public class EventCategoryList_Activity_Fragment extends
		AbsCategoryList_Activity_Fragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Top filters need both the config flag and at least one defined filter.
		mUseTopFilters = Settings.getBoolean(
				"CONFIG_enable_event_category_top_filter", false)
				&& !TopFilter.isEmpty();

		// Child fragments are restored by the child fragment manager on recreation.
		if (savedInstanceState != null) {
			return;
		}

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();

		Bundle fragmentArgs = getFragmentArgsBundle();

		// try to get the category from the deep link
		Uri deepLinkUri = getDeepLinkUri(fragmentArgs);
		if (deepLinkUri != null) {
			// A "category" query parameter in a deep link overrides the category serial in the
			// arguments. A non-numeric value is ignored.
			String category = deepLinkUri.getQueryParameter("category");

			if (!TextUtils.isEmpty(category)) {
				try {
					fragmentArgs.putInt(Category.KEY_SERIAL,
							Integer.parseInt(category));
				} catch (NumberFormatException e) {
					// keep the category serial from the arguments
				}
			}
		}

		if (mUseTopFilters) {
			// extend the category list to use top filters
			TabsPager_F top = new EventCategoryList_Activity.TopFiltersPager_F();

			// A top filter serial in the arguments is turned into the tab index the pager opens
			// on.
			if (fragmentArgs
					.containsKey("com.selbero.azimov.model.TopFilter.KEY_SERIAL")) {
				int topFilterSerial = fragmentArgs
						.getInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL");
				int position = TopFilter_F
						.getPositionFromSerial(topFilterSerial);

				fragmentArgs.putInt("KEY_SELECTED_TAB_POSITION", position);
			}

			String[] filterNames = TopFilter.getTopFilterNames(
					getApplicationContext(), true);
			fragmentArgs.putStringArray("KEY_ARRAY_NAMES", filterNames);

			// The same argument bundle, including the deep-link and tab additions, goes to
			// whichever child fragment is built.
			top.setArguments(fragmentArgs);
			ft.add(R.id.layout, top);
		} else {
			Fragment content = EventCategoryList_Activity.getContentFragment();
			content.setArguments(fragmentArgs);
			ft.add(R.id.layout, content);

			if (mUseTopFilters) {
				ft.add(R.id.layout_topbar1, new TopFilter_F());
			}
		}

		ft.commit();

	}

	@Override
	public Fragment getFragment() {
		return EventCategoryList_Activity.getContentFragment();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selbero.azimov.fragments.AbsCategoryList_Activity_Fragment#getTableName
	 * ()
	 */
	@Override
	protected String getTableName() {
		return "event_category";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selbero.azimov.fragments.AbsCategoryList_Activity_Fragment#getCategoryListClass
	 * ()
	 */
	@Override
	protected Class getCategoryListClass() {
		return EventCategoryList_Activity.class;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selbero.azimov.fragments.AbsCategoryList_Activity_Fragment#getListClass
	 * ()
	 */
	@Override
	protected Class getListClass() {
		return EventList_Activity.class;
	}
}
