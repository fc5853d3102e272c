/*
 * Builds a tabbed favorites screen. The tab types come from a comma-separated setting, each tab's
 * title comes from a names setting or a per-type default, and a pager adapter maps each tab type
 * to a list fragment. onCreateActivity resolves the titles and the deep-link tab, then
 * displayFavoritesTabs inflates the pager layout and puts a sliding tab strip in the top bar. The
 * activity joins the Otto bus only when tabs are configured, which onDestroy allows for when it
 * unregisters. The options menu offers a list/grid toggle, and on phones a configuration change
 * returns to the tab view and refreshes the menu.
 */
package com.selbero.azimov;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.fragments.Favorites_AttendeesList_F;
import com.selbero.azimov.fragments.Favorites_EventsList_F;
import com.selbero.azimov.fragments.Favorites_IndexesList_F;
import com.selbero.azimov.fragments.Favorites_VenuesList_F;
import com.selbero.azimov.model.GridViewCalendar;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.PagerSlidingTabStripWithGroup;

import java.util.ArrayList;

/**
 * Shows the favorites, one tab per favorite type.
 * 
 */
@Deprecated
public class Favorites_Activity extends DualPane_Activity {

	/**
	 * Dialogs
	 */
	public static final int DIALOG_SYNC = 1;

	public static String PREF_FAV_PAGE_SYNC_LAST_TIMESTAMP = "PREF_FAV_PAGE_SYNC_LAST_TIMESTAMP";

	// sliding tab attributes
	private String[] mTabNames;
	/**
	 * Tab strip from the latest displayFavoritesTabs call, replaced each time the tabs are
	 * rebuilt.
	 */
	protected PagerSlidingTabStripWithGroup mPagerSlidingTabStripWithGroup;
	// fix for the action bar event on config change
	boolean mIsGridViewDisplayed = false;

	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		String[] tabs = getTabs();

