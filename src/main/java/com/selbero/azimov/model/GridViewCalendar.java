package com.selbero.azimov.model;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.Schedule_F;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.Util;

import java.util.Calendar;
import java.util.Set;

/**
 * Static helpers for the "Gridview schedule" feature.
 *
 * From here we can get :
 *  - Is the current user in the "Gridview Calendar" or the agenda
 *  - The sizes in pixels of the gridview items
 *  - The cursor used to display the gridview
 *
 */
public class GridViewCalendar {

    /**
     * The key used in PrefsCache to keep track of the calendar style (agenda vs gridview).
     */
    public static final String PREF_GRIDVIEW_SCHEDULE_DISPLAYED = "gridView_schedule_displayed";

    /**
     * We cache the computed values for the hour height.
     */
    private static Integer sOneHourHeight;

    /**
     * Carries a vertical scroll offset from one fragment to the others. The produced flag lets a
     * receiver skip an event it has already handled.
     */
    public static class ScrolledEvent {
        /**
         * Id of the fragment that sent this scroll event.
         */
        public int sendingFragmentId;
        /**
         * y is the number of scrolled pixels from top.
         *
         * y is in pixels !!
         */
        public int y;
        /**
         * Used to not treat more than once this scrollevent.
         */
        public boolean produced = false;

        public ScrolledEvent(final int sendingFragmentId, final int y) {
            this.sendingFragmentId = sendingFragmentId;
            this.y = y;
        }
    }

    /**
     * Returns the size in pixel of an hour in the gridview.
     * To change this size, override Theme's "gridView_oneHourHeight_tablet" or "gridView_oneHourHeight_phone"
     */
    public static int getOneHourHeight(final Context context) {
        // Computed once and then reused for the life of the process. Later theme or device changes
        // are not picked up while the static field holds a value. The default is 100 dp on a
        // tablet and 60 dp on a phone, converted to pixels.
        if (sOneHourHeight == null) {
            if (Util.isTablet(context)) {
                sOneHourHeight = Util.dpToPixel(context,
                        Theme.getDimensionInt(context, "gridView_oneHourHeight_tablet", 100));
            } else {
                sOneHourHeight = Util.dpToPixel(context,
                        Theme.getDimensionInt(context, "gridView_oneHourHeight_phone", 60));
            }
        }
        return sOneHourHeight;
    }

    /**
     * The number of venue columns shown at once, read from the Theme
     * (tablet or phone value).
     */
    public static float getNbPages(final Context context) {
        // The value may be fractional (6.5 or 4.75 by default), so part of a venue column can be
        // visible at the edge.
        if (Util.isTablet(context)) {
            return Theme
                    .getDimensionFloat(context, "gridView_nbVenueColumns_tablet", 6.5F);
        }
        return Theme.getDimensionFloat(context,
                "gridView_nbVenueColumns_phone", 4.75F);
    }

    /**
     * Defines if we can use the Calendar GridView feature.
     * It is based on the CONFIG_enable_gridview setting; on a phone it is
     * only available in landscape.
     */
    public static boolean isGridViewCalendarAvailable(final Context context) {
        boolean res = Settings.getBoolean("CONFIG_enable_gridview", false);
        if (!Util.isTablet(context)) {
            // On a phone in portrait this is false even when the setting is on. Orientation is
            // read on every call, so the result follows rotation.
            res &= context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }
        return res;
    }

    /**
     * Defines if the Gridview calendar is currently displayed.
     * It is true only if the user chose the gridview, the CONFIG_enable_gridview setting is on,
     * and the device is a tablet or a telephone in landscape.
     */
    public static boolean isGridViewCalendarEnabled(final Context context) {
        // Unlike isGridViewCalendarAvailable, this also needs the user's stored choice. With no
        // stored choice the default is false, so the agenda is shown.
        boolean res = PrefsCache.getInstance(context)
                .get(PREF_GRIDVIEW_SCHEDULE_DISPLAYED, false)
                && Settings.getBoolean("CONFIG_enable_gridview", false);

        if (!Util.isTablet(context)) {
            res &= context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }

        return res;
    }

