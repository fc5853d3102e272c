/*
 * Picks which attendee screen a navigation container shows, driven by a tab configuration parsed
 * once from the "CONFIG_attendee_tabs" setting and cached in a static list. That list is shared by
 * the outer fragment and its nested tab pager. getFragment resolves a top filter from a deep link
 * or the menu options and puts it into the arguments. It then returns one of three things: a
 * login, list or category screen when there are no tabs; the single tab's screen without a strip
 * when there is one tab; or a pager that builds one page per configured tab. Bus events rebuild
 * the whole screen through refreshTab, and picking a category opens a new instance that carries
 * the category serial and the same filter.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnAttendeeSelectedListener;
import com.selbero.azimov.interfaces.OnCategorySelectedListener;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.interfaces.OnIndexSelectedListener;
import com.selbero.azimov.interfaces.OnVenueSelectedListener;
import com.selbero.azimov.model.AttendeeCategory;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.NavigationOptions;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.CustomFont;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeList_Activity_Fragment extends Navigation_Activity_Fragment implements OnCategorySelectedListener{
	private static final String TAG = AttendeeList_Activity_Fragment.class.getSimpleName();
	/**
	 * Top filter resolved in getFragment and passed on by openCategory when a category is picked;
	 * it stays null when neither the deep link nor the options supply one.
	 */
	private String mTopfilterCSV;
	/**
	 * Null until getTabsConfig first runs and empty when the setting is unset. If parsing fails
	 * before the list is created it stays null and the next call parses again; a failure partway
	 * through keeps the tabs read so far.
	 */
	private static List<AttendeeTab> sConfigAttendeeTabs;
	
	/**
	 * One configured tab: the title shown in the tab strip and the kind of screen it holds.
	 */
	private static class AttendeeTab {
		String mName;
		AttendeeTabType mType;
		
		private AttendeeTab(String name, AttendeeTabType type) {
			mName = name;
			mType = type;
		}
	}
	
	/**
	 * Matched against each tab's "type" field after upper-casing it with Locale.US, so
	 * "fb_friends" becomes FB_FRIENDS.
	 */
	private enum AttendeeTabType {
		ATTENDEES, FB_FRIENDS, LI_FRIENDS
	}
	
	@Override
	public boolean registerBusProviderOnCreateOnDestroy() {
		return true;
	}
	
	/**
	 * Refresh the tabs since the user has just logged in
	 */
	@Subscribe
	public void onAttendeeLogin(AttendeeApi.OnAttendeeLogin onAttendeeLogin) {
		refreshTab(AttendeeTabType.ATTENDEES);
	}
	
	/**
	 * Refresh the tabs when the profile has been updated
	 */
	@Subscribe
	public void onAttendeeProfileUpdated(AttendeeApi.OnAttendeeProfileUpdated onAttendeeProfileUpdated) {
		refreshTab(AttendeeTabType.ATTENDEES);
	}
	
	@Subscribe
	public void onAttendeeDbReady(AttendeeApi.OnAttendeeDbReady OnAttendeeDbReady) {
		// Once the attendee database exists, AttendeeList_F.launchLoader can run its query instead
		// of showing the empty message, so the screen is rebuilt to pick that up.
		refreshTab(AttendeeTabType.ATTENDEES);
	}
	
	/**
	 * Refresh the friends tabs when the share my schedule status has changed
	 */
	@Subscribe
	public void onShareMyScheduleStatusChanged(ShareMySchedule.OnShareMyScheduleStatusChanged onShareMyScheduleStatusChanged) {
		refreshTab(AttendeeTabType.FB_FRIENDS, AttendeeTabType.LI_FRIENDS);
	}
	
	/**
	 * Replace this fragment with a new one that selects the first tab of the given types
	 */
	private void refreshTab(AttendeeTabType... types) {
        // A fresh instance is built rather than updating this one, so getFragment runs again and
        // re-reads login state, the tab config and share-my-schedule state.
        // KEY_SELECTED_TAB_POSITION is the key the tab pager reads for its starting page; -1 is
        // stored when no tab matches.
        AttendeeList_Activity_Fragment fragment = new AttendeeList_Activity_Fragment();
        Bundle args = new Bundle();
        args.putInt("KEY_SELECTED_TAB_POSITION", getIndexOfTypeInConfig(types));
        fragment.setArguments(args);
        Navigation_Activity.replaceFragment(getActivity(), fragment);
	}
	
	/**
	 * From the configured tabs pick the INDEX(position) of the FIRST tab that has one of the specified
	 * attendee tab types, or -1 if there is none
	 */
	private static int getIndexOfTypeInConfig(AttendeeTabType... types) {
		// Tab order wins over argument order. With tabs [ATTENDEES, FB_FRIENDS, LI_FRIENDS] and
		// types (LI_FRIENDS, FB_FRIENDS), i=0 matches neither type, i=1 matches FB_FRIENDS, and 1
		// is returned.
		final List<AttendeeTab> configAttendeeTabs = getTabsConfig();
		if(configAttendeeTabs != null) {
			for(int i = 0; i < configAttendeeTabs.size(); i++) {
				final AttendeeTab configAttendeeTab = configAttendeeTabs.get(i);
				for(AttendeeTabType type : types) {
					if(type == configAttendeeTab.mType)
						return i;
				}
			}
			return -1;
		}
		else
			return -1;
	}
	
	@Override
	protected Fragment getFragment() {
		final List<AttendeeTab> configAttendeeTabs = getTabsConfig();
		final Context context = getApplicationContext();
		final Bundle args = getFragmentArgsBundle();
		final NavigationOptions options = getNavOptions();
		
		//Get the filter either by deep linking , or by option coming from 
		//the menu
		final Uri deepLinkUri = getDeepLinkUri(args);
		// The deep link wins only when its path matches the attendee path pattern and it has a
		// non-empty top_filter; otherwise the menu options' filter is used if it is set.
		if(deepLinkUri != null
				&& deepLinkUri.getPath() != null 
				&& deepLinkUri.getPath().matches(getString(R.string.app_path_regexp_attendee)) 
				&& !TextUtils.isEmpty(deepLinkUri.getQueryParameter("top_filter"))) {
			mTopfilterCSV = deepLinkUri.getQueryParameter("top_filter");
		}
		else if(options != null && !TextUtils.isEmpty(options.getTopFiltersCSV())) {
			mTopfilterCSV = options.getTopFiltersCSV();
		}
		// The key is only written when a filter exists, so children read null rather than an empty
		// string.
		if(!TextUtils.isEmpty(mTopfilterCSV)) {
			args.putString("com.selbero.azimov.model.Attendee.TOP_FILTER", mTopfilterCSV);
		}
		
		final Fragment fragment;
		// A null list comes only from a failed parse, and an empty one from an unset setting. Both
		// fall back to the untabbed attendee screen; one tab is shown bare, and two or more get
		// the pager, which builds its own pages from the same config.
		if(configAttendeeTabs == null || configAttendeeTabs.isEmpty()) {
			fragment = getLoginOrAttendeeListFragment(context, args);
		}
		else if(configAttendeeTabs.size() == 1) {
			fragment = getFragmentFromType(context, configAttendeeTabs.get(0).mType, args);
		}
		else {
			fragment = new AttendeeTypeTabsPager_F();
		}
		
		// Every branch gets the same args, so the top filter reaches whichever screen is shown.
		fragment.setArguments(args);
		
		return fragment;
	}
	
	private static List<AttendeeTab> getTabsConfig() {
		// Expected setting shape: {"tabs":[{"name":..., "type":...}, ...]}, where type is an
		// AttendeeTabType name in any letter case. An unset setting caches an empty list, so the
		// setting is not read again.
		if(sConfigAttendeeTabs == null) {
			final String configAttendeeTabsString = Settings.getString("CONFIG_attendee_tabs", null);
			if(!TextUtils.isEmpty(configAttendeeTabsString)) {
				try {
					final JSONArray configAttendeeTabsJSONArray = new JSONObject(configAttendeeTabsString).getJSONArray("tabs");
					sConfigAttendeeTabs = new ArrayList<AttendeeList_Activity_Fragment.AttendeeTab>(configAttendeeTabsString.length());
					for(int i = 0; i < configAttendeeTabsJSONArray.length(); i++) {
						final JSONObject tabJSONObject = configAttendeeTabsJSONArray.getJSONObject(i);
						final String name = tabJSONObject.getString("name");
						final AttendeeTabType type = AttendeeTabType.valueOf(tabJSONObject.getString("type").toUpperCase(Locale.US));
						sConfigAttendeeTabs.add(new AttendeeTab(name, type));
					}
				} catch (JSONException e) {
					Logger.e(TAG, "Error when parsing CONFIG_attendee_tabs", e);
				}
			}
			else {
				sConfigAttendeeTabs = new ArrayList<AttendeeList_Activity_Fragment.AttendeeTab>();
			}
		}
		
		return sConfigAttendeeTabs;
	}
	
	/**
	 * Check if the user is logged in or not, and if not
	 * show {@link AttendeeListLogin_F}
	 * otherwise show the all attendees list, or categories fragment
	 */
	private static Fragment getLoginOrAttendeeListFragment(Context context, Bundle args) {
		// Users who are not logged in get the login screen. For a logged-in user, the category
		// list appears only when no category has been chosen yet (no Category.KEY_SERIAL in args)
		// and at least two categories exist. After openCategory adds the serial, the same check
		// yields the flat list for that category.
		if(AttendeeApi.getInstance().isLoggedIn(context)) {
			if(!args.containsKey(Category.KEY_SERIAL) && AttendeeCategory.atLeastTwoCategory(context))
				return getAttendeeCategoriesListFragment();
			else
				return getAttendeeListFragment();
		}
		else {
			return new AttendeeListLogin_F();
		}
		
	}
	
	public static Fragment getActivateOrFriendsList(Context context) {
		// Friends tabs show the friends list once share-my-schedule is enabled and the activation
		// screen otherwise; onShareMyScheduleStatusChanged rebuilds the screen so a change of
		// status is shown.
		return ShareMySchedule.isEnabled(context)?new FriendsList_F():new ShareMyScheduleActivate_F();
	}
	
	/**
	 * Get the fragment to display all attendee categories
	 */
	protected static Fragment getAttendeeCategoriesListFragment() {
		return new AttendeeCategoryList_F();
	}
	
	/**
	 * Get the fragment that displays all attendees
	 */
	protected static Fragment getAttendeeListFragment() {
		return new AttendeeList_F();
	}
	
	/**
	 * Depending on the attendee tab type
	 * pick a different fragment to show
	 */
	private static Fragment getFragmentFromType(Context context, AttendeeTabType type, Bundle args) {
		Fragment fragment = null;
		// FB_FRIENDS and LI_FRIENDS get the same screen here; the type matters only for the lookup
		// in getIndexOfTypeInConfig.
		switch(type) {
		case ATTENDEES:
			fragment = getLoginOrAttendeeListFragment(context, args);
			break;
		case FB_FRIENDS:
		case LI_FRIENDS:
			fragment = getActivateOrFriendsList(context);
			break;
		}
		return fragment;
	}
	
	/**
     * A category in the category list has been selected
     */
    @Override
    public void onCategorySelected(long serial, boolean allEventsInParent) {
    	// Passes the filter resolved in getFragment, so the category's list keeps the same top
    	// filter.
    	openCategory(getActivity(), serial, mTopfilterCSV);
    }
    
    /**
     * Opens a new instance through addFragment, whereas refreshTab uses replaceFragment. With the
     * serial in its args, the new instance skips the category list.
     */
    private static void openCategory(FragmentActivity activity, long serial, String topfiltersCSV) {
    	Bundle args = new Bundle();
    	args.putLong(Category.KEY_SERIAL, serial);
    	if(!TextUtils.isEmpty(topfiltersCSV))
    		args.putString("com.selbero.azimov.model.Attendee.TOP_FILTER", topfiltersCSV);
    	
    	Fragment fragment = new AttendeeList_Activity_Fragment();
    	fragment.setArguments(args);
    	
    	Navigation_Activity.addFragment(activity, fragment);
    }
    
    
	/**
	 * Tab pager used when two or more tabs are configured. Its pages report selections to it as
	 * their parent fragment, and it forwards them to its own parent, except category picks, which
	 * it handles by opening the category itself.
	 */
	public static class AttendeeTypeTabsPager_F extends Fragment implements OnEventSelectedListener, OnIndexSelectedListener, OnVenueSelectedListener, OnAttendeeSelectedListener, OnCategorySelectedListener {
		private ViewPager mViewPager;
		private MyPagerAdapter mAdapter;
        private OnEventSelectedListener mOnEventSelectedListener;
        private OnIndexSelectedListener mOnIndexSelectedListener;
        private OnVenueSelectedListener mOnVenueSelectedListener;
        private OnAttendeeSelectedListener mOnAttendeeSelectedListener;
        private String mTopfilterCSV;
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	View myView = inflater.inflate(R.layout.fragment_tabstrip_pager, null);
        	mViewPager = (ViewPager)myView.findViewById(R.id.view_pager);
        	return myView;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
        	
        	// getFragment always sets arguments before returning this fragment, so getArguments()
        	// is non-null here.
        	mTopfilterCSV = getArguments().getString("com.selbero.azimov.model.Attendee.TOP_FILTER");
        	
            // Each cast is tried on its own, so a parent lacking one interface still supplies the
            // others. A failed cast leaves that listener null and is only logged.
            try {
                mOnEventSelectedListener = (OnEventSelectedListener) getParentFragment();
            } catch (Exception e) {
                Log.e(TAG, getParentFragment().getClass().getName() + " must implement OnEventSelectedListener");
            }
            try {
                mOnIndexSelectedListener = (OnIndexSelectedListener) getParentFragment();
            } catch (Exception e) {
                Log.e(TAG, getParentFragment().getClass().getName() + " must implement OnEventSelectedListener");
            }
            try {
                mOnVenueSelectedListener = (OnVenueSelectedListener) getParentFragment();
            } catch (Exception e) {
                Log.e(TAG, getParentFragment().getClass().getName() + " must implement OnEventSelectedListener");
            }
            try {
                mOnAttendeeSelectedListener = (OnAttendeeSelectedListener) getParentFragment();
            } catch (Exception e) {
                Log.e(TAG, getParentFragment().getClass().getName() + " must implement OnAttendeeSelectedListener");
            }
        }
		/**
		 * Called for all children of this tab
		 */
        @Override
        public void onEventSelected(long eventSerial, Integer position, Bundle args) {
        	mOnEventSelectedListener.onEventSelected(eventSerial, position, args);
        	
        }
        @Override
        public void onIndexSelected(long indexSerial, Integer position) {
        	mOnIndexSelectedListener.onIndexSelected(indexSerial, position);
        }
        @Override
        public void onVenueSelected(long serial, Integer position) {
            mOnVenueSelectedListener.onVenueSelected(serial, position);
        }
        
        @Override
        public void onAttendeeSelected(long serial, Integer position) {
            mOnAttendeeSelectedListener.onAttendeeSelected(serial, position);
        }
        
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			// The child fragment manager makes the pages children of this fragment, which is how
			// they reach it through getParentFragment.
			mAdapter = new MyPagerAdapter(getChildFragmentManager());
			mViewPager.setAdapter(mAdapter);

			PagerSlidingTabStrip slidingTabs = (PagerSlidingTabStrip) getView()
					.findViewById(R.id.tabs);

			// ColorStateList uses the first state set that matches, and the empty set matches
			// everything. Listing selected first gives selected tabs the selected colour and every
			// other tab the normal one.
			ColorStateList statesColor = new ColorStateList(new int[][] {
					new int[] { android.R.attr.state_selected }, new int[] {} },
					new int[] {
							Theme.GetColor.with(getActivity()).res(R.color.tabpageindicator_color_selected).getColor(),
							Theme.GetColor.with(getActivity()).res(R.color.tabpageindicator_color_normal).getColor() });

			slidingTabs.setTextColor(statesColor);

			Typeface font = CustomFont.CUSTOM_FONT;
			// Without a custom font the strip keeps its default typeface.
			if (font != null) {
				slidingTabs.setTypeface(font, Typeface.NORMAL);
			}

			slidingTabs.setUnderlineColorResource(R.color.transparent);
			// The 5dp indicator height is converted to pixels for the screen density.
			slidingTabs.setIndicatorHeight(Util.dpToPixel(getActivity(), 5));
			slidingTabs.setIndicatorColor(Theme.GetColor.with(getActivity())
					.res(R.color.tabpageindicator_color_selected).getColor());
			slidingTabs.setDividerColorResource(R.color.transparent);

			// setViewPager reads titles and count from the adapter, so the adapter must already be
			// set on the pager above.
			slidingTabs.setViewPager(mViewPager);
			slidingTabs.setBackgroundColor(Theme.GetColor.with(getActivity())
					.res(R.color.sliding_tab_bg).getColor());
			slidingTabs.setShouldExpand(true);

			// The position written by refreshTab, defaulting to the first tab; ViewPager clamps a
			// -1 from a failed lookup to the first page.
			int selected = getArguments().getInt(
					"KEY_SELECTED_TAB_POSITION", 0);
			mViewPager.setCurrentItem(selected);

		}
		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public void onStop() {
			super.onStop();
		}
		
		/**
		 * Each tab gets the fragment matching its configured type
		 */
		protected Fragment getCustomFragmentInstance(int position) {
			// Every page gets the pager's own argument bundle, so each one sees the top filter.
			final Bundle args = getArguments();
			final Fragment fragmentFromType = getFragmentFromType(getActivity(), getTabsConfig().get(position).mType, args);
			fragmentFromType.setArguments(args);
			return fragmentFromType;
		}
		
		/**
		 * Count, titles and pages are all read by position from the static config.
		 * FragmentPagerAdapter calls getItem only when a page's fragment is not already in the
		 * child fragment manager.
		 */
		public class MyPagerAdapter extends FragmentPagerAdapter  {

			public MyPagerAdapter(FragmentManager fm) {
				super(fm);
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getTabsConfig().get(position).mName;
			}

			@Override
			public int getCount() {
				return getTabsConfig().size();
			}

			@Override
			public Fragment getItem(int position) {
				return getCustomFragmentInstance(position);
			}

		}
        
        /**
         * A category in the category list has been selected
         */
        @Override
        public void onCategorySelected(long serial, boolean allEventsInParent) {
        	// A category picked inside a tab opens a new outer fragment carrying this pager's top
        	// filter.
        	AttendeeList_Activity_Fragment.openCategory(getActivity(), serial, mTopfilterCSV);
        }
	}
}