		// All setup depends on the tab setting being present; without it no titles, pager or bus
		// registration are set up.
		if (tabs != null) {
			// Read tab names from the settings
			mTabNames = Settings.getArray("CONFIG_favorites_tabs_name", ",");
			// Deep-link tab value to preselect; it stays empty when there is no link or no tab
			// parameter, so no type matches it and the first tab is shown.
			String tab = "";

			// Pager index to open; it is 0 unless the deep link names a tab type, and it only
			// changes inside the default-names branch, so when titles come from the settings the
			// deep link does not pick a tab.
			int selectedTab = 0;
			Uri deepLinkUri = getIntent().getData();
			if (deepLinkUri != null) {
				// The value is later compared exactly, case-sensitively, with each type's string,
				// whereas the tab types themselves are matched case-insensitively.
				String tabParameter = deepLinkUri.getQueryParameter("tab");
				if (tabParameter != null) {
					tab = tabParameter;
				}
			}

			// Default titles: each configured type is matched case-insensitively against the four
			// favorite types and gets a semantics setting or a string resource; a type matching
			// none of them leaves its title null.
			if (mTabNames == null) {
				// if names are not given, use the default ones
				mTabNames = new String[tabs.length];

				// Example: with tabs [A, B], where B matches the venue type and the link's tab
				// equals the venue type's string, selectedTab becomes 1 and mTabNames[1] gets the
				// venue header setting or the places string.
				for (int i = 0; i < getTabs().length; i++) {
					if (getTabs()[i].equalsIgnoreCase(UserData.FAVORITE_TYPES.EVENT.toString())) {
						if (tab.equals(UserData.FAVORITE_TYPES.EVENT.toString()))
							selectedTab = i;

						mTabNames[i] = Settings.getString("SEMANTICS_search_event_header_M",
								getString(R.string.WhatsOn));
					} else if (getTabs()[i].equalsIgnoreCase(UserData.FAVORITE_TYPES.EVENT_TYPE.toString())) {
						if (tab.equals(UserData.FAVORITE_TYPES.EVENT_TYPE.toString()))
							selectedTab = i;

						mTabNames[i] = Settings.getString("SEMANTICS_search_index_header_M",
								getString(R.string.WhosHere));
					} else if (getTabs()[i].equalsIgnoreCase(UserData.FAVORITE_TYPES.VENUE.toString())) {
						if (tab.equals(UserData.FAVORITE_TYPES.VENUE.toString()))
							selectedTab = i;

						mTabNames[i] = Settings.getString("SEMANTICS_search_venue_header_M",
								getString(R.string.places));
                    } else if (getTabs()[i].equalsIgnoreCase(UserData.FAVORITE_TYPES.ATTENDEE.toString())) {
                        if (tab.equals(UserData.FAVORITE_TYPES.ATTENDEE.toString()))
                            selectedTab = i;

                        mTabNames[i] = Settings.getString("SEMANTICS_search_attendee_header_M",
                                getString(R.string.attendees));
                    }
				}
			}

        // The pager has to exist before a tab can be selected, so the view is built first and then
        // moved to the chosen index.
        displayFavoritesTabs(selectedTab);
			// track the page view
			AnalyticsUtils.getInstance(this)
					.trackPageView(Model.getPid(this) + "/" + getAzimovTitle());

			// listen to bus events
			BusProvider.getInstance().register(this);

		}
	}

	/**
	 * Read again on every call, so both the adapter's count and its per-position lookups come from
	 * this setting.
	 */
	public static String[] getTabs() {
		return Settings.getArray("CONFIG_favorites_tabs", ",");
	}

	/**
	 * The page count is fixed when the adapter is created, while getItem reads the tab list again
	 * for each position; FragmentPagerAdapter keeps created fragments in the fragment manager, so
	 * getItem runs only for positions that have none yet.
	 */
	public static class FavoritesTabsPagerAdapter extends FragmentPagerAdapter {
		private Context mContext;
		private int mTotal = 0;

		public FavoritesTabsPagerAdapter(Context context, FragmentManager fm) {
			super(fm);
			mContext = context;
			// Needs the tab setting at construction; the adapter is only created after
			// onCreateActivity has checked that it exists.
			mTotal = getTabs().length;
		}

		@Override
		public int getCount() {
			return mTotal;
		}

		/**
		 * Maps a tab type, case-insensitively, to its list fragment; any unknown type falls back
		 * to the events list.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment customFragment;

			// Tab Fragments
			if (getTabs()[position].equalsIgnoreCase(UserData.FAVORITE_TYPES.EVENT.toString())) {
				// May be a custom class named in the settings, and is null if that class cannot be
				// instantiated.
				customFragment = Favorites_Activity.getFavoritesEventsList_F();
			} else if (getTabs()[position].equalsIgnoreCase(UserData.FAVORITE_TYPES.VENUE.toString())) {
				customFragment = new Favorites_VenuesList_F();
			} else if (getTabs()[position].equalsIgnoreCase(UserData.FAVORITE_TYPES.EVENT_TYPE.toString())) {
				customFragment = new Favorites_IndexesList_F();
            } else if (getTabs()[position].equalsIgnoreCase(UserData.FAVORITE_TYPES.ATTENDEE.toString())) {
                customFragment = new Favorites_AttendeesList_F();
            } else {
				// default display favorite events
				customFragment = Favorites_Activity.getFavoritesEventsList_F();
			}

			return customFragment;
		}
	}

	private static Fragment getFavoriteBar_F() {
		Class<?> clazz = Util.getClassFromSettings("favorite_bar_classname", null);
		Fragment f = null;
		if (clazz != null) {
			try {
				f = (Fragment) clazz.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		return f;
	}

	/**
	 * Returns the fragment for the list of events (bookmarked). If a
	 * class is in the settings, use that, otherwise use the default one
	 * ({@link Favorites_EventsList_F}).
	 */
	public static Fragment getFavoritesEventsList_F() {
		Class<?> defaultClass = Favorites_EventsList_F.class;

		Class<?> clazz = Util.getClassFromSettings(
				"favorite_eventlist_classname",
				defaultClass);
		
		Fragment f = null;
		if (clazz != null) {
			try {
				// Instantiation errors are only printed, so callers get null in that case; a
				// configured class that is not a Fragment fails at the cast with
				// ClassCastException.
				f = (Fragment) clazz.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		
		return f;
	}
	
	/**
	 * Only DIALOG_SYNC yields a dialog and any other id returns null; the sync dialog is a
	 * horizontal, non-cancelable progress bar that ignores the search key, stored in
	 * UserData.progressDialogSync so it can be updated while syncing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog d = null;
		switch (id) {
		case DIALOG_SYNC:
			d = new ProgressDialog(this) {
				@Override
				public boolean onSearchRequested() {
					return false;
				}
			};

			d.setTitle(R.string.syncing);

			int style = ProgressDialog.STYLE_HORIZONTAL;

			d.setProgressStyle(style);
			d.setCancelable(false);

			UserData.progressDialogSync = d;
			break;
		}

		return d;

	}

	/**
	 * Flags the activity to restart on its next resume once the app comes back from the
	 * background.
	 */
	@Subscribe
	public void onRestartActivity(
			OnResumeAppFromBackground event) {
		mRestartActivityNextOnResume = true;

	}

	/**
	 * Tablets are left as they are; on phones, turning to portrait while the grid is shown goes
	 * back to the tab view at the first tab, and the menu is rebuilt in any orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (!Util.isTablet(this)) {
			// Checks the orientation of the screen
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
					&& mIsGridViewDisplayed) {
				displayFavoritesTabs(0);
			}

			// Update the menu
			supportInvalidateOptionsMenu();
		}

	}
	private void displayGridView() {
	}

	/**
	 * Adds one toggle item only when the grid calendar is available and at least one active
	 * favorite event exists; it offers list view while the grid is up and grid view otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean showMenuItem = false;

		// check whether we should display the grid view menu
		if (GridViewCalendar.isGridViewCalendarAvailable(this)) {
			// check number of favorites
			if (EventFavorites.getActiveEventsCount(this) > 0) {
				if (mIsGridViewDisplayed) {
					// list view menu item
					MenuItem listViewTab = menu.add(R.string.listview);
					MenuItemCompat.setShowAsAction(listViewTab, MenuItem.SHOW_AS_ACTION_ALWAYS);
					listViewTab.setIcon(R.drawable.ic_listview);
					listViewTab.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Back to the tabs at index 0, then the menu is rebuilt so the toggle
							// shows the other mode.
							displayFavoritesTabs(0);
							supportInvalidateOptionsMenu();
							return true;
						}
					});
				} else {
					// grid view menu item
					MenuItem gridViewTab = menu.add(R.string.gridview);
					MenuItemCompat.setShowAsAction(gridViewTab, MenuItem.SHOW_AS_ACTION_ALWAYS);
					gridViewTab.setIcon(R.drawable.ic_gridview);
					gridViewTab.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							displayGridView();
							return true;
						}
					});
				}
				showMenuItem = true;
			}
		}

		// True when either the base class or this method added an item, so the menu is shown.
		return super.onCreateOptionsMenu(menu) || showMenuItem;
	}

	@Override
	protected void onDestroy() {
		// Otto throws IllegalArgumentException when an object that was never registered is
		// unregistered, which is the case when no tabs were configured.
		try {
			BusProvider.getInstance().unregister(this);
		} catch (IllegalArgumentException ex) {

		}
		super.onDestroy();
	}

	private void displayFavoritesTabs(int defaultIndex) {
		displayFavoritesTabs();
		((ViewPager) findViewById(R.id.pager)).setCurrentItem(defaultIndex);
	}

	/**
	 * Hides any fragments in the top bar and the second container, inflates the pager layout into
	 * the main container, and adds a sliding tab strip built from mTabNames to the top bar.
	 */
	private void displayFavoritesTabs() {
		FragmentTransaction ft = getFragmentTransaction();

		// top bar
		Fragment gridViewFragment = getSupportFragmentManager().findFragmentById(
				R.id.layout_topbar0);
		if (gridViewFragment != null) {
			ft.hide(gridViewFragment);
		}

		Fragment scheduleTabsFragment = getSupportFragmentManager().findFragmentById(R.id.layout2);
		if (scheduleTabsFragment != null) {
			ft.hide(scheduleTabsFragment);
		}

		FrameLayout mainLayout = ((FrameLayout) findViewById(R.id.layout));

		mainLayout.addView(View.inflate(getApplicationContext(),
				R.layout.sliding_tab_schedule_pager, null));

		// The pager is found in the layout just inflated, so this lookup must follow the addView
		// call.
		ViewPager scheduleViewPager = (ViewPager) findViewById(R.id.pager);

		// add sliding tab
		// day
		ArrayList<String> groupText = new ArrayList<>();

		// child views to be used on the left side of tabs, i.e. tracks
		// will contain only one element
		ArrayList<ArrayList<View>> childViewsList = new ArrayList<>();

		// Fills both lists in place: groupText stays empty and the child list holds a single list
		// of title views.
		setSlidingTabData(groupText, childViewsList);

		// pager adapter
		FavoritesTabsPagerAdapter customPagerAdapter = new FavoritesTabsPagerAdapter(
				getApplicationContext(), getSupportFragmentManager());

		// The strip drives the pager through the adapter; its group row is hidden because there is
		// only the one unnamed group.
		mPagerSlidingTabStripWithGroup = new PagerSlidingTabStripWithGroup(this, groupText,
				childViewsList, scheduleViewPager, customPagerAdapter, false, false);

		// sliding tab
		mPagerSlidingTabStripWithGroup.setTabListener(null);
		mPagerSlidingTabStripWithGroup.hideGroup();

		((FrameLayout) findViewById(R.id.layout_topbar0))
				.addView(mPagerSlidingTabStripWithGroup);

		// fragment fix for change config between gridview and listview
		mIsGridViewDisplayed = false;
	}

	/**
	 * Clears both lists, then adds one list holding a TextView per title in mTabNames order;
	 * mTabNames must already be set, which onCreateActivity does before the first display call.
	 */
	private void setSlidingTabData(ArrayList<String> groups,
			ArrayList<ArrayList<View>> childViewsList) {
		groups.clear();
		childViewsList.clear();

		// update tracks
		ArrayList<View> childViews = new ArrayList<View>();

		for (int index = 0; index < mTabNames.length; index++) {
			TextView tabTitle = new TextView(this);
			tabTitle.setText(mTabNames[index]);
			childViews.add(tabTitle);
		}

		childViewsList.add(childViews);
	}

}
