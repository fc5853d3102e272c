/*
 * Lays out one column per venue, side by side, and fills each column with a 24-hour background
 * grid plus that venue's events for the range given by Schedule_F.CalendarFromTo.
 * onActivityCreated walks the venues in name order, asks getDayVenue for each column, and adds a
 * one-pixel separator after each one; it then fixes the container width so every column fits.
 * getDayVenue draws the hour lines, queries the venue's events, passes each row to buildEventCell,
 * and draws a red line at the current time. buildEventCell sizes and places each cell through
 * getEventTopMargin. The hour range and the first-event offset live in static fields of
 * GridViewCalendarPager_F, which this code both writes and reads.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.model.GridViewCalendar;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.util.Calendar;

public class HorizontalCalendar_F extends Azimov_F {

    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_horizontal_calendar_gridview,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Must equal the column width set in getDayVenue, because the container width below is
        // this value plus one separator pixel, times the number of venues.
        final int dayVenueWidth = Util.dpToPixel(getActivity(), 150);

        final LinearLayout layout = (LinearLayout) getView().findViewById(R.id.scene_container);
        // The venue count decides how many columns are built. Example: 150dp is 300px at a 2x
        // density, so 3 venues give a container (300 + 1) × 3 = 903px wide.
        int nbVenues = Venue.nbVenues(getActivity());
        for(int i = 0; i < nbVenues; i++) {

            // VENUE
            Cursor cursor = Database
                    .getDB(getActivity())
                    .query("SELECT * FROM venue ORDER BY name");
            // Each pass re-runs the name-ordered venue query and reads row i. Venue.nbVenues must
            // not exceed the rows of the venue table, or moveToPosition fails and the column reads
            // below throw.
            cursor.moveToPosition(i);
            int venueSerial =
                    cursor.getInt(cursor.getColumnIndex("serial"));
            String venueName = cursor.getString(cursor
                    .getColumnIndex("name"));
            cursor.close();
            // DAY VENUE
            View oneDay = getDayVenue(venueSerial);
            // Columns go in left to right in venue-name order, each followed by its separator, so
            // the container holds two children per venue.
            layout.addView(oneDay);

            // ADD SEPARATOR
            final View separatorView = new View(getActivity());
            // The separator is 24 one-hour heights tall, matching the hour rows of a column but
            // not the top padding placed before a column's first hour line.
            final ViewGroup.LayoutParams sepLp = new ViewGroup.LayoutParams(
                    1,
                    GridViewCalendar.getOneHourHeight(getActivity()) * 24);
            separatorView.setLayoutParams(sepLp);
            separatorView.setBackgroundResource(R.color.light_grey);
            layout.addView(separatorView);
        }
        // SET FIXED WIDTH: ONE COLUMN PER VENUE
        final FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams((dayVenueWidth + 1) * nbVenues,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // FrameLayout params mean the parent of scene_container is expected to be a FrameLayout.
        // The width counts the venue columns and their 1px separators.
        layout.setLayoutParams(lParams);


    }

    /**
     * Builds one venue column as a RelativeLayout. Its first child is the hour grid; its later
     * children are event cells and the now-line, each placed only by a top margin in pixels from
     * the column's top.
     */
    private View getDayVenue(int venueSerial) {

        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        // This 150dp width must match dayVenueWidth in onActivityCreated, or the fixed container
        // width no longer fits the columns.
        LinearLayout.LayoutParams relLayoutParams = new LinearLayout.LayoutParams(
                Util.dpToPixel(getActivity(), 150),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayout.setLayoutParams(relLayoutParams);

        LinearLayout linearLayoutBgGrid = new LinearLayout(getActivity());
        RelativeLayout.LayoutParams linLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutBgGrid.setLayoutParams(linLayoutParams);
        linearLayoutBgGrid.setOrientation(LinearLayout.VERTICAL);
        linearLayoutBgGrid.setBackgroundResource(R.color.white);

        int lineSeparatorHeight = 1; // 1 pixel for separator line

        // Background Grid
        GridViewCalendarPager_F.sHourStart = 0; // 0h00
        // These statics belong to GridViewCalendarPager_F. Setting them to 0 and 24 makes this
        // loop draw a full day, and the values stay there for any other code that reads them.
        GridViewCalendarPager_F.sCounterHourEnd = 24;
        for (int counterHour = GridViewCalendarPager_F.sHourStart; counterHour < GridViewCalendarPager_F.sCounterHourEnd; counterHour++) {

            // Dark line
            View lineH = new View(getActivity());
            LinearLayout.LayoutParams lineHParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    lineSeparatorHeight);
            // Only the first hour line gets the time-axis top padding, which pushes the whole grid
            // down by that amount.
            if (counterHour == GridViewCalendarPager_F.sHourStart.intValue()) {
                int timeAxisTopPadding = getResources()
                        .getDimensionPixelSize(
                                R.dimen.gridview_time_axis_top_padding);
                lineHParams.setMargins(0, timeAxisTopPadding, 0, 0);
            }
            lineH.setLayoutParams(lineHParams);
            lineH.setBackgroundResource(R.color.light_grey);
            linearLayoutBgGrid.addView(lineH);
            // Transparent other part of the hour
            View cellFiller = new View(getActivity());
            // hour height - line thickness
            int cellFillerHeight = (GridViewCalendar.getOneHourHeight(getActivity()) - lineSeparatorHeight);
            // Each hour is a 1px line plus a filler, so together they take exactly one hour
            // height; e.g. a 60px hour becomes 1px of line and 59px of filler.
            cellFiller.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    cellFillerHeight));
            linearLayoutBgGrid.addView(cellFiller);
        }
        // The grid is added before any event or the now-line, so those later children draw on top
        // of it.
        relativeLayout.addView(linearLayoutBgGrid);

        // Events
        Schedule_F.CalendarFromTo calendarFromTo = new Schedule_F.CalendarFromTo(getActivity(), true).invoke();
        if (calendarFromTo.isValid()) {
            Calendar fromCal = calendarFromTo.getFromCal();
            Calendar toCal = calendarFromTo.getToCal();

            // With no end, the range is one day from the start: adding 1 to DAY_OF_WEEK moves the
            // date forward one day, so 00:00 becomes 00:00 the next day.
            if (toCal == null) {
                toCal = (Calendar) fromCal.clone();
                toCal.add(Calendar.DAY_OF_WEEK, 1);
            }

            SqlQuery sqlQuery = new SqlQuery();
            // SELECT
            sqlQuery.sqlAppend("SELECT DISTINCT "
                    + "e.serial, "
                    + "e.name, "
                    + "e.time_start, "
                    + "e.time_stop, "
                    + "e.picture_url, "
                    + "e.tbl_header_type"
                    + " FROM event AS e");
            // The category filter applies only when the config flag is on and at least one
            // category is selected; a null or empty list leaves out both the joins and the IN
            // clauses.
            String categoryFiltersIn = null;
            if (Settings.getBoolean(
                    "CONFIG_enable_gridview_filters",
                    false)) {
                // Selected category ids are joined into a comma list, e.g. 3 and 7 become "3,7",
                // and that text is pasted into both IN clauses below.
                categoryFiltersIn = TextUtils
                        .join(",",
                                EventCategory
                                        .getSelected(getActivity()));
            }
            if (!TextUtils.isEmpty(categoryFiltersIn)) {

                // An event with several matching category links yields one row per link; the
                // DISTINCT in the SELECT collapses these to one row per event.
                sqlQuery.sqlAppend(" JOIN event_event_category_links"
                        + " ON e.serial = event_event_category_links.event"
                        + " JOIN event_category"
                        + " ON event_category.serial = event_event_category_links.event_category");
            }
            // WHERE
            sqlQuery.sqlAppend(
                    " WHERE venue=" + venueSerial);
            // The range is half-open, [from, to), so an event starting exactly at toCal falls
            // outside it. ?1 and ?2 bind in the order of the two sqlArgsAppend calls. The values
            // are UTC ISO strings, so the match compares text against the stored time_start.
            sqlQuery.sqlAppend(" AND e.time_start >= ?1 AND e.time_start < ?2");
            sqlQuery.sqlArgsAppend(
                    DateUtil.getDatetimeAsUtcIsoString(fromCal
                            .getTime()));
            sqlQuery.sqlArgsAppend(
                    DateUtil.getDatetimeAsUtcIsoString(toCal
                            .getTime()));
            // WHERE: filter by category
            if (!TextUtils.isEmpty(categoryFiltersIn)) {
                // An event passes if one of its categories is selected or that category's parent
                // is selected. The outer parentheses keep the OR inside the AND chain.
                sqlQuery.sqlAppend(" AND (event_event_category_links.event_category IN ("
                        + categoryFiltersIn
                        + ")");
                sqlQuery.sqlAppend(" OR event_category.parent_ref IN ("
                        + categoryFiltersIn
                        + "))");
            }
            // ORDER
            sqlQuery.sqlAppend(
                    " ORDER BY e.time_start");

            // Rows arrive in start-time order, so the cells are added in that order.
            Cursor eventCursor = Database.getDB(getActivity())
                    .query(sqlQuery);
            while (eventCursor.moveToNext()) {
                final int eventSerial = eventCursor.getInt(eventCursor
                        .getColumnIndex("serial"));
                final String name = eventCursor.getString(eventCursor
                        .getColumnIndex("name"));
                final String timeStart = eventCursor.getString(eventCursor
                        .getColumnIndex("time_start"));
                final String timeStop = eventCursor.getString(eventCursor
                        .getColumnIndex("time_stop"));
                final String pictureUrl = eventCursor
                        .getString(eventCursor
                                .getColumnIndex("picture_url"));
                final EventObj.HeaderType headerType = Event
                        .getHeaderType(eventCursor
                                .getString(eventCursor
                                        .getColumnIndex("tbl_header_type")));

                // Each cell is sized from its own start and stop times and placed relative to
                // fromCal.
                View eventCell = buildEventCell(lineSeparatorHeight,
                        fromCal, eventSerial, name, timeStart,
                        timeStop, pictureUrl, headerType);

                // Overlapping events share the same column width; the later-added cell draws over
                // the earlier one.
                relativeLayout.addView(eventCell);
            }
            eventCursor.close();

            // NOW - red line
            Calendar currentCal = Calendar.getInstance(DateUtil.getFestivalTimeZone());
            // The red line is drawn only when now lies strictly inside the range. For example,
            // with a range from 00:00 to the next 00:00, at 14:00 the elapsed 50,400,000 ms
            // becomes the line's top margin.
            if (fromCal.before(currentCal) && toCal.after(currentCal)) {

                int topMarginNowLine = GridViewCalendarDayVenue_F
                        .getHeightFromMs(
                                getActivity(),
                                currentCal.getTimeInMillis()
                                        - fromCal.getTimeInMillis(), false);

                View currentTimeLine = new View(getActivity());
                // The line spans the full column width and is 2dp tall.
                RelativeLayout.LayoutParams currentTimeLineParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        Util.dpToPixel(getActivity(), 2));
                currentTimeLineParams.setMargins(0,
                        topMarginNowLine, 0, 0);
                currentTimeLine
                        .setLayoutParams(currentTimeLineParams);
                currentTimeLine.setBackgroundResource(R.color.red);
                relativeLayout.addView(currentTimeLine);
            }

        }
        return relativeLayout;
    }

    /**
     * Inflates, colors, places and wires up one event cell. Its height is the event's duration
     * height less the separator pixel, and its top margin is getEventTopMargin plus that pixel, so
     * the cell starts just below the line it would otherwise cover.
     */
    private View buildEventCell(int lineSeparatorHeight, Calendar fromCal, final int eventSerial,
                                  String name, String timeStart, String timeStop,
                                  String pictureUrl, EventObj.HeaderType headerType) {
        View eventCell;
        int eventHeight = GridViewCalendarDayVenue_F.getEventHeight(
                getActivity(), timeStart, timeStop);
        eventHeight -= lineSeparatorHeight;
        int textColor;
        int bgColor;
        // Cells under 80dp use the short layout and load no thumbnail; at a 2x density the cutoff
        // is 160px, so a 100px cell is short. Both branches use the same theme colors.
        if (eventHeight < Util.dpToPixel(getActivity(), 80)) {
            eventCell = View.inflate(getActivity(),
                    R.layout.gridview_calendar_eventcell_short, null);
            textColor = Theme.getColor(getActivity(),
                    R.color.gridView_cell_textColor);
            bgColor = Theme.getColor(getActivity(),
                    R.color.gridView_cell_bgColor);
        } else {
            eventCell = View.inflate(getActivity(),
                    R.layout.gridview_calendar_eventcell, null);
            textColor = Theme.getColor(getActivity(),
                    R.color.gridView_cell_textColor);
            bgColor = Theme.getColor(getActivity(),
                    R.color.gridView_cell_bgColor);
            ImageView pictPlaceCellImg = (ImageView) eventCell
                    .findViewById(R.id.thumbnail);

            // Only the tall layout has a thumbnail, so only tall cells load the event picture.
            ImageUtil.PopulateImageView.with(getApplicationContext(), pictPlaceCellImg, pictureUrl)
                    .run();
        }
        eventCell.setBackgroundColor(bgColor);

        RelativeLayout.LayoutParams eventCell_rlParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, eventHeight);
        int topMargin = getEventTopMargin(fromCal, timeStart);
        topMargin += lineSeparatorHeight;
        // A 1dp margin on the left and right keeps each cell off the column edges.
        int rightLeftMargin = Util.dpToPixel(getActivity(), 1);
        eventCell_rlParams.setMargins(rightLeftMargin, topMargin,
                rightLeftMargin, 0);
        eventCell.setLayoutParams(eventCell_rlParams);

        // eventSerial is final so the click handler can open the details dialog for this event
        // later.
        eventCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Event.launchDetailsDialogFragment(getActivity(), eventSerial);
            }
        });

        TextView eventName = ((TextView) eventCell
                .findViewById(R.id.gridview_calendar_eventcell_text));
        eventName.setTextColor(textColor);
        eventName.setText(name);
        // The favourite button inside the cell is set up for this event, with this fragment passed
        // along.
        ViewUtil.configureFavButton(eventCell, new Event(eventSerial), this);
        return eventCell;

    }

    /**
     * Returns the pixel offset of an event's start within the column. It measures from
     * GridViewCalendarPager_F.sFirstEventHourTimeInMillis when that is set, and otherwise from the
     * start of the range.
     */
    private int getEventTopMargin(Calendar defaultStartDayCal,
                                    String timeStart) {


        // Only the millisecond value of this calendar is used, and that value does not depend on
        // the time zone.
        Calendar startCal = Calendar.getInstance(DateUtil.getFestivalTimeZone());
        startCal.setTime(DateUtil.datetime_from_iso(timeStart));

        // Measure from the first event hour when it is set,
        // otherwise from the start of the day
        long timeInMillis = (GridViewCalendarPager_F.sFirstEventHourTimeInMillis != null
                ? GridViewCalendarPager_F.sFirstEventHourTimeInMillis
                : defaultStartDayCal.getTimeInMillis());

        // Example: with a 00:00 base and an event at 09:30, the offset is 34,200,000 ms, which
        // getHeightFromMs turns into pixels. An event before the base gives a negative offset.
        final long timeStartSinceMidnightInMs = startCal.getTimeInMillis()
                - timeInMillis;
        int topMargin = GridViewCalendarDayVenue_F.getHeightFromMs(
                getActivity(), timeStartSinceMidnightInMs, false);
        return topMargin;
    }
}
