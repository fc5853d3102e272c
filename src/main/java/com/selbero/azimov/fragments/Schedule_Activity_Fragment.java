/*
 * Builds the schedule screen. When the available dates initialize, it adds a grouped strip of day
 * tabs above a view pager, and clicking a tab stores that day as the selection and posts a refresh
 * event on the bus. The options menu switches between the list layout and a grid calendar child
 * fragment. The current mode is kept in PrefsCache under "gridView_schedule_displayed", so each
 * rebuilt menu offers the opposite mode. An optional action bar spinner picks a top filter and
 * also posts a refresh, and the right drawer holds a filter fragment while the fragment is
 * resumed.
 */
package com.selbero.azimov.fragments;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Schedule_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.TopFilterSpinnerAdapter;
import com.selbero.azimov.model.GridViewCalendar;
import com.selbero.azimov.model.PrefsCache;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.DaySelectorUtil;
import com.selbero.azimov.view.PagerSlidingTabStripCustomized;
import com.selbero.azimov.view.PagerSlidingTabStripWithGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Overrides the navigation fragment's details-fragment and action-bar-view hooks and calls its
 * showDualPane and hideDualPane when switching modes.
 */
public class Schedule_Activity_Fragment extends Navigation_Activity_Fragment {
        /**
         * Set only when DaySelectorUtil.init succeeds, so it stays null otherwise; the two display
         * methods check it before enabling or disabling paging.
         */
        protected PagerSlidingTabStripWithGroup mPagerSlidingTabStripWithGroup;


    /**
     * Static so the tab listener and the top filter spinner can post the same RefreshListToday
     * event, which asks bus subscribers to reload.
     */
    public static void updateSchedule() {
        BusProvider.getInstance().post(new Schedule_Activity.RefreshListToday());
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The strip and the pager are built only when init returns true; otherwise the view keeps
        // only what the superclass created.
        if (DaySelectorUtil.init(getApplicationContext(), false)) {

            FrameLayout layout = (FrameLayout) getView().findViewById(R.id.layout);
            // The pager layout must be added to R.id.layout before R.id.pager is looked up,
            // because the pager is inside that inflated layout.
            layout.addView(View.inflate(getApplicationContext(), R.layout.sliding_tab_schedule_pager, null));

            final ViewPager scheduleViewPager = (ViewPager) getView().findViewById(R.id.pager);
            ArrayList<String> groupTexts = new ArrayList<String>();
            ArrayList<ArrayList<View>> childViews = new ArrayList<ArrayList<View>>();

            // Only "full" and "middle" get their own layouts and "short" alone gets month headers;
            // the hide-group and disable-scroll settings below default to false for "short" and
            // true for any other style.
            final String calendarStyle = Settings.getString("CONFIG_schedule_calendar_style", "short");
            // Fills both lists in place; it must run before the strip is constructed, since the
            // strip receives these lists.
            setSlidingTabCalendarData(groupTexts, childViews, calendarStyle);

            // Init SlidingTabs
            mPagerSlidingTabStripWithGroup = new PagerSlidingTabStripWithGroup(getActivity(), groupTexts, childViews, scheduleViewPager,
                    new Schedule_Activity.SchedulePagerAdapter(this.getApplicationContext(), this.getChildFragmentManager()),
                    Settings.getBoolean("whatson_day_tab_hide_group", calendarStyle.equals("short") ? false : true),
                    Settings.getBoolean("whatson_day_tab_disable_scroll", calendarStyle.equals("short") ? false : true));
            mPagerSlidingTabStripWithGroup.setTabListener(new PagerSlidingTabStripCustomized.TabListener() {
                @Override
                public void onTabClicked(int position) {
                    // The tab position indexes the timestamp array, which matches tab order only
                    // because the tabs are built in the index order of getAvailableDates.
                    DaySelectorUtil.setSelectedDay(getApplicationContext(), DaySelectorUtil.getAvailableDatesTimestamp(getApplicationContext())[position]);
                    Schedule_Activity_Fragment.updateSchedule();
                }
            });
            FrameLayout pagerStripHolder = (FrameLayout) getView().findViewById(R.id.layout_topbar0);
            pagerStripHolder.addView(mPagerSlidingTabStripWithGroup);

            // Puts the screen in list mode with paging enabled and resets the stored flag to
            // false, so every new view starts in list mode.
            displaySchedule();

            // Opens the tab for the current day once the strip is attached and list mode is
            // active.
            mPagerSlidingTabStripWithGroup.switchToChild(DaySelectorUtil.getCurrentDayIndex());

        }
    }


