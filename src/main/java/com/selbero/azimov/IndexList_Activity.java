/*
 * Shows the index list, either directly or inside a pager of top filters, in the
 * fragment_schedule_activity layout. Both paths take their arguments from getActivityArgsBundle,
 * which adds a category serial from the launch URI or, for a top-level tab, from that tab's
 * options. The nested TopFiltersPager_F keeps those arguments in a field and saves them across
 * recreation. It hands the same bundle to every page and refreshes the activity's options menu on
 * each tab change. A details pager is supplied when the details-pager setting allows it.
 */
package com.selbero.azimov;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.selbero.azimov.fragments.AbsTopFiltersPager_F;
import com.selbero.azimov.fragments.IndexListPager_F;
import com.selbero.azimov.fragments.IndexList_F;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.util.Util;

@Deprecated
public class IndexList_Activity extends DualPane_Activity {
	public static final String TAG = "IndexList_Activity";

	@Override
	public void setContentView() {
		super.setContentView(R.layout.fragment_schedule_activity);
	}	
	

	@Override
	protected Fragment getFragmentLayout() {
		Bundle args = getActivityArgsBundle();

		
		Fragment f = null;
		// The pager is used only when the top-filter setting (default true) is on and filters
		// exist; its own arguments carry just the filter names, while the list arguments travel
		// through its constructor.
		if ( Settings.getBoolean("CONFIG_enable_index_tab_top_filter", true) && !TopFilter.isEmpty()) {
			f = new TopFiltersPager_F(args);
			// set the args for the filters name
			Bundle argsTopFiltersPager = new Bundle();
			String[] arr = TopFilter.getTopFilterNames(this, true);
			argsTopFiltersPager.putStringArray("KEY_ARRAY_NAMES", arr);
			f.setArguments(argsTopFiltersPager);
		} else {			
			f = getContentFragmentStatic();
			f.setArguments(args);			
		}			
		return f;
	}
	

	

	@Override
	public Bundle getActivityArgsBundle() {
		
		Bundle args = super.getActivityArgsBundle();

		// check if there is a category serial in the URL
		Uri data = getIntent().getData();
		if (data != null) {
			String categorySerial = data.getQueryParameter("category");
			if (!TextUtils.isEmpty(categorySerial)) {
				try {
					args.putInt(Category.KEY_SERIAL, Integer.parseInt(categorySerial));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		// get category from top level if available
		if (mIsTopLevel) {
			Long categoryId = NavigationTabs.getInstance(IndexList_Activity.this).getOptions(mTopLevelIndex).getCategorySerial();
			if (categoryId != null) {
				// Written after the URI value, so a top-level tab's serial replaces one taken from
				// the URI.
				args.putInt(Category.KEY_SERIAL, categoryId.intValue());				
			}
		}
		return args;
	}

	@Override
	protected Fragment getDetailsFragment() {
		Fragment frag = null;
		if (Settings.getBoolean("CONFIG_use_details_pager", true)) {
			frag = new IndexListPager_F();
			Bundle args = getActivityArgsBundle();
			frag.setArguments(args);
		}

		// Null when CONFIG_use_details_pager is false.
		return frag;
	}

	public static Fragment getContentFragmentStatic() {
		return Util.getFragmentFromString(Settings.getString("class_fragment_event_type_list"), IndexList_F.class);

	}


	
	public static class TopFiltersPager_F extends AbsTopFiltersPager_F {	
		private static final String KEY_PAGER_ARGS = "IndexList_Activity.TopFiltersPager_F.KEY_PAGER_ARGS";
		private Bundle mArgs;	
		private FragmentActivity mActivity;
		
		public TopFiltersPager_F() {
			super();
		}

		public TopFiltersPager_F(Bundle args) {
			super();
			mArgs = args;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A pager restored by the system was built without arguments; they were saved below.
			if (mArgs == null && savedInstanceState != null) {
				mArgs = savedInstanceState.getBundle(KEY_PAGER_ARGS);
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Without this bundle entry, onCreate would have nothing to restore and the pages
			// would receive null arguments after recreation.
			outState.putBundle(KEY_PAGER_ARGS, mArgs);
		}
		

		@Override
		protected Fragment getNewFragment() {
			return getContentFragmentStatic();
		}

		@Override
		protected Bundle getArgs(int i) {		
			// Ignores the page index, so every filter page receives the same list arguments.
			return mArgs;
		}
		

		@Override
		protected void onTabChanged(int position) {
			super.onTabChanged(position);
			// Lets the activity rebuild its options menu for the newly selected page.
			mActivity.supportInvalidateOptionsMenu();
		}
		

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			
	        try {
				// Kept for onTabChanged; an activity that is not a FragmentActivity fails here.
				mActivity = (FragmentActivity) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString() + " must extends IndexList_Activity");
	        }
		}
	}
}
