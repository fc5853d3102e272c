/*
 * Builds the event filter screen as a list of rows in one MergeAdapter: an optional time-range
 * slider, proximity tabs, a friends toggle, top-filter tabs and categories, each shown only when
 * its config flag or feature is on. User edits go into the fields below rather than straight to
 * storage. saveFilters compares each field with its stored value, writes only the ones that differ
 * and sends a single local broadcast if anything was written. In dialog mode every edit calls
 * saveFilters at once; otherwise the fields hold the pending choice until saveFilters runs.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.Price;
import com.selbero.azimov.model.Proximity;
import com.selbero.azimov.model.TimeFilter;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.LocationUtil;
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

/**
 * Event filters
 *
 */
public class EventsFilters_F extends Filters_F {

    /**
     * Pending start and end hours, kept in the 0–23 range after the slider value is folded back;
     * compared against TimeFilter's stored hours to detect a change.
     */
    private int mStartTime;
    private int mEndTime;
    /**
     * Pending proximity, holding the distance used as the selected tab's id, where -1 is the "all"
     * tab.
     */
    private int mProximity;
    /**
     * Pending friends-filter state, seeded from ShareMySchedule and flipped by the checkmark.
     */
    private boolean mFriendsFilterIsOn;

    @SuppressWarnings("unchecked")
    @Override
    protected void initDataset(Bundle savedInstanceState) {
        // Rows are added in display order, so the order of the init calls below is the order of
        // the sections on screen.
        MergeAdapter adapter = new MergeAdapter();

        // A dialog shows the title in its own title bar, so the label row is only added when the
        // screen is embedded.
        if (isDialog()) {
            getDialog().setTitle(R.string.eventsfilters_title);
        } else {
        	View item = ViewUtil.makeListLabelItem(getActivity(), R.string.eventsfilters_title,
                    getResources().getColor(R.color.list_label_textColor), 20);
        	adapter.addView(item);
        }

        initTimeSlider(adapter);
        initProximityTabs(adapter);
        initFriends(adapter);

        Boolean topFilterEnabled = Settings.getBoolean("CONFIG_filter_screen_filter_top_filter",false);
        if (topFilterEnabled) {
            initTopFilterTabs(adapter, true);
        }

        if (Settings.getBoolean("CONFIG_filter_screen_filter_categories", false)) {
            // With top-filter tabs present the separate categories header is left out.
            if (!topFilterEnabled)
                initCategoriesHeader(adapter);
            // The stored selection is set before initCategories so that getCategoriesCursorLoader,
            // which reads getCategories(), sees it when building its query.
            setCategories(getCategoriesSelectedFromPreferences());
            initCategories(adapter, -1);
        }

        // A tall trailing spacer keeps the last section from ending flush with the bottom of the
        // list.
        View emptyItem = ViewUtil.makeEmptyListViewItem(getActivity(), 100);
		adapter.addView(emptyItem);

        setListAdapter(adapter);
    }

    private void initTimeSlider(MergeAdapter adapter) {

        if (Settings.getBoolean("CONFIG_filter_screen_filter_time_slider", false)) {

            /* Section Header */
            View sectionItem = ViewUtil.makeSectionHeaderItem(getActivity(), R.string.eventsfilters_time);
            adapter.addView(sectionItem);

            View v = getActivity().getLayoutInflater().inflate(R.layout.time_slider_layout, null, false);

            LinearLayout sliderContainer = (LinearLayout) v.findViewById(R.id.sliderContainer);

            final TextView startTimeTV = (TextView) v.findViewById(R.id.timeStart);
            final TextView endTimeTV = (TextView) v.findViewById(R.id.timeEnd);

            // The slider runs from offset to 23+offset, so a day can start after midnight; e.g.
            // with offset 4 the range is 4..27 and hours 0–3 sit at 24..27.
            int mTimesliderHourOffset = TimeFilter.offset(getActivity());

            Integer sliderMinRange = 0 + mTimesliderHourOffset;
            Integer sliderMaxRange = 23 + mTimesliderHourOffset;

            RangeSeekBar<Integer> seekBar = new RangeSeekBar<>(sliderMinRange, sliderMaxRange, getActivity());
            seekBar.setNotifyWhileDragging(true);

            final boolean is24Hour = DateUtil.is24HourDevice(getActivity());

            mStartTime = TimeFilter.getStartTime(getActivity());
            // A stored hour below the offset is shifted up by 24 to land inside the slider range;
            // e.g. offset 4 and stored start 2 gives slider value 26.
            seekBar.setSelectedMinValue((mStartTime < mTimesliderHourOffset ? mStartTime + 24 : mStartTime));

            mEndTime = TimeFilter.getEndTime(getActivity());
            seekBar.setSelectedMaxValue((mEndTime < mTimesliderHourOffset ? mEndTime + 24 : mEndTime));

            seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                @Override
                public void rangeSeekBarValuesChanged(Integer startTime, Integer endTime, boolean isMoving) {

                    // List scrolling is switched off while the thumb is dragged so vertical finger
                    // movement moves the thumb rather than the list, and switched back on when the
                    // drag ends.
                    ListView listView = getListView();
                    if (listView instanceof AzimovListView) {
                        if (isMoving)
                            ((AzimovListView) listView).setScrollEnabled(false);
                        else
                            ((AzimovListView) listView).setScrollEnabled(true);
                    }

                    // Slider values of 24 or more are folded back into 0–23 before storing; e.g.
                    // 26 becomes 2, while 23 stays 23.
                    startTime = (startTime >= 24 ? startTime % 24 : startTime);
                    endTime = (endTime >= 24 ? endTime % 24 : endTime);

                    mStartTime = startTime.intValue();
                    mEndTime = endTime.intValue();

                    displayTimeRange(startTime, endTime, is24Hour, startTimeTV, endTimeTV);

                    // In dialog mode each slider move is persisted immediately; embedded, the
                    // values wait in the fields for saveFilters.
                    if (isDialog())
                        saveFilters();
                }
            });