	/**
	 * Clears and refills both lists so there is one child list per group. In short style a header
	 * is added for each run of consecutive dates in one month: dates Jun 29, Jun 30 and Jul 1 give
	 * headers [June, July] and groups [[t0, t1], [t2]]. In other styles the headers stay empty and
	 * each tab gets a group of its own.
	 */
	private void setSlidingTabCalendarData(ArrayList<String> headers, ArrayList<ArrayList<View>> childViewsDateItems, String calendarStyle) {
		
		// Put all the available dates into an array
		Date[] days = DaySelectorUtil.getAvailableDates(getApplicationContext());

		headers.clear();
		childViewsDateItems.clear();
		
		// Put all the background resource names of the tabs into an array
		String backgroundResNames[] = new String[days.length];
		// Themed backgrounds are all-or-nothing: if any index lacks its "_normal" or "_checked"
		// drawable, the loop stops and none are used, so a partly filled array is never read.
		boolean backgroundResNamesValid = true;
		for (int i = 0; i < days.length; i++) {
			String bgResName = "whatson_day_tab_bg_" + i;
			
			Drawable whatsonDayTabBgNormal = Theme.getDrawable (getApplicationContext(), bgResName + "_normal", true);
			Drawable whatsonDayTabBgChecked = Theme.getDrawable (getApplicationContext(), bgResName + "_checked", true);
			
			if (whatsonDayTabBgNormal == null || whatsonDayTabBgChecked == null) {
				backgroundResNamesValid = false;
				break;
			}
			
			backgroundResNames[i] = bgResName;
		}
		
		// Put all the background image resource ID's of the tabs into an array
		int backgroundIds[] = new int[days.length];
		// The same all-or-nothing rule applies to plain drawables named whatson_day_tab_bg_i,
		// where a zero id is treated as missing.
		boolean backgroundIdsValid = true;
		for (int i = 0; i < days.length; i++) {
			int bgId = Reflect.getResourceId (getApplicationContext(), "drawable", "whatson_day_tab_bg_" + i);
			if (bgId == 0) {
				backgroundIdsValid = false;
				break;
			}

			backgroundIds[i] = bgId;
		}
		
		// Define the font color list for the selectors
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_checked}, // checked
                new int[] {android.R.attr.state_pressed},  // pressed
                new int[] { }  // normal
        };

		// ColorStateList uses the first state set that matches, so checked wins over pressed and
		// the empty set is the default; these colors must stay in the same order as the states.
		int[] childFontColors = new int[] {
				Theme.GetColor.with(getApplicationContext()).res(R.color.sliding_tab_item_font_color_checked).getColor(),
				Theme.GetColor.with(getApplicationContext()).res(R.color.sliding_tab_item_font_color_pressed).getColor(),
				Theme.GetColor.with(getApplicationContext()).res(R.color.sliding_tab_item_font_color_normal).getColor()
		};
        ColorStateList childFontColorList = new ColorStateList(states, childFontColors);

		// Uppercase applies only when the integer resource equals exactly 1; any other value keeps
		// the formatter's case.
		boolean isUppercase = (Theme.GetDimension.with(getApplicationContext()).res(R.integer.sliding_tab_day_selector_textUppercase).getDimensionInt() == 1) ? true : false; 
		
		// Create child views
		for (int i = 0; i < days.length; i++) {
			// The short layout is the default; only the exact strings "full" and "middle" replace
			// it.
			int layoutResId = R.layout.sliding_tab_day_selector_short;
			if (calendarStyle.equals("full"))
				layoutResId = R.layout.sliding_tab_day_selector_full;
			else if (calendarStyle.equals("middle"))
				layoutResId = R.layout.sliding_tab_day_selector_middle;
			
			View tab = View.inflate(getApplicationContext(), layoutResId, null);

			if (calendarStyle.equals("full")) {
				// Full style shows one text view with a configurable pattern, for example "EEEE,
				// MMMM dd" formats as "Friday, June 05".
				SimpleDateFormat sdf = new SimpleDateFormat(Settings.getString("CONFIG_schedule_calendar_full_format", "EEEE, MMMM dd"));
				// Every formatter here uses the zone from DateUtil.getFestivalTimeZone, so labels
				// follow that zone rather than the device zone.
				sdf.setTimeZone(DateUtil.getFestivalTimeZone());

				String day = sdf.format(days[i]);
				TextView dayTV = (TextView) tab.findViewById(R.id.tab_full_text);
				if (isUppercase) {
					day = day.toUpperCase();
				}
				dayTV.setText(day);
				dayTV.setTextColor(childFontColorList);
				dayTV.setTextSize(Theme.GetDimension.with(getApplicationContext()).res(R.dimen.sliding_tab_day_selector_day_textSize).getDimensionSp());
				
			} else {
				// Middle style uses the abbreviated month, such as "Jun", and short style the full
				// name, such as "June".
				SimpleDateFormat sdf = new SimpleDateFormat(calendarStyle.equals("middle") ? "MMM" : "MMMM");
				sdf.setTimeZone(DateUtil.getFestivalTimeZone());
				String month = sdf.format(days[i]);
				if (isUppercase) {
					month = month.toUpperCase();
				}
			
				if (calendarStyle.equals("short")) {
					// A header is added only when the month differs from the last header, so a
					// month that comes back after another month gets a second header.
					if (headers.size() <= 0 || !headers.get(headers.size()-1).equals(month)) {
						headers.add(month);
					}
				} else {
					// Non-short styles show the month inside every tab instead of as a group
					// header.
					TextView monthTV = (TextView) tab.findViewById(R.id.tab_month_text);
					monthTV.setText(month);
					monthTV.setTextColor(childFontColorList);
					monthTV.setTextSize(Theme.GetDimension.with(getApplicationContext()).res(R.dimen.sliding_tab_day_selector_month_textSize).getDimensionSp());
				}
				
				// "E" gives the short weekday, for example "Fri".
				sdf = new SimpleDateFormat("E");
				sdf.setTimeZone(DateUtil.getFestivalTimeZone());
				String day = sdf.format(days[i]);
				TextView dayTV = (TextView) tab.findViewById(R.id.tab_day_text);
				if (isUppercase) {
					day = day.toUpperCase();
				}
				dayTV.setText(day);
				dayTV.setTextColor(childFontColorList);
				int dayTextSizeRes = calendarStyle.equals("middle") ? R.dimen.sliding_tab_day_selector_day_middle_textSize : R.dimen.sliding_tab_day_selector_day_textSize; 
				dayTV.setTextSize(Theme.GetDimension.with(getApplicationContext()).res(dayTextSizeRes).getDimensionSp());

				// "d" gives the day of month without padding, for example "5" rather than "05".
				sdf = new SimpleDateFormat("d");
				sdf.setTimeZone(DateUtil.getFestivalTimeZone());
				TextView numTV = (TextView) tab.findViewById(R.id.tab_day_number);
				numTV.setText(sdf.format(days[i]));
				numTV.setTextColor(childFontColorList);
				numTV.setTextSize(Theme.GetDimension.with(getApplicationContext()).res(R.dimen.sliding_tab_day_selector_num_textSize).getDimensionSp());
			}

			// Backgrounds fall back from the themed selector to the plain drawable and then to the
			// default selector.
			Drawable tabBackground = null;
			
			// Apply the custom image
			if (backgroundResNamesValid) {
				String backgroundResName = backgroundResNames[i];
				tabBackground = Theme.getDrawableSelector(getActivity(), backgroundResName, true);
			}
			
			if (tabBackground == null && backgroundIdsValid) {
				tabBackground = Reflect.getResourceDrawable(getActivity(), backgroundIds[i]);
			}
			
			if (tabBackground == null) {
				// Apply the default image
				tabBackground = Theme.getDrawableSelector(getApplicationContext(), R.drawable.sliding_tab_item_bg);
			}
			
			if (tabBackground != null) {
	        	Reflect.setViewBackgroundDrawable(tab, tabBackground);
			}
			
			// A new group starts when there are no headers (non-short styles) or when the last
			// step added a header with no group yet; otherwise the tab joins the newest group.
			if (headers.isEmpty() || childViewsDateItems.size() < headers.size()) {
				ArrayList<View> datesInGroup = new ArrayList<View>();
				datesInGroup.add(tab);
				childViewsDateItems.add(datesInGroup);
			} else {
				childViewsDateItems.get(headers.size() - 1).add(tab);
			}
		}
		
	}

	
	
	
	
	
    /**
     * Hides any fragment in layout2, shows the list and dual pane, turns paging back on and stores
     * false so the menu offers "Grid View". commitAllowingStateLoss lets this run after state is
     * saved, and the transaction may then be lost if state is restored.
     */
    private void displaySchedule() {
    	FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    	
    	// Hide GridViewCalendar
    	Fragment f = getChildFragmentManager().findFragmentById(R.id.layout2);
		if (f != null) {
	    	ft.hide(f);
		}
		
    	// Show schedule list
    	getView().findViewById(R.id.layout).setVisibility(View.VISIBLE);
		
		showDualPane();
		if (mPagerSlidingTabStripWithGroup != null) {
			mPagerSlidingTabStripWithGroup.enablePager();
		}
    	
		ft.commitAllowingStateLoss();

    	PrefsCache.getInstance(getApplicationContext()).put("gridView_schedule_displayed", false);		
    }
    
    @Override
    protected Fragment getDetailsFragment() {
        // Creates a new SchedulePager_F on each call and gives it the superclass's argument
        // bundle.
        Fragment f = new SchedulePager_F();
        f.setArguments(getFragmentArgsBundle());
        return f;
    }

    /**
     * The list is made INVISIBLE rather than GONE, so its space stays laid out. An existing
     * GridViewCalendarPager_F in layout2 is only shown again; anything else there is replaced by a
     * new one.
     */
    private void displayGridView() {
    	FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    	
    	// Hide schedule list
		getView().findViewById(R.id.layout).setVisibility(View.INVISIBLE);
		
		hideDualPane();
		if (mPagerSlidingTabStripWithGroup != null) {
			mPagerSlidingTabStripWithGroup.disablePager();
		}

		// Show GridViewCalendar
    	Fragment f = getChildFragmentManager().findFragmentById(R.id.layout2);
		if (f != null && f instanceof GridViewCalendarPager_F) {
	    	ft.show(f);
		} else {
			f = new GridViewCalendarPager_F();
        	ft.replace(R.id.layout2, f);
		}
		
    	ft.commitAllowingStateLoss();

    	PrefsCache.getInstance(getApplicationContext()).put("gridView_schedule_displayed", true);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
        // GridViewCalendar
        if (GridViewCalendar.isGridViewCalendarAvailable(getApplicationContext())) {
        	// Only one toggle item is added, chosen by the stored mode. After each click the menu
        	// is invalidated so this method runs again and offers the other mode.
        	if (PrefsCache.getInstance(getApplicationContext()).get("gridView_schedule_displayed", false)) {
        		MenuItem itemToShowListView = menu.add("List View");
		        MenuItemCompat.setShowAsAction(itemToShowListView, MenuItem.SHOW_AS_ACTION_ALWAYS);
		        itemToShowListView.setIcon(R.drawable.ic_listview);
		        itemToShowListView.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		            @Override
		            public boolean onMenuItemClick(MenuItem item) {
		            	displaySchedule();
		            	getActivity().supportInvalidateOptionsMenu();
		                // Returning false means the click is not marked as consumed, so normal
		                // menu handling still runs.
		                return false;
		            }
		        });
        	} else {
        		MenuItem itemToShowGridView = menu.add("Grid View");
		        MenuItemCompat.setShowAsAction(itemToShowGridView, MenuItem.SHOW_AS_ACTION_ALWAYS);
		        itemToShowGridView.setIcon(R.drawable.ic_gridview);
		        itemToShowGridView.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		            @Override
		            public boolean onMenuItemClick(MenuItem item) {
		            	displayGridView();
		            	getActivity().supportInvalidateOptionsMenu();
		                return false;
		            }
		        });
        	}
        }
        
        // Filters
        if (ScheduleFilter_F.hasEventFilter(getApplicationContext())) {
        	// The label shows whether an event filter is set; the item opens or closes the right
        	// drawer that holds the filter fragment.
        	boolean eventsFilterSet = ScheduleFilter_F.isEventsFilterSet(getApplicationContext());
	        MenuItem menuItem = menu.add(eventsFilterSet ? R.string.filters_on : R.string.filters_off);
			        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				            @Override
				            public boolean onMenuItemClick(MenuItem item) {
				            	// The cast requires the host activity to be an Azimov_Activity.
				            	Azimov_Activity activity = (Azimov_Activity) getActivity();
								if (activity.isRightDrawerOpened()) {
									activity.closeRightDrawer();
								} else {
									activity.openRightDrawer();
								}
				                return false;
				            }
				        });
			        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    protected View getActionBarCustomView() {
        // The spinner replaces the superclass view only when the config flag is on; the default is
        // off.
        if (Settings.getBoolean("CONFIG_top_filter_spinner_enabled", false)){
            Spinner spinnerTopFilter = new Spinner(getActivity());
            // setPopupBackgroundDrawable needs API 16, which is why the helper carries
            // SuppressLint and is called only after this check.
            if (Reflect.isApiLevelAtLeast(16)) {
                setTopFilterSpinnerBackground(spinnerTopFilter);
            }
            Cursor topFiltersCursor = TopFilter.all();
            spinnerTopFilter.setAdapter(new TopFilterSpinnerAdapter(getActivity(), topFiltersCursor));
            int selectedTopFilter = TopFilter.getSelected(getApplicationContext());
            // Scans the cursor rows for the one whose "_id" matches the stored selection; if no
            // row matches, filterPosition stays -1.
            int filterPosition = -1;
            int serial;
            topFiltersCursor.moveToFirst();
            for (int i =0 ; i < topFiltersCursor.getCount(); i++) {
            	serial = topFiltersCursor.getInt(topFiltersCursor.getColumnIndex("_id"));
            	if (serial == selectedTopFilter) {
            		filterPosition = i;
            		break;
            	}
            	topFiltersCursor.moveToNext();
            }
            spinnerTopFilter.setSelection(filterPosition);
            spinnerTopFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                    // The serial comes from the row view's tag, not from the cursor, so it depends
                    // on how the adapter tags its row views.
                    Integer serial = (Integer)view.getTag();
                    TopFilter.select(getApplicationContext(), serial);
                    updateSchedule();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            return spinnerTopFilter;
        } else {
            return super.getActionBarCustomView();
        }
    }

    @SuppressLint("NewApi")
    private void setTopFilterSpinnerBackground(Spinner spinnerTopFilter) {
        ColorDrawable spinnerBg = new ColorDrawable(getResources().getColor(R.color.topfilter_spinner_bgColor));
        spinnerTopFilter.setPopupBackgroundDrawable(spinnerBg);
    }
    
    @Override
    public void onPause() {
    	((Azimov_Activity)getActivity()).disableRightDrawer();
    	super.onPause();
    }

    @Override
    public void onResume() {
        if (ScheduleFilter_F.hasEventFilter(getApplicationContext())) {
            // Runs before super.onResume so the drawer is set up each time the fragment resumes.
            initFiltersDrawer();
        }
        
        super.onResume();
    }
    
    private void initFiltersDrawer() {
        // Filters
        ((Azimov_Activity)getActivity()).enableRightDrawer();
    	// Uses the activity's fragment manager because R.id.right_drawer belongs to the activity,
    	// and each call puts a new ScheduleFilter_F there.
    	FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(
                R.id.right_drawer, new ScheduleFilter_F()).commit();
		
    }

}
