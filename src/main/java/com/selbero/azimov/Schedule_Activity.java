/*
 * Hosts a day-by-day event schedule. When day selection initializes, onCreateActivity applies the
 * deep-link query parameters date, category and top_filter, builds a tab strip of days grouped by
 * month name, and attaches a pager whose adapter creates one Schedule_F per available day. The
 * cached flag "gridView_schedule_displayed" records whether the list pager or the grid calendar
 * fragment in layout2 is showing. displaySchedule and displayGridView write that flag, while
 * onCreateOptionsMenu and onConfigurationChanged read it to pick menu items and to fall back to
 * the list in portrait on phones. Refreshes travel over the Otto bus as RefreshListToday, posted
 * by updateSchedule from tab clicks and from the local broadcast on INTENT_ACTION_URI. The bus and
 * receiver registrations made during creation are released in onDestroy.
 */
package com.selbero.azimov;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.fragments.Event_Activity_Fragment;
import com.selbero.azimov.fragments.EventsFilters_F;
import com.selbero.azimov.fragments.Filters_F;
import com.selbero.azimov.fragments.GridViewCalendarPager_F;
import com.selbero.azimov.fragments.SchedulePager_F;
import com.selbero.azimov.fragments.Schedule_F;
import com.selbero.azimov.interfaces.OnEventCategorySelectedListener;
import com.selbero.azimov.interfaces.OnEventTypeCategorySelectedListener;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.GridViewCalendar;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationOptions;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.PrefsCache;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.SyncGetMyRegisteredEventSessions;
import com.selbero.azimov.services.SyncGetUserEventContextRequest;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.DaySelectorUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.PagerSlidingTabStripCustomized;
import com.selbero.azimov.view.PagerSlidingTabStripWithGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * This activity is a main app container where schedule (today, tomorrow) is
 * available, it is basically a holder for {@link Schedule_F} fragment(s)
 *
 */