            // Shows the initial labels before any drag, using the stored hours.
            displayTimeRange(mStartTime, mEndTime, is24Hour, startTimeTV, endTimeTV);
            sliderContainer.addView(seekBar);
            adapter.addView(v);
			View emptyItem = ViewUtil.makeEmptyListViewItem(getActivity(), 5);
			adapter.addView(emptyItem);
        }
    }

    /**
     * Hour 4 as start and hour 3 as end are given names: both together show only an "all day" text
     * in the end label, otherwise start 4 reads as early morning and end 3 as end of day. Any
     * other hour is formatted by formatHour, with ":00" for the start and ":59" for the end. The
     * literal English fallbacks cover a call while the fragment has no activity.
     */
    private void displayTimeRange(int startTime, int endTime, boolean is24Hour, TextView mStartTimeTV, TextView mEndTimeTV) {

        String startTimeFormatted;
        String endTimeFormatted;

        if (startTime == 4 && endTime == 3) {
            startTimeFormatted = "";
            if (getActivity() != null)
                endTimeFormatted = getActivity().getString(R.string.all_day);
            else
                endTimeFormatted = "All Day";
        } else {

            if (startTime == 4) {
                if (getActivity() != null)
                    startTimeFormatted = getActivity().getString(R.string.early_morning);
                else
                    startTimeFormatted = "Early morning";
            } else {
                startTimeFormatted = formatHour(startTime, ":00", is24Hour);
            }

            if (endTime == 3) {
                if (getActivity() != null)
                    endTimeFormatted = getActivity().getString(R.string.end_of_day);
                else
                    endTimeFormatted = "End of Day";
            } else {
                endTimeFormatted = formatHour(endTime, ":59", is24Hour);
            }

        }


        mStartTimeTV.setText(startTimeFormatted);
        mEndTimeTV.setText(endTimeFormatted);
    }

    /**
     * Parses the hour with pattern "H" into a Date, then formats it as "HH" or "hh … a" with the
     * given minutes suffix; e.g. 14 with ":59" gives "14:59" on a 24-hour device or "02:59 PM"
     * otherwise, with the AM/PM marker from the default locale.
     */
    private static String formatHour(int hour, String minutes, boolean is24Hour) {

        String timeFormatted = null;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("H", Locale.US);

            Date time = sdf.parse(Integer.toString(hour));

            SimpleDateFormat formatter;
            if (is24Hour)
                formatter = new SimpleDateFormat("HH" + minutes);
            else
                formatter = new SimpleDateFormat("hh" + minutes + " a");

            timeFormatted = formatter.format(time);
        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            // If parsing failed, the result falls back to the raw hour plus suffix, e.g. "14:59".
            if (timeFormatted == null) {
                timeFormatted = hour + minutes;
            }
        }

        return timeFormatted;

    }


    /**
     * Builds one text tab per distance from Proximity.distances(), using the distance itself as
     * the tab id so the selected tab id can be stored directly.
     */
    protected void initProximityTabs(MergeAdapter adapter) {

        if (Settings.getBoolean("CONFIG_filter_screen_filter_distance", false)) {

            /* Section Header */
            View sectionItem = ViewUtil.makeSectionHeaderItem(getActivity(), R.string.eventsfilters_proximity);
            adapter.addView(sectionItem);

            HorizontalTabsView tabs = new HorizontalTabsView(getActivity());
            tabs.setOnTabSelectedListener(new HorizontalTabsView.OnTabSelectedListener() {

                @Override
                public void onTabSelected(View v, int tabId) {
                    mProximity = tabId;
                    if (isDialog())
                        saveFilters();
                }
            });

            // Read before the loop so the tab matching the stored distance is created already
            // selected.
            mProximity = Proximity.getSelected(getActivity());
            final ArrayList<Integer> arr = Proximity.distances();
            for (Integer distance : arr) {

                final String tabName;
                // The -1 entry is the "all" tab with no distance limit.
                if (distance == -1) {
                    tabName = getActivity().getString(R.string.all);
                } else {
                    if (LocationUtil.useMiles()) {
                        // The plural form is picked by the distance, so 1 and 5 miles can use
                        // different wording.
                        tabName = getActivity().getResources().getQuantityString(R.plurals.x_mi, distance,
                                distance);
                    } else {
                        tabName = getActivity().getString(R.string.x_km, distance);
                    }
                }

                tabs.addTextTab(distance, tabName, distance == mProximity);
            }
            adapter.addView(tabs);
			View emptyItem = ViewUtil.makeEmptyListViewItem(getActivity(), 5);
			adapter.addView(emptyItem);
        }
    }

    protected void initFriends(final MergeAdapter adapter) {
        // Header and description strings are resolved through the chosen social network, so their
        // text differs per network.
        if (ShareMySchedule.isEnabled(getActivity())) {
            /* Section Header */
            View sectionItem = ViewUtil.makeSectionHeaderItem(getActivity(),
                    ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(),
                            "string", "eventsfilters_friends"));
            adapter.addView(sectionItem);

            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView description = new AzimovTextView(getActivity());
            description.setText(
                    ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(),
                            "string", "eventsfilters_friends_descr"));
            description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            int padding10dpInPx = Util.dpToPixel(getActivity(), 10);
            description.setPadding(padding10dpInPx, padding10dpInPx, padding10dpInPx, padding10dpInPx);
            // Width 0 with weight 1 lets the description take all space left beside the checkmark,
            // which stays at its natural size on the right.
            linearLayout.addView(description, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            ImageButton checkmark = (ImageButton) getActivity().getLayoutInflater().inflate(R.layout.checkmark, null);
            mFriendsFilterIsOn = ShareMySchedule.isFilterOn(getActivity());
            checkmark.setSelected(mFriendsFilterIsOn);
            checkmark.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The field and the button's selected state are flipped together so the
                    // visible check always matches what saveFilters will write.
                    mFriendsFilterIsOn = !mFriendsFilterIsOn;

                    v.setSelected(mFriendsFilterIsOn);

                    if (isDialog())
                        saveFilters();
                }

            });

            LinearLayout.LayoutParams checkmarkParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            checkmarkParams.gravity = Gravity.CENTER_VERTICAL;
            linearLayout.addView(checkmark, checkmarkParams);
            adapter.addView(linearLayout);
			View emptyItem = ViewUtil.makeEmptyListViewItem(getActivity(), 5);
			adapter.addView(emptyItem);
        }
    }

    @Override
    protected SqlCursorLoader getCategoriesCursorLoader(long parentSerial) {
        // Passes the current category selection as a comma-joined list, together with the current
        // top filter and the parent serial, to build the category query.
        String exceptTypes = ArrayUtil.joinArrayList(getCategories(), ",");
        return EventCategory.eventCategoriesCursorLoaderForFilters(getActivity(), getTopFilter(), parentSerial,
                exceptTypes, false);
    }

    @Override
    protected String getCategoriesType() {
        // Category type string that tells the shared Filters_F logic these are event categories.
        return "event";
    }

    @Override
    protected ArrayList<Long> getCategoriesSelectedFromPreferences() {
        // Copies the stored selection into a new list, so edits to the screen's list don't change
        // the stored set directly.
        return new ArrayList<>(EventCategory.getSelected(getActivity()));
    }

    /**
     * A section counts as changed only when it is enabled, so a disabled section never causes a
     * write or a broadcast.
     */
    private boolean isTimeSliderChanged(Context context) {
        return Settings.getBoolean("CONFIG_filter_screen_filter_time_slider", false)
                && (mStartTime != TimeFilter.getStartTime(context)
                || mEndTime != TimeFilter.getEndTime(context));
    }

    private boolean isProximityChanged(Context context) {
        return Settings.getBoolean("CONFIG_filter_screen_filter_distance", false) && Proximity.getSelected(context) != mProximity;
    }

    private boolean isFriendsChanged(Context context) {
        return ShareMySchedule.isEnabled(context) && ShareMySchedule.isFilterOn(context) != mFriendsFilterIsOn;
    }

    @Override
    protected boolean haveCategoriesChanged(Context context) {
        // With categories turned off, category differences are ignored even if the base class
        // would report one.
        if (Settings.getBoolean("CONFIG_filter_screen_filter_categories", false))
            return super.haveCategoriesChanged(context);
        else
            return false;
    }

    @Override
    public boolean haveFiltersChanged() {
        // Short-circuits on the first changed section; each check reads the stored value through
        // the current activity.
        Context context = getActivity();
        return isTimeSliderChanged(context)
                || isProximityChanged(context)
                || isFriendsChanged(context)
                || haveTopFiltersChanged(context)
                || haveCategoriesChanged(context);
    }

    @Override
    public void saveFilters() {
        Context context = getActivity();
        // Collects whether any section was written so that at most one data-changed broadcast is
        // sent, however many sections changed.
        boolean scheduleChanged = false;
        if (isTimeSliderChanged(context)) {
            TimeFilter.setStartTime(context, mStartTime);
            TimeFilter.setEndTime(context, mEndTime);
            scheduleChanged = true;
        }
        if (isProximityChanged(context)) {
            Proximity.select(context, mProximity);
            scheduleChanged = true;
        }
        if (isFriendsChanged(context)) {
            ShareMySchedule.setFilter(context, mFriendsFilterIsOn);
            scheduleChanged = true;
        }
        if (haveTopFiltersChanged(context)) {
            TopFilter.select(context, getTopFilter());
            // A top-filter change is also broadcast on its own, naming this class as the sender.
            TopFilter.broadcastChange(context, getTopFilter(), getClass().getSimpleName());
            scheduleChanged = true;
        }
        if (haveCategoriesChanged(context)) {
            EventCategory.setSelected(context, new HashSet<>(getCategories()));
            scheduleChanged = true;
        }

        if (scheduleChanged)
            sendDataChangedBroadcast();
    }

    @Override
    public void clearFilters() {
        // Resets every filter to its empty or default value without comparing, including price,
        // which this screen has no row for, and always broadcasts afterwards.
        Context context = getActivity();
        TopFilter.select(context, -1);
        TopFilter.broadcastChange(context, -1, getClass().getSimpleName());
        Proximity.select(context, -1);
        ShareMySchedule.setFilter(context, false);
        Price.select(context, -1);
        EventCategory.clearSelection(context);
        TimeFilter.setStartTime(context, TimeFilter.getDefaultStartTime(context));
        TimeFilter.setEndTime(context, TimeFilter.getDefaultEndTime(context));
        sendDataChangedBroadcast();
    }

    /**
     * Reads stored values, not this screen's fields, so it can be called without a fragment. A
     * filter counts as set only when its section is enabled and differs from the empty value: -1
     * for top filter, price and proximity, an empty category set, or a time range other than the
     * midnight_hour resource start and default end.
     */
    public static boolean isEventsFilterSet(Context context) {
        return (Settings.getBoolean("CONFIG_filter_screen_filter_top_filter", false) && TopFilter
                .getSelected(context) != -1)
                || (Settings.getBoolean("CONFIG_filter_screen_filter_price", false) && Price.getSelected(context) != -1)
                || (Settings.getBoolean("CONFIG_filter_screen_filter_distance", false) && Proximity.getSelected(context) != -1)
                || (ShareMySchedule.isEnabled(context) && ShareMySchedule.isFilterOn(context))
                || (Settings.getBoolean("CONFIG_filter_screen_filter_time_slider", false) && (TimeFilter
                .getStartTime(context) != context.getResources().getInteger(R.integer.midnight_hour)
                || TimeFilter.getEndTime(context) != TimeFilter.getDefaultEndTime(context)))
                || (Settings.getBoolean("CONFIG_filter_screen_filter_categories", false) && EventCategory
                .getSelected(context).size() > 0);
    }

    /**
     * True when at least one filter section is enabled, regardless of what is selected.
     */
    public static boolean hasEventFilter(Context context) {
        return Settings.getBoolean("CONFIG_filter_screen_filter_top_filter", false)
                || Settings.getBoolean("CONFIG_filter_screen_filter_price", false)
                || Settings.getBoolean("CONFIG_filter_screen_filter_distance", false)
                || ShareMySchedule.isEnabled(context)
                || Settings.getBoolean("CONFIG_filter_screen_filter_time_slider", false)
                || Settings.getBoolean("CONFIG_filter_screen_filter_categories", false);
    }

    @Override
    public void sendDataChangedBroadcast() {
        // Sends a local broadcast with the schedule action string; only receivers registered for
        // that action in this process are notified.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast((new Intent(
                "com.selbero.azimov.Schedule_Activity.INTENT_ACTION_URI")));
    }

}
