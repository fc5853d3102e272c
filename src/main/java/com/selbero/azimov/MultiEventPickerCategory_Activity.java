/*
 * Hosts a tabbed pager for one category of events. The activity adds CategoryTabs_F once and hands
 * it the intent extras, and CategoryTabs_F builds each tab's page from that tab's display name.
 * The name is matched against the CachePidTable.SORT values to pick the sort, falling back to NAME
 * when none matches. The page then receives the category (default -1) and that sort.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.MultiEventPickerCategorySortByDate_F;
import com.selbero.azimov.fragments.MultiEventPickerCategory_F;
import com.selbero.azimov.fragments.TabsPager_F;
import com.selbero.azimov.model.baseDb.CachePidTable;

/**
 * The events of one category (extra EXTRA_CATEGORY, -1 for all), in one tab per sort named in
 * KEY_ARRAY_NAMES (the CachePidTable.SORT display names).
 */
public class MultiEventPickerCategory_Activity extends MultiEventPicker_Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs only on a fresh start. After a restore, the fragment manager re-adds the saved
		// fragment, so adding it again would stack a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentTransaction();
			CategoryTabs_F tabs = new CategoryTabs_F();
			tabs.setArguments(getIntent().getExtras());
			ft.add(R.id.layout, tabs);
			ft.commit();
		}
	}

	public static class CategoryTabs_F extends TabsPager_F {

		@Override
		protected Fragment getCustomFragmentInstance(int position) {
			// KEY_ARRAY_NAMES holds one display name per tab, indexed by page position.
			String tabName = getArguments().getStringArray(KEY_ARRAY_NAMES)[position];
			CachePidTable.SORT sort = CachePidTable.SORT.NAME;
			for (CachePidTable.SORT s : CachePidTable.SORT.values()) {
				if (s.getDisplayName().equals(tabName)) {
					sort = s;
				}
			}
			// Sorted by date, the events are split into upcoming and previous ones.
			Fragment f = sort == CachePidTable.SORT.DATE ? new MultiEventPickerCategorySortByDate_F()
					: new MultiEventPickerCategory_F();
			Bundle args = new Bundle();
			args.putInt(MultiEventPickerCategory_F.EXTRA_CATEGORY,
					getArguments().getInt(MultiEventPickerCategory_F.EXTRA_CATEGORY, -1));
			args.putSerializable(MultiEventPickerCategory_F.EXTRA_SORT, sort);
			f.setArguments(args);
			return f;
		}
	}
}