@Deprecated
public class Schedule_Activity extends DualPane_Activity implements
        OnEventCategorySelectedListener, OnEventTypeCategorySelectedListener,
        Filters_F.CategoriesListener {

    /** log identifier of class */
    public static final String TAG = "Schedule_Activity";

    /**
     * Action of the local broadcast handled by mReceiverDataChange; sending it rebuilds the
     * options menu and posts a schedule refresh.
     */
    public static final String INTENT_ACTION_URI = "com.selbero.azimov.Schedule_Activity.INTENT_ACTION_URI";

    /**
     * Prefs keys for the rate prompt: a flag set once the dialog has been shown, and the first
     * recorded launch time in milliseconds.
     */
    private static final String PREF_RATE_APP_DIALOG_SHOWN = "rate_app_dialog_shown";
    private static final String PREF_RATE_APP_INSTALL_TIME = "rate_app_install_time";
    /**
     * Id passed to showDialog and matched again in onCreateDialog.
     */
    private static final int DIALOG_RATE_APP = 0;
    /**
     * Whole days that must pass after the first recorded launch before the rate prompt can appear.
     */
    private static final int DAYS_BEFORE_RATE_REQUEST = 4;

    /** event category filter */
    private ArrayList<Long> mEventFiltersCategories;

    /**
     * Pager with dates - scrolling horizontally
     */
    protected PagerSlidingTabStripWithGroup mPagerSlidingTabStripWithGroup;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCategories(ArrayList<Long> filtersCategories) {
        // Keeps the caller's list itself rather than a copy, so later changes to that list show
        // through getCategories.
        mEventFiltersCategories = filtersCategories;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<Long> getCategories() {
        // Returns null until setCategories has been called.
        return mEventFiltersCategories;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentView() {
        // The layout must provide the layout, layout2 and layout_topbar0 frames that later code
        // finds by id.
        super.setContentView(R.layout.fragment_schedule_activity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        // The parent setup runs before the receivers are registered and the pager is built.
        super.onCreateActivity(savedInstanceState);

        // Set top filter change receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mReceiverTopFilterChange, new IntentFilter("com.selbero.azimov.model.TopFilter.INTENT_URL"));

        // Both receivers are registered even when day initialization fails below, which is why
        // onDestroy unregisters them without checking.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mReceiverDataChange, new IntentFilter(INTENT_ACTION_URI));

        // Deep-link handling, the tab strip, the pager and bus registration happen only when day
        // selection initializes; otherwise only the base layout is shown and the activity never
        // subscribes to the bus.
        if (DaySelectorUtil.init(this, false)) {

            // Handling Deeplink
            Uri uri = getIntent().getData();
            // Each query parameter is optional and handled on its own; an absent or empty value
            // leaves the current selection unchanged.
            if (uri != null) {
                // The date must be in yyyy-MM-dd form, the pattern passed to setSelectedDay below.
                String dateValue = uri.getQueryParameter("date");
                if(!TextUtils.isEmpty(dateValue)) {
                    // Set selected date as schedule view
                    DaySelectorUtil.setSelectedDay(this, dateValue, "yyyy-MM-dd");
                }

                String categoriesId = uri.getQueryParameter("category");
                if(!TextUtils.isEmpty(categoriesId)) {
                    // Selected categories (CSV parameter)
                    String [] spanLink = categoriesId.split(",");
                    // For example "3,x,3,7" yields {3, 7}: x is logged and skipped, and the
                    // repeated 3 collapses in the set; " 7" with a leading space also fails to
                    // parse.
                    Set<Long> spanSerials = new HashSet<>(spanLink.length);
                    // Every comma-separated piece should parse as a long. Any other text, including
                    // an empty piece between two commas, is skipped.
                    for(String span : spanLink) {
                        try {
                            spanSerials.add(Long.valueOf(span));
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "Ignoring category id: " + span);
                        }
                    }

                    // Called even when no piece parsed, in which case an empty set is passed.
                    EventCategory.setSelected(this, spanSerials);
                }

                String topFilterId = uri.getQueryParameter("top_filter");
                if(!TextUtils.isEmpty(topFilterId)) {
                    // The top_filter value must be a decimal int, or it is ignored.
                    try {
                        // For example "12" selects filter 12; text such as "12a", or a number
                        // outside the int range, throws and is only logged.
                        int topFilterIntId = Integer.parseInt(topFilterId);

                        // Select top filter on specific integer identifier
                        TopFilter.select(this, topFilterIntId);
                        // The same id is broadcast after it is selected, so listeners for top
                        // filter changes see it.
                        TopFilter.broadcastChange(this, topFilterIntId, "");
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Ignoring top filter id: " + topFilterId);
                    }
                }
            }

            // The pager layout is inflated without a parent and then added to the layout frame, so
            // findViewById can reach the pager inside it.
            FrameLayout layout = ((FrameLayout) findViewById(R.id.layout));

            layout.addView(getLayoutInflater().inflate(
                    R.layout.sliding_tab_schedule_pager, null));

            ViewPager pager = (ViewPager) findViewById(R.id.pager);

            // groupTexts and childViews are filled in parallel by setSlidingTabCalendarData: a
            // month name at each index, and that month's day views at the same index.
            ArrayList<String> groupTexts = new ArrayList<String>();
            ArrayList<ArrayList<View>> childViews = new ArrayList<ArrayList<View>>();

            // Get calendar data

            setSlidingTabCalendarData(groupTexts, childViews);

            // The strip is given the groups, the pager and an adapter that makes one Schedule_F
            // per available day.
            mPagerSlidingTabStripWithGroup = new PagerSlidingTabStripWithGroup(
                    this, groupTexts, childViews, pager,
                    new SchedulePagerAdapter(getApplicationContext(),
                            getSupportFragmentManager()), false, false);

            // need to reload view
            mPagerSlidingTabStripWithGroup
                    .setTabListener(new PagerSlidingTabStripCustomized.TabListener() {
                        @Override
                        public void onTabClicked(int position) {
                            // The clicked position is used directly as an index into the available
                            // timestamps, so tab order must match the order of DaySelectorUtil's
                            // date arrays.
                            DaySelectorUtil.setSelectedDay(
                                    getApplicationContext(),
                                    DaySelectorUtil
                                            .getAvailableDatesTimestamp(getApplicationContext())[position]);
                            // Posts RefreshListToday so subscribers reload for the newly selected
                            // day.
                            updateSchedule();
                        }
                    });

            // The tab strip goes into the top bar frame, apart from the pager frame.
            FrameLayout schedulePagerLayout = (FrameLayout) findViewById(R.id.layout_topbar0);

            schedulePagerLayout.addView(mPagerSlidingTabStripWithGroup);

            // The activity starts in list mode, which also resets the cached grid flag to false.
            displaySchedule();
            // Runs on every successful creation, but prompts at most once.
            requestToRateApp();

            // Send pageview tracker
            AnalyticsUtils.getInstance(this).trackPageView(Model.getPid(this) + "/" +  getAzimovTitle());

            // Register for otto events
            BusProvider.getInstance().register(this);
        }
    }

    /**
     * Only sets mRestartActivityNextOnResume; no restart is done here.
     */
    @Subscribe public void onRestartActivity(Azimov_Activity.OnResumeAppFromBackground _event) {
        mRestartActivityNextOnResume  = true;
    }

    /**
     * Rebuilds the options menu so its items and filter icon match the new top filter.
     */
    @Subscribe public void onTopFilterChanged(TopFilterChanged _event) {
        supportInvalidateOptionsMenu();
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so menu invalidation and the bus post
     * happen there.
     */
    private BroadcastReceiver mReceiverDataChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // refresh
            supportInvalidateOptionsMenu();
            Schedule_Activity.updateSchedule();
        }
    };

    /**
     * Sets the calendar data
     *
     * @param groupTexts group texts for each of defined child views
     * @param childViews child views (actually days) with respect to selected topfilter
     */
    private void setSlidingTabCalendarData(ArrayList<String> groupTexts,
            ArrayList<ArrayList<View>> childViews) {

        // Get available dates
        Date[] dates = DaySelectorUtil.getAvailableDates(this);

        // Both lists are cleared so the method rebuilds them from scratch rather than appending to
        // earlier data.
        groupTexts.clear();
        childViews.clear();

        // ColorStateList uses the first state set that matches, so selected wins over pressed, and
        // the empty set matches every remaining state as the default.
        final int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected }, // checked
                new int[] { android.R.attr.state_pressed }, // pressed
                new int[] {} // normal
        };
        // Colors are listed in the same order as the state sets above, one color per set.
        int[] childFontColors = new int[] {
                Theme.GetColor.with(this).
                        res(R.color.sliding_tab_item_font_color_checked).getColor(),
                Theme.GetColor.with(this)
                        .res(R.color.sliding_tab_item_font_color_pressed).getColor(),
                Theme.GetColor.with(this)
                        .res(R.color.sliding_tab_item_font_color_normal).getColor(), };

        ColorStateList childFontColorList = new ColorStateList(states,
                childFontColors);

        // Days are grouped only when consecutive dates share a month name, so the date order from
        // DaySelectorUtil decides the grouping.
        for (int i = 0; i < dates.length; i++) {

            View tv = getLayoutInflater().inflate(
                    R.layout.sliding_tab_day_selector_short, null);

            // set month and day names
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
            // Every label is formatted in the festival time zone rather than the device default,
            // so day and month names follow that zone.
            monthFormat.setTimeZone(DateUtil.getFestivalTimeZone());
            String group = monthFormat.format(dates[i]);

            SimpleDateFormat dayNameFormat = new SimpleDateFormat("E");
            dayNameFormat.setTimeZone(DateUtil.getFestivalTimeZone());

            // A short day name in the default locale, upper-cased below, for example "Mon" shown
            // as "MON".
            String dayLabel = dayNameFormat.format(dates[i]);

            ((TextView) tv.findViewById(R.id.tab_day_text)).setText(dayLabel
                    .toUpperCase());
            ((TextView) tv.findViewById(R.id.tab_day_text))
                    .setTextColor(childFontColorList);

            SimpleDateFormat dateFormat = new SimpleDateFormat("d");
            dateFormat.setTimeZone(DateUtil.getFestivalTimeZone());

            ((TextView) tv.findViewById(R.id.tab_day_number)).setText(dateFormat.format(dates[i]));
            ((TextView) tv.findViewById(R.id.tab_day_number))
                    .setTextColor(childFontColorList);

            // A new group starts only when the month differs from the last group; for example Jan
            // 30, Jan 31 and Feb 1 give groups [January, February] and child views [[30, 31],
            // [1]].
            if (groupTexts.size() <= 0
                    || !groupTexts.get(groupTexts.size() - 1).equals(group)) {
                groupTexts.add(group);
            }

            // childViews is one shorter than groupTexts only right after a new group was added, so
            // that day starts a new list.
            if (childViews.size() < groupTexts.size()) {
                // Adding first day as index 0
                ArrayList<View> views = new ArrayList<View>();
                views.add(tv);

                childViews.add(views);
            } else {
                // Otherwise the day joins the list of the last, current group.
                childViews.get(groupTexts.size() - 1).add(tv);
            }
        }

    }

    /**
     * Enable pager to be able to change the day.
     */
    private void displaySchedule() {

        FragmentTransaction ft = getFragmentTransaction();

        Fragment f2 = getSupportFragmentManager().findFragmentById(
                R.id.layout2);

        // The grid fragment is hidden rather than removed, so displayGridView can show it again
        // without recreating it.
        if (f2 != null) {
            ft.hide(f2);
        }

        // show pager
        findViewById(R.id.layout).setVisibility(View.VISIBLE);
        // Null when onCreateActivity skipped setup, yet this method is also reached from the menu
        // and from onConfigurationChanged.
        if (mPagerSlidingTabStripWithGroup != null) {
            mPagerSlidingTabStripWithGroup.enablePager();
        }

        // commitAllowingStateLoss does not throw when state has already been saved, where commit
        // would.
        ft.commitAllowingStateLoss();

        // onCreateOptionsMenu and onConfigurationChanged read this flag to know the current mode.
        PrefsCache.getInstance(getApplicationContext()).put(
                "gridView_schedule_displayed", false);

    }

    /*
     * (non-Javadoc)
     * @see com.selbero.azimov.DualPane_Activity#getDetailsFragment()
     */
    @Override
    protected Fragment getDetailsFragment() {

        // Stays null when CONFIG_use_details_pager is false; that setting defaults to true.
        Fragment f = null;

        if (Settings
                .getBoolean(
                        "CONFIG_use_details_pager",
                        true)) {
            f = new SchedulePager_F();
            // The details pager receives the activity's argument bundle.
            Bundle args = getActivityArgsBundle();
            f.setArguments(args);
        }

        return f;
    }

    /**
     * Disables pager thus allowing grid view to be displayed at one time.
     */
    private void displayGridView() {
        FragmentTransaction ft = getFragmentTransaction();
        // INVISIBLE rather than GONE keeps the pager frame's space in the layout.
        findViewById(R.id.layout).setVisibility(View.INVISIBLE);

        /* hide pager view */
        if (mPagerSlidingTabStripWithGroup != null) {
            mPagerSlidingTabStripWithGroup.disablePager();
        }
        Fragment f2 = getSupportFragmentManager().findFragmentById(
                R.id.layout2);
        // An existing grid fragment in layout2 is reused; any other fragment there, or none, leads
        // to a new grid fragment.
        if (f2 != null && f2 instanceof GridViewCalendarPager_F) {
            ft.show(f2);
        } else {
            /* or create it if necessary */
            Fragment f = new GridViewCalendarPager_F();
            // replace removes whichever fragment currently sits in layout2.
            ft.replace(R.id.layout2, f);
        }
        ft.commitAllowingStateLoss();
        // Records grid mode so the next menu build offers the List View item.
        PrefsCache.getInstance(this).put(
                "gridView_schedule_displayed", true);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only phones react; tablets keep their current mode, and the menu is not invalidated for
        // them here.
        if (!Util.isTablet(this)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Rotating a phone to portrait while the grid is shown switches back to the list
                // after dismissing any open event detail dialog.
                if (PrefsCache.getInstance(this).get(
                        "gridView_schedule_displayed", false)) {
                    /*
                     * dismiss any remaining event detail dialogs if switching
                     * from landscape
                     */
                    DialogFragment f = (DialogFragment) getSupportFragmentManager()
                            .findFragmentByTag(
                                    Event_Activity_Fragment.class
                                            .getSimpleName());
                    // The dialog is found by the simple class name tag, and the cast assumes
                    // whatever has that tag is a DialogFragment.
                    if (f != null) {
                        f.dismiss();
                    }
                    /* display list view */
                    PrefsCache.getInstance(this).put(
                            "gridView_schedule_displayed",
                            false);
                    displaySchedule();
                }
            }
            // force options menu to refresh
            supportInvalidateOptionsMenu();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        /*
         * dismiss any remaining event detail dialogs if possible
         */
        DialogFragment f = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag(
                        Event_Activity_Fragment.class.getSimpleName());
        // Dismissing before the parent saves state lets the removal be committed while commits are
        // still allowed.
        if (f != null) {
            f.dismiss();
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        // Both syncs start on every resume, and their outcomes are ignored by the empty listeners.
        super.onResume();
        // make sure we have user specific data synced
        SyncGetUserEventContextRequest.run(this, new OnSyncFinishListener() {

            @Override
            public void onFinish(boolean success, int error) {
            }
        });
        // make sure we refresh registered events
        SyncGetMyRegisteredEventSessions.run(this, new OnSyncFinishListener() {

            @Override
            public void onFinish(boolean success, int error) {
            }
        });
    }

    /**
     * Request to rate the app
     */
    private void requestToRateApp() {

        // Once the flag is true, the method returns straight away on every later call.
        boolean rateAppDialogShown =
                Prefs.getInstance(getApplicationContext()).get(PREF_RATE_APP_DIALOG_SHOWN,
                        false);

        // Return if dialog is already shown
        if (rateAppDialogShown) {
            return;
        }

        // one day in ms
        long oneDayLong = 3600000L * 24L;

        long rateAppInstallTime =
                Prefs.getInstance(getApplicationContext()).get(PREF_RATE_APP_INSTALL_TIME,
                        0L);

        long currentTime = System.currentTimeMillis();

        // Log first application launch time
        if (rateAppInstallTime <= 0) {
            Prefs.getInstance(getApplicationContext()).put(PREF_RATE_APP_INSTALL_TIME,
                    currentTime);
        }
        // Check if we should request an user to rate
        else if (rateAppInstallTime + oneDayLong * DAYS_BEFORE_RATE_REQUEST < currentTime) {
            // Request rating
            showDialog(DIALOG_RATE_APP);

            // The flag is written as soon as the dialog is requested, so cancelling it still
            // prevents any later prompt.
            Prefs.getInstance(getApplicationContext()).put(PREF_RATE_APP_DIALOG_SHOWN, true);
        }

    }

    /**
     * 'Are you enjoying this app' dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Any unknown id returns null.
        Dialog dialog = null;
        switch (id) {
        case DIALOG_RATE_APP: {
            // The cancel button has no listener and only closes the dialog.
            dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.rate_this_app_question)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int id) {

                                    // Send analytics
                                    AnalyticsUtils
                                            .getInstance(Schedule_Activity.this)
                                            .trackEvent(
                                                    Model.getPid(Schedule_Activity.this) + "/"
                                                            +  getAzimovTitle(),
                                                    "Rate this App", "", 0);

                                    // The tap is tracked in analytics before control passes to
                                    // Util.market.
                                    Util.market(Schedule_Activity.this,
                                            getString(R.string.rate_this_app)
                                                    + "...");

                                }
                            }).setNegativeButton(R.string.cancel, null)
                    .create();
            break;
        }
        }
        return dialog;
    }

    /**
     * Gets the navigation options top filtes csv which is variable (passed)
     *
     * @param activity which is called starting this activity
     * @return top filters csv that can be IN filtered, or null
     */
    public static String getNavigationOptionsTopFiltersIN(Activity activity) {

        String topFiltersCSV = null;
        // Returns null when the activity or its intent is missing.
        if (activity != null && activity.getIntent() != null)
            topFiltersCSV = getNavigationOptionsTopFiltersIN(activity.getIntent().getExtras());

        return topFiltersCSV;

    }

    /**
     *
     * Gets the navigation options top filtes csv which is variable (passed)
     *
     * @param extras bundle passed to navigation options extras key
     * @return top filters IN filtered, or null
     */
    public static String getNavigationOptionsTopFiltersIN(Bundle extras) {
        String topFiltersCSV = null;
        // A present options value is cast to NavigationOptions without a type check.
        if (extras != null
                && extras
                .get("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_OPTIONS") != null) {
            NavigationOptions navigationOptions = (NavigationOptions) extras
                    .get("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_OPTIONS");

           // This value can itself be null, as the method comment allows.
           topFiltersCSV = navigationOptions.getTopFiltersCSV();
        }
        return topFiltersCSV;
    }

    /**
     *
     * @param activity which is call
     * @return boolean True if navigation options says filters should be disabled,
     *           False otherwise (or navigation model is not present)
     */
    public static boolean getNavigationOptionsDisableFilters(Activity activity) {
        boolean enableSearchFilter = false;
        // Returns false when the activity or its intent is missing.
        if (activity != null && activity.getIntent() != null)
            enableSearchFilter = getNavigationOptionsDisableFilters(activity.getIntent().getExtras());

        return enableSearchFilter;
    }

    /**
     *
     * @param extras bundle key for navigation options
     * @return boolean True if navigation options says filters should be disabled,
     *           False otherwise (or navigation model is not present)
     */
    public static boolean getNavigationOptionsDisableFilters(Bundle extras) {
        boolean disableFilters = false;
        // Returns false when the extras or the options value are missing.
        if (extras != null
                && extras
                        .get("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_OPTIONS") != null) {
            NavigationOptions navigationOptions = (NavigationOptions) extras
                    .get("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_OPTIONS");

            disableFilters = navigationOptions.getDisableFilters();
        }
        return disableFilters;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean result = false;
        boolean customGroupItem = false;

        // The grid and list toggle appears only when the grid calendar is available; its label and
        // icon follow the cached mode, and each click switches mode.
        if (GridViewCalendar.isGridViewCalendarAvailable(this)) {

            if (PrefsCache.getInstance(this).get(
                    "gridView_schedule_displayed", false)) {

                MenuItem gridviewItem = menu.add("List View");
                MenuItemCompat.setShowAsAction(gridviewItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
                gridviewItem.setIcon(R.drawable.ic_listview);

                gridviewItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        displaySchedule();
                        // Invalidating makes onCreateOptionsMenu run again, so the item swaps to
                        // the opposite mode.
                        supportInvalidateOptionsMenu();
                        return true;
                    }
                });

            } else {
                MenuItem gridviewItem = menu.add("Grid View");
                MenuItemCompat.setShowAsAction(gridviewItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
                gridviewItem.setIcon(R.drawable.ic_gridview);

                gridviewItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        displayGridView();
                        supportInvalidateOptionsMenu();
                        return true;
                    }
                });
            }

            customGroupItem = true;
        }

        if (isFiltersEnabled()) {

            // The filter icon shows whether any events filter is currently set.
            boolean isFilterSet = EventsFilters_F
                    .isEventsFilterSet(getBaseContext());

            int resFilterIcon = isFilterSet ? R.drawable.ic_filters_on
                    : R.drawable.ic_filters_off;

            // mutate gives this drawable its own state, so tinting it leaves the shared resource
            // drawable unchanged.
            Drawable icon = getResources().getDrawable(resFilterIcon).mutate();
            Theme.tintDrawableWithColor(this, icon, R.color.actionbar_textColor);


            MenuItem filterMenuItem = menu.add(R.string.filters)
                    .setIcon(icon).setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener() {

                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    launchEventsFilters(Schedule_Activity.this);
                                    return true;
                                }
                            });
            MenuItemCompat.setShowAsAction(filterMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            customGroupItem = true;
        }

        // An extra List item is added when footer tabs are configured; that setting defaults to
        // false.
        if (Settings.getBoolean(
                "CONFIG_use_footer_tabs", false)) {
            // create menu item to open the events list
            Drawable icon = getResources().getDrawable(
                    R.drawable.ic_menu_sort_alphabetically);
            Theme.tintDrawableWithColor(this, icon, R.color.actionbar_textColor);

            MenuItem listMenuItem = menu.add("List").setIcon(icon).setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener() {

                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    launchEventsList();
                                    return true;
                                }
                            });
            MenuItemCompat.setShowAsAction(listMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            customGroupItem = true;
        }

        // Reads as (super || customGroupItem) ? true : result, and result is false, so the menu
        // shows when the parent asks for it or any item was added here.
        return super.onCreateOptionsMenu(menu) || customGroupItem ? true
                : result;
    }

    /**
     * Determines if filters should be disabled or enabled
     *
     * @return true or false
     */
    private boolean isFiltersEnabled() {

        boolean result = false;

        boolean hasEventFilter = true;
        // With the grid calendar enabled, filters appear only if CONFIG_enable_gridview_filters is
        // true and an events filter exists.
        if (GridViewCalendar.isGridViewCalendarEnabled(this)) {
            // special handling when both calendar view and filtering is available
            // need to disable filters for gridview
            boolean enableFiltersForGridView = Settings
                    .getBoolean(
                            "CONFIG_enable_gridview_filters",
                            false);
            if (!enableFiltersForGridView) {
                hasEventFilter = false;
            } else {
                hasEventFilter = EventsFilters_F
                        .hasEventFilter(this);
            }
        } else {
            hasEventFilter = EventsFilters_F.hasEventFilter(this);
        }

        // Navigation options passed in the intent can turn filters off even when a filter exists.
        boolean disableFilters = getNavigationOptionsDisableFilters(this);

        // Equivalent to hasEventFilter && !disableFilters.
        return hasEventFilter && !disableFilters ? true : result;
    }

    /**
     * Launches filters
     *
     * @param activity to be set as parent
     */
    public static void launchEventsFilters(Azimov_Activity activity) {

        // Tablets show the filters as a dialog with the tag "dialog"; phones start a separate
        // activity that receives this activity's title.
        if (Util.isTablet(activity)) {
            // we want to show this one as a dialog
            EventsFilters_F f = new EventsFilters_F();
            f.show(activity.getSupportFragmentManager(), "dialog");
        } else {
            // phone
            Intent intent = new Intent(activity.getBaseContext(),
                    EventsFilters_Activity.class);
            activity.propagateTitleToChild(intent);
            activity.startActivity(intent);
        }

    }

    /**
     * Updates the schedule by sending otto RefreshListToday event
     */
    public static void updateSchedule() {

        // To Update the schedule
        BusProvider.getInstance().post(new RefreshListToday());
    }

    /**
     * Launch events list
     */
    private void launchEventsList() {
        Intent intent = null;
        // With no categories the plain event list opens; otherwise the category list opens.
        if (EventCategory.isEmpty()) {
            // this means that we don't have any categories so lets pick
            // EventListActivity
            intent = new Intent(getBaseContext(), EventList_Activity.class);

        } else {
            // if we have categories then pick EventCategoryList to show
            // categories
            intent = new Intent(getBaseContext(),
                    EventCategoryList_Activity.class);
        }
        startActivity(intent);
    }

    /**
     * Required by the listener interface; selecting a category has no effect here.
     */
    @Override
    public void onEventCategorySelected(long categoryId) {
        // Nothing to add
    }

    /**
     * Required by the listener interface; selecting a type has no effect here.
     */
    @Override
    public void onEventTypeCategorySelected(long typeId) {
        // Nothing to add
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        // check if it is ok to proceed
        super.onActivityResult(requestCode, resultCode, intent);
        // Results other than OK are only logged; OK results get no further handling here either.
        if (resultCode != Activity.RESULT_OK) {
            Log.i(TAG, "==> result " + resultCode
                    + " from subactivity!  Ignoring...");
            return;
        }

    }

    @Override
    protected void onDestroy() {

        // unregister otto events
        try {
            // Otto throws IllegalArgumentException for an object that was never registered, which
            // happens when day initialization failed.
            BusProvider.getInstance().unregister(this);
        } catch (IllegalArgumentException e) {
            // Do nothing
        }

        // Unregister filter change local receiver
        try {
            // Each unregister has its own try block, so a failure in one does not skip the others.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    mReceiverTopFilterChange);
        } catch (IllegalArgumentException e) {
            // Do nothing
        }
        // Unregister data change local receiver
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    mReceiverDataChange);
        } catch (IllegalArgumentException e) {
            // Do nothing
        }

        // The parent's onDestroy runs last, after all three unregisters.
        super.onDestroy();
    }

    /**
     * Marker event with no fields, handled by onTopFilterChanged.
     */
    @SuppressWarnings("javadoc")
    public static class TopFilterChanged {

    }

    /**
     * Marker event with no fields, posted by updateSchedule.
     */
    @SuppressWarnings("javadoc")
    public static class RefreshListToday {

    }

    /**
     * Creates one Schedule_F per available day, telling each fragment its day through an argument.
     */
    public static class SchedulePagerAdapter extends FragmentPagerAdapter {

        private int mTotalDays;
        private Context mContext;

        public SchedulePagerAdapter(Context context, FragmentManager fm)
        {
            super(fm);

            this.mContext = context;
            // The count is fixed when the adapter is created, so later changes to the available
            // days need a new adapter.
            this.mTotalDays = DaySelectorUtil.totalNumOfDays();
        }

        @Override
        public Fragment getItem(int pos)
        {
            Bundle args = new Bundle();

            // pos indexes the available timestamps, so that array must hold at least
            // totalNumOfDays entries.
            args.putLong("com.selbero.azimov.fragment.Schedule_F.SELECTED_DAY",
                    DaySelectorUtil.getAvailableDatesTimestamp(mContext)[pos]);

            Fragment f = new Schedule_F();
            f.setArguments(args);

            return f;
        }

        @Override
        public int getCount() {
            return mTotalDays;
        }

    }
    /**
     * Launches activity
     *
     * @param context to be used for launch
     */
    public static void launchActivity(Context context) {
        Intent intent = new Intent(context, Schedule_Activity.class);
        // clean that task since we are clearing top
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