    /**
     * Returns the events starting inside the fromTo window. A null venue means all venues. orderBy
     * is always appended, so it must not be null. groupBy and eventsSerialsIn are optional.
     * eventsSerialsIn is pasted into IN (...) as it stands, so it must be a comma-separated list.
     */
    public static Cursor getDayVenueEventsCursor(final Context context,
            final Schedule_F.CalendarFromTo fromTo, final Integer venue, final String orderBy,
            final String groupBy, final String eventsSerialsIn) {
        final Calendar fromCal = fromTo.getFromCal();
        final Calendar toCal = fromTo.getToCal();

        SqlQuery q = new SqlQuery();
        q.sqlAppend("SELECT e.serial, e.name, e.time_start, e.time_stop, e.picture_url, "
                + "e.tbl_header_type, e.picture_big_url, "
                + "v.serial AS venue_serial, v.name AS venue_name "
                + "FROM event AS e");

        q.sqlAppend(" JOIN venue AS v ON e.venue=v.serial");

        // categoriesIn stays null when filters are off. An empty selection joins to "". Either way
        // the category joins and conditions are skipped.
        String categoriesIn = null;
        if (Settings.getBoolean("CONFIG_enable_gridview_filters", false)) {
            final Set<Long> categories = EventCategory.getSelected(context);
            categoriesIn = TextUtils.join(",", categories);
        }

        // These joins give one row per matching category link, so an event can appear more than
        // once unless groupBy (for example "e.serial") collapses it.
        if (!TextUtils.isEmpty(categoriesIn)) {
            q.sqlAppend(" JOIN event_event_category_links ON e.serial = event_event_category_links.event "
                    + "JOIN event_category ON event_category.serial = event_event_category_links.event_category");
        }

        // We use >= start <, so that a fromCal to=(2013-05-28 00:00:00) will not retrieve
        // events of the previous day.
        if (venue != null) {
            // Both branches leave the clause open for the time condition that follows.
            q.sqlAppend(" WHERE venue=" + venue + " AND");
        } else {
            q.sqlAppend(" WHERE");
        }

        // ?1 and ?2 bind to the two arguments appended below, in that order. Swapping those calls
        // would swap the bounds.
        q.sqlAppend(" e.time_start >= ?1 AND e.time_start < ?2");

        q.sqlAppend(" AND e.show_whatson=1");

        q.sqlArgsAppend(DateUtil.getDatetimeAsUtcIsoString(fromCal.getTime()));
        q.sqlArgsAppend(DateUtil.getDatetimeAsUtcIsoString(toCal.getTime()));

        if (!TextUtils.isEmpty(categoriesIn)) {
            // The parentheses keep the OR inside the AND chain. An event matches if it links to a
            // selected category or to a child of one.
            q.sqlAppend(" AND (event_event_category_links.event_category IN (" + categoriesIn + ")");

            q.sqlAppend(" OR event_category.parent_ref IN (" + categoriesIn + "))");
        }

        if (eventsSerialsIn != null) {
            q.sqlAppend(" AND e.serial IN (" + eventsSerialsIn + ")");
        }
        if (groupBy != null) {
            q.sqlAppend(" GROUP BY " + groupBy);
        }
        q.sqlAppend(" ORDER BY " + orderBy);

        return Database.getDB(context).query(q);
    }

    /**
     * Orders by start time with no grouping. The int venue is boxed, so this overload always
     * filters on one venue.
     */
    public static Cursor getDayVenueEventsCursor(final Context context,
            final Schedule_F.CalendarFromTo fromTo, final int venue, final String eventsSerialsIn) {
        return getDayVenueEventsCursor(context, fromTo, venue, "e.time_start", null,
                eventsSerialsIn);
    }

}
