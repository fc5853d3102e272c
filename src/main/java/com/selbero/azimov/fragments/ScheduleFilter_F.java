/*
 * Builds the event filter screen as one list: section headers, single views and cursor adapters
 * are stacked into a MergeAdapter that replaces the list adapter on every initDataset call. Two
 * fields decide what gets built. mIsAdvancedFilters switches between the top filter list and the
 * advanced sections, and mCategorySerial records how deep the user has drilled into the category
 * tree. Every tap writes its choice through the static setters of TopFilter, EventCategory,
 * Proximity, TimeFilter or ShareMySchedule, refreshes the schedule, and then either updates the
 * affected views in place or rebuilds the whole list. The static helpers combine config flags with
 * the saved selections so other screens can ask whether any event filter exists or is set.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.CategoryFilterAdapter;
import com.selbero.azimov.adapter.EventCategoryFilterAdapter;
import com.selbero.azimov.adapter.TopFilterAdapter;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.Price;
import com.selbero.azimov.model.Proximity;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.TimeFilter;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovListView;
import com.selbero.azimov.view.AzimovTextView;
import com.selbero.azimov.view.HorizontalTabsView;
import com.selbero.azimov.view.RangeSeekBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Shows all the filters related to events
 */
public class ScheduleFilter_F extends AzimovList_F implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Used only as the log tag when formatHour fails to parse an hour.
     */
    private static final String TAG = "ScheduleFilter_F";

    /**
     * Loader ids: onCreateLoader switches on them to pick the query, and onLoadFinished switches
     * on them to pick the adapter that receives the cursor.
     */
    public static final int LOADER_TOP_FILTERS = 0;
    public static final int LOADER_CATEGORIES = 1;

    private TopFilterAdapter mTopFilterAdapter;
    private CategoryFilterAdapter mCategoryAdapter;
    /**
     * In-memory selection of category serials, loaded lazily by getSelectedCategories. Click
     * handlers change it in place and then persist it with EventCategory.setSelected, and it is
     * replaced by an empty set whenever the selection is wiped.
     */
    private Set<Long> mSelectedCategories;
    /**
     * Boxed value set from ShareMySchedule in initFriends before its click listener can unbox and
     * toggle it.
     */
    private Boolean mFriendsFilterIsOn;

    /**
     * -1 means the category root; any other value is the serial of the category whose children are
     * listed. It hides the time, proximity and friends sections, and it drives the back button,
     * the clear button and the selected-count label.
     */
    private long mCategorySerial = -1;

    /**
     * This is true when an enabled top filter has a selection (TopFilter.ALL_serial means none) or any advanced
     * filter is active.
     */
    public static boolean isEventsFilterSet(Context context) {
        // A top filter counts only while the top filter section is enabled, so a saved top filter
        // selection is ignored once its config flag is off.
        return (isTopFilterEnabled() && TopFilter.getSelected(context) != TopFilter.ALL_serial) ||
                isAdvancedFiltersSet(context);
    }

    /**
     * Each filter counts only when its config flag enables it. Price counts when its selection is
     * not -1, and proximity counts when it is not Proximity.ALL. Time counts when the start
     * differs from the midnight_hour resource or the end differs from the default end. Categories
     * count when at least one serial is selected.
     */
    private static boolean isAdvancedFiltersSet(Context context) {
        return (isPriceEnabled() && Price.getSelected(context) != -1) || (isDistanceEnabled() &&
                Proximity.getSelected(context) != Proximity.ALL) || (ShareMySchedule.isEnabled(context) &&
                ShareMySchedule.isFilterOn(context)) || (isTimeEnabled() && (TimeFilter
                .getStartTime(context) != context.getResources().getInteger(R.integer
                .midnight_hour) || TimeFilter.getEndTime(context) != TimeFilter.getDefaultEndTime
                (context))) || (isCategoriesEnabled() && EventCategory.getSelected(context).size
                () > 0);
    }

    /**
     * Checks only which advanced sections are configured, not their values; this decides whether
     * the top filter screen offers the row that opens the advanced filters.
     */
    private static boolean hasAdvancedFilter(Context context) {
        return isPriceEnabled() || isDistanceEnabled() || isTimeEnabled() || isCategoriesEnabled
                () || isFriendsEnabled(context);
    }

    /**
     * Needs both the config flag and a non-empty set of top filters.
     */
    private static Boolean isTopFilterEnabled() {
        return Settings.getBoolean("CONFIG_filter_screen_filter_top_filter", false) &&
                !TopFilter.isEmpty();
    }

    private static Boolean isCategoriesEnabled() {
        return Settings.getBoolean("CONFIG_filter_screen_filter_categories", false) &&
                !EventCategory.isEmpty();
    }

    private static Boolean isTimeEnabled() {
        return Settings.getBoolean("CONFIG_filter_screen_filter_time_slider", false);
    }

    /**
     * True when the filter screen would have at least one section to show.
     */
    public static boolean hasEventFilter(Context context) {
        return isTopFilterEnabled() || hasAdvancedFilter(context);
    }

    /**
     * The friends section needs its config flag and ShareMySchedule to be enabled as well.
     */
    private static Boolean isFriendsEnabled(Context context) {
        return Settings.getBoolean("CONFIG_filter_screen_friends", false) &&
                ShareMySchedule.isEnabled(context);
    }

    private static Boolean isDistanceEnabled() {
        return Settings.getBoolean("CONFIG_filter_screen_filter_distance", false);
    }

    private static Boolean isPriceEnabled() {
        return Settings.getBoolean("CONFIG_filter_screen_filter_price",  false);
    }

    /**
     * Hours in 0-23 as last reported by the slider; they are persisted only when a drag ends.
     */
    private int mStartTime;
    private int mEndTime;
    /**
     * Badge on the advanced-filters row; it stays null unless initTopFilters built that row, which
     * is why initAdvancedFiltersCount checks for null.
     */
    private TextView mAdvancedFiltersCountTV;
    /**
     * Set when the advanced-filters row is tapped and cleared by the back button at category root.
     */
    private boolean mIsAdvancedFilters;
    private int mProximity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout params are not applied against
        // the container.
        return inflater.inflate(R.layout.filters, null);
    }

    @Override
    public void setListShown(boolean shown) {
        // Toggles between the progress view and the list; if either view is absent from the
        // layout, nothing changes.
        final View pb = getView().findViewById(R.id.empty_progress);
        final View list = getView().findViewById(android.R.id.list);
        if (pb != null && list != null) {
                if (!shown) {
                    list.setVisibility(View.GONE);
                    pb.setVisibility(View.VISIBLE);
                } else {
                    pb.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                }
            }
        }

    @Override
    protected void initDataset() {

        // A fresh adapter is built on every call, because back, drill-down and the
        // advanced-filters row all call initDataset to redraw the whole screen.
        final MergeAdapter mergeAdapter = new MergeAdapter();


        initBackButton();
        // With top filters enabled, the top filter list and the advanced sections never show at
        // the same time.
        if (isTopFilterEnabled() && !mIsAdvancedFilters) {
            initTopFilters(mergeAdapter);
        }

        // advanced filters are shown when there is no top filter or when they were opened
        if (!isTopFilterEnabled() || mIsAdvancedFilters) {


            // Inside a subcategory only the category list is shown; the other sections appear at
            // the root only.
            if (mCategorySerial == -1) {
                if (isTimeEnabled()) {
                    initTimeSlider(mergeAdapter);
                }
                if (isDistanceEnabled()) {
                    initProximityTabs(mergeAdapter);
                }
                if (isFriendsEnabled(getApplicationContext()) ) {
                    initFriends(mergeAdapter);
                }
                if (isPriceEnabled()) {
                }
            }

            if (isCategoriesEnabled()) {
                initCategories(mergeAdapter);
            }
        }
        // Added after the sections because its visibility depends on the mode and selection state
        // set above.
        initClearButton();

        setListAdapter(mergeAdapter);
    }

    private void initBackButton() {
        final View backBtn = getView().findViewById(R.id.back);
        // Back moves up one level: from a subcategory to its parent, and from the category root
        // back to the top filter screen.
        if (mIsAdvancedFilters  || mCategorySerial != -1) {
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCategorySerial == -1) {
                        mIsAdvancedFilters = false;
                    } else {
                        // A parent serial of 0 marks a top-level category, so back returns to the
                        // root (-1) instead of opening serial 0.
                        final long parentSerial = EventCategory.getParentSerial(mCategorySerial);
                        if (parentSerial == 0) {
                            mCategorySerial = -1;
                        } else {
                            mCategorySerial = parentSerial;
                        }
                    }
                    initDataset();
                }
            });
        } else {
            backBtn.setVisibility(View.GONE);
        }
    }

    private void initClearButton() {
        final View clearBtn = getView().findViewById(R.id.clear_btn);
        // Visible only outside the top filter screen, at category root, and while some advanced
        // filter is set.
        if (!(isTopFilterEnabled() && !mIsAdvancedFilters) &&
                mCategorySerial == -1 &&
                isAdvancedFiltersSet(getApplicationContext())) {
            clearBtn.setVisibility(View.VISIBLE);
            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearFilters();
                }
            });
        } else {
            clearBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Resets every advanced filter to its empty state and leaves the top filter selection
     * untouched.
     */
    private void clearFilters() {
        Context context = getActivity();

        // clear categories
        EventCategory.clearSelection(context);
        // Replaces the cached set so later reads do not return the selection that was just
        // cleared.
        mSelectedCategories = new HashSet<Long>();

        // clear proximity
        Proximity.select(context, -1);

        // clear filter to my friends
        ShareMySchedule.setFilter(context, false);

        // clear price
        Price.select(context, -1);

        // clear time
        TimeFilter.setStartTime(context, TimeFilter.getDefaultStartTime(context));
        TimeFilter.setEndTime(context, TimeFilter.getDefaultEndTime(context));

        // Runs after all the resets so the rebuilt sections, and the clear button's own visibility
        // check, read the cleared values.
        initDataset();

        resfreshSchedule();
    }

    private void initTopFilters(final MergeAdapter mergeAdapter) {

        final String categoriesName = Settings.getString(
                "SEMANTICS_filter_screen_filter", R.string.filters
        );
        View categories = ViewUtil.MakeSectionHeaderItem.with(
                    getActivity(),
                    categoriesName
                )
                .getView();
        mergeAdapter.addView(categories);

        // Each row's tag is the Integer serial of its top filter. Choosing one also wipes the
        // category selection, so the badge drops to hidden before the schedule refreshes.
        mTopFilterAdapter = new TopFilterAdapter(getApplicationContext(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Integer topFilterSerial = (Integer) v.getTag();
                TopFilter.select(getApplicationContext(), topFilterSerial);

                mTopFilterAdapter.notifyDataSetChanged();
                EventCategory.clearSelection(getApplicationContext());
                mSelectedCategories = new HashSet<Long>();

                initAdvancedFiltersCount();

                resfreshSchedule();
            }
        });

        mergeAdapter.addAdapter(mTopFilterAdapter);

        // The entry row to the advanced filters is added only when at least one advanced section
        // is configured.
        if (hasAdvancedFilter(getApplicationContext())) {
            final View advancedFiltersView = View.inflate(getApplicationContext(), R.layout.advanced_filters, null);
            mAdvancedFiltersCountTV = (TextView) advancedFiltersView.findViewById(R.id
                    .selected_categories_count);
            final int textColor = Theme.GetColor.with(getApplicationContext()).res(R.color.filters_selection_textColor).getColor();
            final Drawable background = Theme.DrawableBuilder.with(getApplicationContext()).res(R.drawable.filters_selection_bg).build();
            mAdvancedFiltersCountTV.setTextColor(textColor);
            Reflect.setViewBackgroundDrawable(mAdvancedFiltersCountTV, background);
            // Shows the number of selected categories on the row, or hides the badge when none are
            // selected.
            initAdvancedFiltersCount();
            advancedFiltersView.findViewById(R.id.advanced_filters).setOnClickListener(new View
                    .OnClickListener() {

                @Override
                public void onClick(View v) {
                    mIsAdvancedFilters = true;
                    initDataset();
                }
            });

            mergeAdapter.addView(advancedFiltersView);
        }

        // Hides the count label; the null set is read only when mCategorySerial is not -1.
        populateSelectedSubCategoriesCount(null);
        launchLoader(LOADER_TOP_FILTERS);

    }

    /**
     * Example: with 3 selected category serials the badge shows "3"; with none it is hidden.
     */
    private void initAdvancedFiltersCount() {
        if (mAdvancedFiltersCountTV != null) {
            if (getSelectedCategories().isEmpty()) {
                mAdvancedFiltersCountTV.setVisibility(View.GONE);
            } else {
                mAdvancedFiltersCountTV.setVisibility(View.VISIBLE);
                mAdvancedFiltersCountTV.setText(Integer.toString(getSelectedCategories().size()));
            }
        }
    }

    private void initCategories(final MergeAdapter mergeAdapter) {

        // At the root the header is the configured title; inside a category it is that category's
        // name.
        final String categoriesName = mCategorySerial == -1 ?
                        Settings.getString(
                            "SEMANTICS_filter_screen_categories", R.string.filters_categories
                        ) : EventCategory.getName(mCategorySerial);
        View categories = ViewUtil.MakeSectionHeaderItem.with(
                    getActivity(),
                    categoriesName
                )
                .getView();
        mergeAdapter.addView(categories);

        final EventCategory category = new EventCategory(mCategorySerial);
        // Leaf serials under the current category; both the All row and the count label work
        // against this set.
        final Set<Long> leavesCategories = category.getLeavesCategories(getApplicationContext());

        // all
        View allView = null;
        // The All row exists only inside a category and selects or deselects every leaf at once.
        if (mCategorySerial != -1) {
            LayoutInflater li = LayoutInflater.from(getActivity());
            allView = li.inflate(R.layout.row_1or2lines_checkable, null);
            allView.findViewById(R.id.arrow).setVisibility(View.GONE); // hide arrow
            ((ImageButton)allView.findViewById(R.id.checkmark)).setImageDrawable(Theme.getDrawableSelector(getApplicationContext(), R.drawable.btn_checkmark));
            ((TextView)allView.findViewById(R.id.title)).setText(R.string.all);
            allView.findViewById(R.id.favorite).setVisibility(View.GONE);
            allView.findViewById(R.id.thumbnail).setVisibility(View.GONE);
            initAllSelected(allView, leavesCategories);
            allView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View checkmark = view.findViewById(R.id.checkmark);
                    boolean isSelected = !checkmark.isSelected();
                    checkmark.setSelected(isSelected);

                    // persist
                    if (isSelected) {
                        // Example: leaves {5,6,7} with selection {6,9}; checking All gives
                        // {5,6,7,9}, and unchecking gives {9}, so serials outside this category
                        // are kept.
                        getSelectedCategories().addAll(leavesCategories);
                    } else {
                        getSelectedCategories().removeAll(leavesCategories);
                    }
                    // Restarting the loader re-runs the query with the new selection string, so
                    // the rows redraw their checkmarks.
                    launchLoader(LOADER_CATEGORIES);
                    populateSelectedSubCategoriesCount(leavesCategories);
                    EventCategory.setSelected(getApplicationContext(), getSelectedCategories());

                    resfreshSchedule();
                }
            });
            mergeAdapter.addView(allView);
        }

        final View finalAllView = allView;
        mCategoryAdapter = new EventCategoryFilterAdapter(getApplicationContext(), new
                View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Object tagSerial = v.getTag();
                // Only rows tagged with a Long serial react to a tap.
                if (tagSerial != null && tagSerial instanceof Long) {
                    long categorySerial = (Long) tagSerial;

                    View checkmark = v.findViewById(R.id.checkmark);
                    // A visible checkmark marks a selectable row; a row whose checkmark is hidden
                    // is treated as a branch to drill into.
                    if (checkmark.getVisibility() == View.VISIBLE) {
                        boolean isSelected = !checkmark.isSelected();
                        checkmark.setSelected(isSelected);

                        // persist
                        if (isSelected) {
                            getSelectedCategories().add(categorySerial);
                        } else {
                            getSelectedCategories().remove(categorySerial);
                        }
                        EventCategory.setSelected(getApplicationContext(), getSelectedCategories());

                        resfreshSchedule();

                        // Keeps the All checkmark in sync: it is checked only when every leaf is
                        // selected.
                        initAllSelected(finalAllView, leavesCategories);

                        populateSelectedSubCategoriesCount(leavesCategories);

                        // A single toggle can make the advanced filters set or unset, so the clear
                        // button's visibility is checked again.
                        initClearButton();
                    } else {
                        // Drilling in: the tapped serial becomes the current category and the list
                        // is rebuilt for it.
                        mCategorySerial = categorySerial;
                        initDataset();
                    }
                }
            }
        });

        mergeAdapter.addAdapter(mCategoryAdapter);

        // This label belongs to the fragment layout rather than to the list, so it is looked up
        // from the root view.
        TextView selectedCategoriesCount = (TextView) getView().findViewById(R.id.selected_categories_count);
        int selectedCategoriesCountTextColor = Theme.GetColor.with(getApplicationContext())
                .res(R.color.filters_selected_categories_count_textColor).getColor();
        selectedCategoriesCount.setTextColor(selectedCategoriesCountTextColor);

        populateSelectedSubCategoriesCount(leavesCategories);

        launchLoader(LOADER_CATEGORIES);
    }

    /**
     * Example: selection {2,5,9} and leaves {5,6,9} intersect in 2 serials, so the label shows the
     * filters_category_x_selected text with 2. At the root, or when the count is 0, the label is
     * hidden.
     */
    private void populateSelectedSubCategoriesCount(Set<Long> leavesCategories) {
        TextView selectedCategoriesCount = (TextView) getView().findViewById(R.id
                .selected_categories_count);
        if (mCategorySerial != -1) {
            final int allSelectedSubCategories = Util.intersection(getSelectedCategories(), leavesCategories).size();
            if (allSelectedSubCategories > 0) {
                selectedCategoriesCount.setVisibility(View.VISIBLE);
                selectedCategoriesCount.setText(getString(R.string.filters_category_x_selected,
                        allSelectedSubCategories));
            } else {
                selectedCategoriesCount.setVisibility(View.GONE);
            }
        } else {
            selectedCategoriesCount.setVisibility(View.GONE);
        }
    }

    /**
     * allView is null at the category root, where no All row exists.
     */
    private void initAllSelected(View allView, Set<Long> leavesCategories) {
        if (allView != null) {
            allView.findViewById(R.id.checkmark).setSelected(getSelectedCategories().containsAll
                    (leavesCategories));
        }
    }

    /**
     * Returns the shared mutable set, so callers' add and remove calls change the cached selection
     * directly.
     */
    private Set<Long> getSelectedCategories() {
        if (mSelectedCategories == null) {
            mSelectedCategories = EventCategory.getSelected(getApplicationContext());
        }
        return mSelectedCategories;
    }

    /**
     * For the time slider in the Events Filter
     */
    private void initTimeSlider(final MergeAdapter mergeAdapter) {

        View timeFilter = ViewUtil.makeSectionHeaderItem(getActivity(), R.string.eventsfilters_time);
        mergeAdapter.addView(timeFilter);

        // Create the slider
        View v = getActivity().getLayoutInflater().inflate(R.layout.time_slider_layout,
                null, false);
        final LinearLayout ll = (LinearLayout) v.findViewById(R.id.sliderContainer);
        final TextView mStartTimeTV = (TextView) v.findViewById(R.id.timeStart);
        final TextView mEndTimeTV = (TextView) v.findViewById(R.id.timeEnd);

        // The slider spans 24 steps from the offset hour to offset + 23, so hours before the
        // offset are placed at the end as next-day values.
        final int mTimesliderHourOffset = TimeFilter.offset(getActivity());

        final Integer sliderMinRange = (mTimesliderHourOffset);
        final Integer sliderMaxRange = mTimesliderHourOffset + 23;

        RangeSeekBar<Integer> rsb = new RangeSeekBar<Integer>(sliderMinRange, sliderMaxRange,getActivity());
        rsb.setNotifyWhileDragging(true);

        final boolean is24Hour = DateUtil.is24HourDevice(getActivity());

        // Apply the saved times
        mStartTime = TimeFilter.getStartTime(getActivity());
        // Example: offset 4 and saved start 2 give slider value 26, while saved start 10 stays 10.
        rsb.setSelectedMinValue((mStartTime < mTimesliderHourOffset) ? mStartTime + 24 :
                mStartTime);

        mEndTime = TimeFilter.getEndTime(getActivity());
        rsb.setSelectedMaxValue((mEndTime < mTimesliderHourOffset) ? mEndTime + 24 : mEndTime);

        // set the listener
        rsb.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>
                () {
            @Override
            public void rangeSeekBarValuesChanged(Integer minValue, Integer maxValue, boolean isBeingDragged) {

                // disable scrolling of the list when the slider is moved
                ListView lv = getListView();
                // Stops the list from scrolling while a thumb is being dragged, and allows
                // scrolling again when the drag ends.
                if (lv instanceof AzimovListView) {
                    if (isBeingDragged) {
                        ((AzimovListView) lv).setScrollEnabled(false);
                    } else {
                        ((AzimovListView) lv).setScrollEnabled(true);
                    }
                }

                // convert 24 values into 0-23 values
                minValue = (minValue >= 24) ? minValue % 24 : minValue;
                // Values of 24 and up wrap back to clock hours; for example, 27 becomes 3, so
                // stored times stay within 0-23.
                maxValue = (maxValue >= 24) ? maxValue % 24 : maxValue;

                mStartTime = minValue;
                mEndTime = maxValue;

                // The labels update on every drag step even though nothing is persisted until the
                // drag ends.
                displayTimeRange(minValue, maxValue, is24Hour, mStartTimeTV, mEndTimeTV);

                Azimov_Activity a = (Azimov_Activity)getActivity();

                // Saving, refreshing and re-enabling the drawer happen only on release. While
                // dragging, the right drawer's drag is disabled so it does not take the gesture.
                if (!isBeingDragged) {

                    // update the Time Filter with the new times
                    TimeFilter.setStartTime(getApplicationContext(), mStartTime);
                    TimeFilter.setEndTime(getApplicationContext(), mEndTime);

                    resfreshSchedule();
                    initClearButton();

                    a.enableRightDrawer();
                } else {
                    if (a.isRightDrawerDragEnabled()) {
                        a.disableRightDrawerDrag();
                    }
                }
            }
        });

        // Add the range slider
        displayTimeRange(mStartTime, mEndTime,is24Hour, mStartTimeTV, mEndTimeTV);
        ll.addView(rsb);

        mergeAdapter.addView(v);
        mergeAdapter.addView(ViewUtil.makeEmptyListViewItem(getActivity(), 5));
    }

    private void displayTimeRange(int minValue, int maxValue, boolean is24Hour, TextView
            mStartTimeTV, TextView mEndTimeTV) {

        String startTime, endTime;

        // When min is 4 and max is 3, the start label is empty and the end label shows the all_day
        // text. The English literals are used when the fragment has no activity.
        if (minValue == 4 && maxValue == 3) {

            startTime = "";

            if (getActivity() != null) {
                endTime = getActivity().getString(R.string.all_day);
            } else {
                endTime = "All Day";
            }
        } else {

            // start time
            if (minValue == 4) {
                if (getActivity() != null) {
                    startTime = getActivity().getString(R.string.early_morning);
                } else {
                    startTime = "Early morning";
                }

            } else {
                // Start hours get ":00" and end hours get ":59"; for example, an end of 17 shows
                // "17:59" on a 24-hour device.
                startTime = formatHour(minValue, ":00", is24Hour);
            }

            // end time
            if (maxValue == 3) {
                if (getActivity() != null) {
                    endTime = getActivity().getString(R.string.end_of_day);
                } else {
                    endTime = "End of Day";
                }

            } else {
                endTime = formatHour(maxValue, ":59", is24Hour);
            }
        }

        mStartTimeTV.setText(startTime);
        mEndTimeTV.setText(endTime);
    }

    /**
     * Parses the hour with pattern "H" and then formats it as "HH" or "hh ... a" plus the minute
     * suffix. If parsing fails, the finally block falls back to plain concatenation, so 7 with
     * ":00" becomes "7:00" and the result is never null.
     */
    private static String formatHour(int hour, String minutes, boolean is24Hour) {
        String prettyFormat = null;
        try {
            // The parse uses Locale.US so the digits are read the same way everywhere, while the
            // output formatters use the device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("H", Locale.US);
            Date date = sdf.parse(Integer.toString(hour));

            SimpleDateFormat formatter;

            if (is24Hour) {
                //24 hour
                formatter = new SimpleDateFormat("HH" + minutes);
            } else {
                //12 hour
                formatter = new SimpleDateFormat("hh"+ minutes + " a");
            }
            prettyFormat = formatter.format(date);
        } catch (ParseException e) {
            Logger.e(TAG, e);
        } finally {
            if (prettyFormat == null) {
                prettyFormat = hour + minutes;
            }
        }

        return prettyFormat;
    }

    /**
     * Adds one tab per distance option, with the saved option preselected. Tapping a tab persists
     * the distance, refreshes the schedule and rechecks the clear button.
     */
    protected void initProximityTabs(MergeAdapter mergeAdapter) {
        View mProximityFilter = ViewUtil.makeSectionHeaderItem(getActivity(), R.string.eventsfilters_proximity);
        mergeAdapter.addView(mProximityFilter);

        //initialize tabs
        mProximity = Proximity.getSelected(getActivity());
        final HorizontalTabsView mLL = new HorizontalTabsView(getActivity());
        mLL.setOnTabSelectedListener(new HorizontalTabsView.OnTabSelectedListener() {
            @Override
            public void onTabSelected(View whichTab, int category) {
                mProximity = category;

                Proximity.select(getApplicationContext(), mProximity);
                resfreshSchedule();
                initClearButton();
            }
        });
        ArrayList<Integer> options = Proximity.distances();
        for (Integer option : options) {

            String tabName;
            // An option of -1 is labelled with the all string instead of a distance.
            if (option == -1) {
                tabName = getActivity().getString(R.string.all);
            } else {
                // The mile label uses a plural resource so the count picks the right word form;
                // the kilometre label uses a plain format string.
                if (LocationUtil.useMiles()) {
                    tabName = getActivity().getResources().getQuantityString(R.plurals.x_mi,
                            option, option);
                } else {
                    tabName = getActivity().getString(R.string.x_km, option);
                }
            }

            mLL.addTextTab(option, tabName , option == mProximity ? true : false);
        }
        mergeAdapter.addView(mLL);
        mergeAdapter.addView(ViewUtil.makeEmptyListViewItem(getActivity(), 5));
    }

    protected void initFriends(final MergeAdapter mergeAdapter) {

        // The title and description resources are looked up by name for the social network chosen
        // in ShareMySchedule.
        final int sectionTitleResId = ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "string", "eventsfilters_friends");
        final View friends = ViewUtil.makeSectionHeaderItem(getActivity(), sectionTitleResId);
        mergeAdapter.addView(friends);

        final LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        final AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(lp);

        final TextView description = new AzimovTextView(getActivity());
        final int descriptionResId = ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(),
            "string", "eventsfilters_friends_descr");
        description.setText(descriptionResId);
        description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        final int dp10 = Util.dpToPixel(getActivity(), 10);
        description.setPadding(dp10, dp10, dp10, dp10);
        // Zero width with weight 1 lets the description fill the row's remaining width, leaving
        // the checkmark at its natural size on the right.
        final LinearLayout.LayoutParams descriptionLP = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        ll.addView(description, descriptionLP);

        final ImageButton checkmark = (ImageButton) getActivity()
                .getLayoutInflater()
                .inflate(R.layout.checkmark, null);
        // Starts from the saved state; each tap flips the local copy and writes it back
        // immediately.
        mFriendsFilterIsOn = ShareMySchedule.isFilterOn(getActivity());
        checkmark.setSelected(mFriendsFilterIsOn);
        checkmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFriendsFilterIsOn = !mFriendsFilterIsOn;
                v.setSelected(mFriendsFilterIsOn);
                ShareMySchedule.setFilter(getApplicationContext(), mFriendsFilterIsOn);
                resfreshSchedule();
                initClearButton();
            }
        });

        final LinearLayout.LayoutParams checkmarkLP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        checkmarkLP.gravity = Gravity.CENTER_VERTICAL;
        ll.addView(checkmark, checkmarkLP);

        mergeAdapter.addView(ll);
        mergeAdapter.addView(ViewUtil.makeEmptyListViewItem(getActivity(), 5));
    }

    private void launchLoader(final int loaderId) {
        final LoaderManager lm = getLoaderManager();
        // restartLoader drops the previous query, so a new selection string or category serial
        // takes effect even when the loader id is reused.
        lm.restartLoader(loaderId, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final Context context = getApplicationContext();

        SqlCursorLoader loader = null;

        switch(id) {
            case LOADER_CATEGORIES:
                // The selected serials are passed as a comma-separated string; for example, {3,8}
                // becomes "3,8" in the set's iteration order.
                final String categoriesSaved = TextUtils.join(",",
                        getSelectedCategories());
                // The category query also depends on the current top filter and on
                // mCategorySerial, which picks the level of the tree to list.
                loader = EventCategory.eventCategoriesCursorLoaderForFilters(context, TopFilter
                                .getSelected(context), mCategorySerial, categoriesSaved, false
                );
                break;
            case LOADER_TOP_FILTERS:
                loader = TopFilter.allCursorLoader(context, true);
                break;
        }

        // An id outside the two constants returns null.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // Each loader id is started only after its adapter field has been assigned in the same
        // init method.
        switch(cursorLoader.getId()) {
            case LOADER_CATEGORIES:
                mCategoryAdapter.swapCursor(data);
                break;
            case LOADER_TOP_FILTERS:
                mTopFilterAdapter.swapCursor(data);
                break;
        }
        // Once either cursor arrives, the progress view gives way to the list.
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {}

    /**
     * Refreshes the schedule view and invalidates the options menu so it is rebuilt against the
     * new filter state.
     */
    private void resfreshSchedule() {
        Schedule_Activity_Fragment.updateSchedule();
        getActivity().supportInvalidateOptionsMenu();
    }
}
