/*
 * Represents one row of the event_type table as an EventObj and gathers the SQL helpers around it:
 * loading its own columns, finding its events, categories, child and similar indexes, and routing
 * to its details screen. Event lookups usually try the legacy event.event_type column first and
 * fall back to the event_event_type_links table when that yields nothing. Favorite handling is
 * passed on to IndexFavorites and EventFavorites. The only per-object state kept here is
 * mTopFilterRef, which HYDRATE_QUERY fills during hydrate(), so it must be hydrated before it is
 * read. Helpers that return raw cursors leave closing them to the caller and return null when the
 * query throws; the loader helpers instead return an SqlCursorLoader built from an SqlQuery.
 */
package com.selbero.azimov.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Event_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.AzimovDialog_F;
import com.selbero.azimov.fragments.DynamicDetails_F;
import com.selbero.azimov.fragments.Event_Activity_Fragment;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.model.userData.IndexFavorites;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.util.Date;

/**
 * Class for the Index table entries
 */
public class Index extends EventObj {

    private static final String TAG = "Index";

    /**
     * Bundle key that getIndexDetailBundleFromEventSerial fills with the event serial when index
     * details are shown for an event.
     */
    public static final String KEY_EVENT_SERIAL_COME_FROM =
            "com.selbero.azimov.model.Index.KEY_EVENT_SERIAL_COME_FROM";

    /**
     * Bundle key under which getIndexDetailBundle stores the index serial.
     */
    public static final String KEY_SERIAL = "com.selbero.azimov.model.Index.KEY_SERIAL";

    /**
     * TABLE_NAME and TYPE hold the same table name, and TYPE_SHORT matches the "et" alias used in
     * HYDRATE_QUERY and several queries below.
     */
    public static final String TABLE_NAME = "event_type";
    public static final String TYPE = "event_type";
    public static final String TYPE_SHORT = "et";

    /**
     * Column names used to build projections and ORDER BY clauses. FIELD_FIRSTNAME is not used in
     * this class, and FIELD_LASTNAME is only used in indexChildren.
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_ORDER = "sort_order";
    public static final String FIELD_FIRSTNAME = "name_first";
    public static final String FIELD_LASTNAME = "name_last";

    /**
     * Set only by HYDRATE_QUERY.onRow from event_type.top_filter_ref. It keeps Java's default 0
     * until hydration runs, so read it through top_filter_ref(), which hydrates first.
     */
    private int mTopFilterRef;

    @Deprecated
    public Index(int serial) {
        super(serial, TABLE_NAME);
    }

    public Index(long serial) {
        super(serial, TABLE_NAME);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCategoryTableName() {
        return "event_type_category";
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getTypeShort() {
        return TYPE_SHORT;
    }

    public String getAddress() {
        return getString("address");
    }

    /**
     * Shows the shared content fragment from Event_Activity as a title-less dialog that keeps its
     * current theme, with only the index serial as arguments. The activity must be an
     * Azimov_Activity, because the cast to reach its support fragment manager throws
     * ClassCastException otherwise.
     */
    public static void launchIndexDetailsDialogFragment(Activity activity, long indexSerial) {
        DialogFragment f = Event_Activity.getContentFragmentStatic();
        Bundle bundle = getIndexDetailBundle(indexSerial);
        f.setArguments(bundle);
        f.setStyle(DialogFragment.STYLE_NO_TITLE, f.getTheme());
        f.show(((Azimov_Activity) activity).getSupportFragmentManager(), DynamicDetails_F.class.getSimpleName());
    }

    /**
     * Same dialog flow as launchIndexDetailsDialogFragment, but the arguments come from
     * getIndexDetailBundleFromEventSerial. The dialog can therefore receive either event details
     * or index details for the event's index.
     */
    public static void launchDetailsDialogFragment(Activity activity, long eventSerial) {
        DialogFragment f = Event_Activity.getContentFragmentStatic();
        Bundle bundle = getIndexDetailBundleFromEventSerial(eventSerial);
        f.setArguments(bundle);
        f.setStyle(DialogFragment.STYLE_NO_TITLE, f.getTheme());
        f.show(((Azimov_Activity) activity).getSupportFragmentManager(), DynamicDetails_F.class.getSimpleName());
    }

    /**
     * Resolves the event's index through Event.getIndexSerial, then lets isLaunchingEventDetails
     * choose the branch. The two results differ in their keys. The event bundle holds only the
     * event serial under the literal Event key string. The index bundle holds KEY_SERIAL plus
     * KEY_EVENT_SERIAL_COME_FROM.
     */
    public static Bundle getIndexDetailBundleFromEventSerial(long eventSerial){
        // Find the index reference of the event
        long indexSerial = Event.getIndexSerial(eventSerial);
        Bundle bundle;
        
        // decide whether the event details or the index details are displayed
        boolean displayEventDetails = isLaunchingEventDetails(eventSerial, indexSerial);
        if(displayEventDetails){
        	// event
        	bundle = new Bundle();
            bundle.putLong("com.selbero.azimov.model.Event.KEY_SERIAL", eventSerial);
            
        }else{
        	// known index
        	bundle = getIndexDetailBundle(indexSerial);
        	// keep the serial of the event we come from
        	bundle.putLong(KEY_EVENT_SERIAL_COME_FROM, eventSerial);
        }
        
        return bundle;
        		
    }
    
    /**
     * Builds a fresh Bundle with the index serial as its only entry. Callers such as
     * getIndexDetailBundleFromEventSerial add further keys to the returned object.
     */
    public static Bundle getIndexDetailBundle(long indexSerial){
    	Bundle bundle = new Bundle();
        bundle.putLong(KEY_SERIAL, indexSerial);
        return bundle;
    }
    
    /**
     * Chooses how to show index details. If the current fragment is an AzimovDialog_F currently
     * displayed as a dialog, the details also open as a dialog. Otherwise they go through the
     * navigation fragment, and nothing happens when getNavigationFragment returns null. A null
     * currentFragment fails the first test and takes the navigation branch.
     */
    public static void launchDetailsPageFromIndexSerial(Fragment currentFragment, long indexSerial) {
    	// when the current fragment is shown as a dialog, display the index details as a dialog.
        if (currentFragment != null && (currentFragment instanceof AzimovDialog_F)&& ((AzimovDialog_F) currentFragment).isDialog()) {
            launchIndexDetailsDialogFragment(currentFragment.getActivity(), indexSerial);
        } else {
            Fragment navigationFragment = getNavigationFragment(currentFragment);
            if (navigationFragment != null) {
            	Fragment contentFragment;
            	// In tablet dual-pane mode the shared content fragment from Event_Activity is
            	// reused. On other layouts a new Event_Activity_Fragment is created for each
            	// launch.
            	if(Util.isTabletDualPane(navigationFragment)){
            		contentFragment = Event_Activity.getContentFragmentStatic();
            	}else{
            		contentFragment = new Event_Activity_Fragment();
            	}
            	launchDetailsPage(navigationFragment, getIndexDetailBundle(indexSerial), contentFragment);
            }
            
        }
        
    }

    @Override
    public String getGroupMeMessage(Context context) {
        // Builds the share text from the "SEMANTICS_detail_groupme_msg" setting key together with
        // this index's data.
        return ShareUtil.buildShareString(context, "SEMANTICS_detail_groupme_msg", this);
    }

    @Override
    protected void do_hydrate() {
        // Runs the shared row query against this object. Its onRow callback writes mName,
        // mPicture_url and mTopFilterRef.
        HYDRATE_QUERY.run(this);
    }

    /**
     * Shared by all Index objects. The SELECT column order (name, picture_url, top_filter_ref)
     * must match the cursor indexes 0, 1 and 2 read in onRow, so adding or reordering a column
     * means changing both places.
     */
    static final RowQuery HYDRATE_QUERY = new RowQuery("" +
            "SELECT et.name, et.picture_url, et.top_filter_ref " +
            "FROM event_type AS et " +
            "WHERE et.serial = ?1") {
        @Override
        protected String signature(DataObject obj) {
            // Builds a text label for this query and object. For serial 42 it yields "hydrate( 42
            // )".
            return new StringBuffer("hydrate( ").append(obj.serial()).append(" )").toString();
        }

        @Override
        protected void onRow(DataObject obj, Cursor c) throws SQLException {
            Index ind = (Index) obj;
            ind.mName = c.getString(0);
            // The picture URL goes through SqliteDB.string with a null default, while name and
            // top_filter_ref are read straight from the cursor.
            ind.mPicture_url = SqliteDB.string(c, 1, null);
            ind.mTopFilterRef = c.getInt(2);
        }
    };

    /**
     * The number of events linked to this index
     *
     * @return The number of linked events
     */
    public int eventCount() {
        // Counts rows in the link table only, so events tied to the index solely through the
        // legacy event.event_type column are not counted. db_double defaults to 0 and the result
        // is truncated to int.
        return db_double("SELECT COUNT(*) FROM event_event_type_links WHERE event_type=" + serial(),0.).intValue();
    }

    /**
     * Gets either the next or first event on the index.
     *
     * @return The serial of the next or first event.
     */
    public int nextOrFirstEvent() {
        // Stays -1 when the index has no linked events or the query throws.
        int result = -1;
        try {
            // time_diff is now minus start in seconds, and future is 1 when that difference is
            // negative. Sorting future first and then time_diff descending picks the soonest
            // upcoming event. When none are upcoming, it picks the earliest past one. Example with
            // now=1000: starts 1100 (diff -100) and 1500 (diff -500) give 1100; with only 900 and
            // 200 (diffs 100 and 800), it gives 200.
            String sqlQuery = ""
                    + "SELECT DISTINCT link.event AS _id, "
                    + "(STRFTIME('%s','now') - STRFTIME('%s', event.time_start)) AS time_diff, "
                    + " ((STRFTIME('%s','now') - STRFTIME('%s', event.time_start)) < 0) AS future "
                    + " FROM event_event_type_links AS link "
                    + " JOIN event ON link.event = event.serial"
                    + " WHERE link.event_type = ?1 "
                    + " ORDER BY future DESC, time_diff DESC LIMIT 1";
            SQLiteCursor c = (SQLiteCursor) Database.getDB().query(sqlQuery, new String[]{String.valueOf(serial())});
            if (c != null) {
                // LIMIT 1 means at most one row, so the count check only guards against an empty
                // result.
                if (c.getCount() == 1 && c.moveToFirst()) {
                    result = c.getInt(0);
                }
                c.close();
            }
        } catch (Throwable e) {
            // Any Throwable, including a failed cast to SQLiteCursor, is logged and the method
            // returns -1.
            Logger.e("Index.nextOrFirstEvent()", e.toString());
        }

        return result;
    }

    /**
     * Get the first event in the index. This uses both the sub events and legacy events lists to
     * find the first.
     *
     * @return The serial of the first event
     */
    public long firstEventSerial() {
        // Tries the legacy event.event_type column first and treats both the -1 default and 0 as
        // "not found". Only then does it take the earliest linked event by time_start. The double
        // from db_double passes through intValue, so serials beyond int range are narrowed before
        // widening to long.
        long result = db_double("SELECT serial FROM event WHERE event_type=" + serial(), -1.0).intValue();
        if (result == 0 || result == -1) {
            result = db_double("SELECT DISTINCT event.serial FROM event "
                            + "JOIN event_event_type_links AS link ON link.event = event.serial "
                            + "WHERE link.event_type = " + serial() + " ORDER BY event.time_start ASC LIMIT 1",
                    -1.0).intValue();
        }

        return result;
    }

    /**
     * Get the first event's start date/time from the legacy or link events in this index
     *
     * @return The start date/time string or null
     */
    public String eventTimeStartFirst() {
        // Falls back to linked events when the legacy lookup gives null or an empty string. Both
        // queries sort ascending on the selected time_start column.
        String result = db_utf8("SELECT time_start FROM event WHERE event_type=" + serial() + " ORDER BY 1 ASC", null);
        if (TextUtils.isEmpty(result)) {
            result = db_utf8("SELECT DISTINCT event.time_start FROM event"
                            + " JOIN event_event_type_links AS link ON link.event = event.serial "
                            + "WHERE link.event_type = " + serial() + " ORDER BY 1 ASC LIMIT 1",
                    null);
        }
        return result;
    }

    /**
     * Get the first event's stop date/time from the legacy or link events in this index
     *
     * @return The stop date/time string or null
     */
    public String eventTimeStopFirst() {
        // Sorts by time_stop itself, so the result is the earliest stop time among the events. It
        // need not belong to the event that starts first.
        String result = db_utf8("SELECT time_stop FROM event WHERE event_type=" + serial() + " ORDER BY 1 ASC", null);
        if (TextUtils.isEmpty(result)) {
            result = db_utf8("SELECT DISTINCT event.time_stop FROM event"
                            + " JOIN event_event_type_links AS link ON link.event = event.serial "
                            + "WHERE link.event_type = " + serial() + " ORDER BY 1 ASC LIMIT 1",
                    null);
        }
        return result;
    }

    /**
     * Get the display time string of the first event in the index
     *
     * @return The display time string or null
     */
    public String event_timedisplay() {
        // Uses only the legacy event.event_type column, with no fallback to the link table, and
        // returns null when no row matches.
        return db_utf8("SELECT time_display FROM event WHERE event_type=" + serial() + " ORDER BY time_start ASC", null);
    }

    public int event_type_category_ref() {
        // Returns 0 when the column has no value.
        return getInt("event_type_category_ref", 0);
    }

    /**
     * Returns distinct category serials aliased as _id, with ?1 bound to this serial. The caller
     * owns and must close the cursor, which is null if the query throws.
     */
    @Override
    @Deprecated
    public SQLiteCursor categories() {
        SQLiteCursor c = null;
        try {
            String sqlQuery = "SELECT DISTINCT event_type_category as _id FROM event_type_event_type_category_links where event_type = ?1";
            c = (SQLiteCursor) Database.getDB().query(sqlQuery, new String[]{String.valueOf(serial())});
        } catch (Throwable e) {
            Logger.e("Index.categories()", e.toString());
        }

        return c;
    }

    @Override
    public String related() { return null; }

    @Override
    public Cursor relatedCursor() { return null; }


    /**
     * Picks up to three other indexes, in random order on every call, that share at least one
     * category with this one. ?1 is used both to exclude this index and to look up its own
     * categories. Returns null on error, and the caller must close the cursor.
     */
    public SQLiteCursor similar() {
        SQLiteCursor c = null;

        try {

            String sqlQuery = "SELECT links.event_type FROM event_type_event_type_category_links AS links "
                    + "JOIN event_type AS evtp "
                    + "WHERE links.event_type = evtp.serial "
                    + "AND links.event_type != ?1 "
                    + "AND links.event_type_category IN (SELECT DISTINCT event_type_category FROM event_type_event_type_category_links WHERE event_type = ?1)"
                    + " ORDER BY random() LIMIT 3";

            c = (SQLiteCursor) Database.getDB().query(sqlQuery, new String[]{String.valueOf(serial())});

        } catch (Throwable e) {
            Logger.e("Index.similar()", e.toString());
        }

        return c;
    }

    /**
     * Hydrates before returning the field, so the value comes from the database even when this
     * object was just constructed.
     */
    public int top_filter_ref() {
        hydrate();
        return mTopFilterRef;
    }

    /**
     * The index's hashtag
     *
     * @return The hashtag or the empty string if not set
     */
    public String hashtag() {
        return getString("hashtag", "");
    }

    /**
     * Gets the reference to the legacy venue where this index's events occur
     *
     * @return The venue serial reference, -1 if it is not set
     */
    public int venueRef() {
        return getInt("venue_ref", -1);
    }

    /**
     * Prefers the venue_ref column. When it is -1, it counts the distinct venues across the legacy
     * events of this index. If there is exactly one, that venue is returned, otherwise -1.
     * Example: events at venues 7 and 7 give count 1 and return 7, while venues 7 and 9 give count
     * 2 and return -1. With no events the grouped count has no row, so its default 0 keeps -1.
     */
    public int venue() {
        // get the venue set on the index
        int venue = getInt("venue_ref", -1);
        if (venue == -1) {
            // the venue is not set, check if only one venue is used by the event covered by this index
            int numVenues = Database.getDB().getInt(
                    "event",
                    "count(distinct venue)",
                    "event_type= ?1",
                    new String[]{String.valueOf(mSerial)},
                    "event_type",
                    null,
                    null,
                    0);

            // one venue is used, get that one
            if (numVenues == 1) {
                venue = Database.getDB().getInt(
                        "event",
                        "venue",
                        "event_type = ?",
                        new String[]{String.valueOf(mSerial)},
                        null,
                        null,
                        null,
                        -1);
            }
        }
        return venue;
    }

    /**
     * Returns true if this index or one of its events is a favorite
     *
     * @param context The context
     * @return true if the index or one of its events is marked as a favorite
     */
    public boolean isEventFavorite(Context context) {
        // Returns true at once when the index itself is a favorite. Otherwise it walks events(),
        // covering legacy or linked events, and stops at the first event EventFavorites reports as
        // a favorite. The cursor is closed before returning.
        boolean favorite_event = false;
        if (!isFavorite(context)) {
            Cursor cursor_events = events();
            while (cursor_events.moveToNext()) {
                int event_serial = cursor_events.getInt(0);
                boolean is_event_favorite = EventFavorites.isEventFavorite(context, event_serial);
                if (is_event_favorite) {
                    favorite_event = true;
                    break;
                }
            }
            cursor_events.close();

            return favorite_event;
        } else {
            favorite_event = true;
            return favorite_event;
        }
    }

    /**
     * Adds all events under this index in the user's favorites
     *
     * @param context The context
     */
    public void addAllEventsFavorite(Context context) {
        // Adds every event returned by events() through EventFavorites.addEvent, reading the
        // serial from column 0 as an int.
        Cursor cursor_events = events();
        while (cursor_events.moveToNext()) {
            int event_serial = cursor_events.getInt(0);
            EventFavorites.addEvent(context, event_serial, 1, 1, null);
        }
        cursor_events.close();
    }

    /**
     * Removes all events associated to the index from user favorites
     *
     * @param context The context
     */
    public void removeAllEventsFavorites(Context context) {
        // Walks the same events() cursor as addAllEventsFavorite, deactivating the index and each
        // event through the favorites helpers, and closes the cursor at the end.
        Cursor cursor_events = events();
        while (cursor_events.moveToNext()) {
            IndexFavorites.deactivateIndex(context, this);

            int event_serial = cursor_events.getInt(0);
            EventFavorites.deactivateEvent(context, event_serial);
        }
        cursor_events.close();
    }

    /**
     * All favorite operations for the index itself are delegated to IndexFavorites. isFavorite
     * passes the serial, and the other methods pass this object.
     */
    @Override
    public boolean isFavorite(Context context) {
        return IndexFavorites.isFavorite(context, mSerial);
    }

    @Override
    public void setFavorite(Context context) {
        IndexFavorites.addIndex(context, this);
    }

    @Override
    public void removeFavorite(Context context) {
        IndexFavorites.deactivateIndex(context, this);
    }

    @Override
    public boolean invertFavorite(Context context) {
        return IndexFavorites.invertIndexFavorite(context, this);
    }

    @Override
    public int moveToNextStatus(Context context, int currentStatus) {
        return IndexFavorites.moveToNextStatus(context, this, currentStatus);
    }

    /**
     * Gets the favorites index cursor for the whole event
     *
     * @param context The context
     * @return The index favorites cursor
     */
    public static SqlCursorLoader favorites(Context context) {
        // Static, unlike the instance favorite methods: it returns IndexFavorites' loader for all
        // favorite indexes rather than anything about this one.
        return IndexFavorites.getIndexesCursorLoader(context);
    }

    @Override
    public String picture_big_url() {
        return getString("picture_big_url");
    }

    /**
     * Gets the index's email link
     *
     * @return The email or null if the column does not exist
     */
    public String email_link() {
        // Checks the schema first, so databases whose event_type table lacks an email column
        // return null instead of querying a missing column.
        if (!SqliteDB.fieldExists(Database.getDB(), TABLE_NAME, "email")) {
            return null;
        }
        return getString("email");
    }

    /**
     * Gets the index's contact email link
     *
     * @return The contact email or null if the field does not exist
     */
    public String contact_email_link() {
        // Same schema check as email_link, applied to the contact_email column.
        if (!SqliteDB.fieldExists(Database.getDB(), TABLE_NAME, "contact_email")) {
            return null;
        }
        return getString("contact_email");
    }

    /**
     * Gets the index's phone number
     *
     * @return The phone number or empty string
     */
    public String phone() {
        return getString("phone", "");
    }

    @Override
    public int parentRef() {
        // Reads event_type_parent from the index-to-index link table where this index is the
        // child, defaulting to -1 when it has no parent row.
        return db_int("SELECT event_type_parent from event_type_event_type_links WHERE event_type_child = " + serial(), -1);
    }


    /**
     * Gets a cursor of index objects
     *
     * @param event_category_serials The event category database reference numbers
     * @param max_records            The maximum number of records
     * @return The filtered cursor
     */
    public static SQLiteCursor event_types(String event_category_serials, int max_records) {
        // event_category_serials is inserted verbatim into the IN list, so it must be a
        // comma-separated SQL list. A max_records of 0 or less adds no LIMIT. Example: ("3,5", 10)
        // gives "ec.event_category in ( 3,5 ) ... LIMIT 10". Returns null on error, and the caller
        // closes the cursor.
        SQLiteCursor cursor = null;
        try {
            String sql_query = "SELECT ec.event_type AS _id, ec.event_category"
                    + " FROM event_categories_types_link ec"
                    + " JOIN event_type e ON e.serial=ec.event_type"
                    + " WHERE ec.event_category in ( " + event_category_serials + " ) "
                    + " ORDER BY e.name_index, e.name COLLATE NOCASE"
                    + ((max_records > 0) ? " LIMIT " + max_records : "");
            cursor = (SQLiteCursor) Database.getDB().query(sql_query);
        } catch (Throwable e) {
            Logger.e("Index.eventTypes(event_category_serials)", e.toString());
        }

        return cursor;
    }

    /**
     * Gets the event types associated to one of different event categories
     *
     * @param event_category_serials The event category database reference numbers
     * @return The filtered cursor
     */
    public static SQLiteCursor event_types(String event_category_serials) {
        // Passes 0 as max_records, which leaves the query without a LIMIT clause.
        return event_types(event_category_serials, 0);
    }

    /**
     * -1 disables either filter. The literal "1" is an always-true WHERE term, so the query stays
     * valid when no top filter is set. Example: (-1, 4) yields "WHERE top_filter_ref=4", and (-1,
     * -1) yields "WHERE 1". The category branch also returns the event_category column.
     */
    public static SQLiteCursor event_types(int event_category_serial, int top_filter_serial) {
        SQLiteCursor c = null;
        try {

            // determine the top_filter to apply, if set
            String top_filter_query = "1";
            if (top_filter_serial != -1) {
                top_filter_query = "top_filter_ref=" + top_filter_serial;
            }

            // if no category is set, returns all indexes
            // if category is set, returns indexes related to category
            String sqlQuery;
            if (event_category_serial == -1) {
                sqlQuery = "SELECT serial AS _id FROM event_type WHERE " + top_filter_query + " ORDER BY name_index, name COLLATE NOCASE";
                c = (SQLiteCursor) Database.getDB().query(sqlQuery, null);
            } else {
                sqlQuery = "SELECT ec.event_type AS _id, ec.event_category"
                        + " FROM event_categories_types_link ec"
                        + " JOIN event_type e ON e.serial=ec.event_type"
                        + " WHERE ec.event_category = " + event_category_serial
                        + " AND " + top_filter_query
                        + " ORDER BY e.name_index, e.name COLLATE NOCASE";
                c = (SQLiteCursor) Database.getDB().query(sqlQuery);
            }

        } catch (Throwable e) {
            Logger.e("Index.eventTypes(event_Category_serial, topfilter_serial)", e.toString());
        }

        return c;
    }

    /**
     * Counts events of this index whose times match the given window. The legacy event.event_type
     * column is counted first, and distinct linked events are counted only when that gives 0.
     * Returns 0 when nothing matches or the queries throw.
     */
    public final int numEvents(Date startDatetime, Date stopDatetime) {
        int count = 0;

        try {

            String timeStartCondition = "";

            // With both dates set, an event matches when its start or its stop falls inside the
            // range. With only a start date, it matches when it starts after that date or is
            // running at it. When startDatetime is null, no time filter is applied and
            // stopDatetime is ignored.
            if (startDatetime != null) {

                if (stopDatetime != null) {
                    timeStartCondition += "(event.time_start between '" + SqliteDB.datetime(startDatetime) + "' and '" + SqliteDB.datetime(stopDatetime)
                            + "' or event.time_stop between '" + SqliteDB.datetime(startDatetime) + "' and '" + SqliteDB.datetime(stopDatetime) + "')";
                } else {
                    timeStartCondition += "(event.time_start > '" + SqliteDB.datetime(startDatetime) + "' or '" + SqliteDB.datetime(startDatetime) + "' between event.time_start and event.time_stop)";
                }
            }

            // Get legacy events
            String sqlQuery =
                    "SELECT COUNT(serial) " +
                            " FROM event " +
                            " WHERE event_type = ?1 "
                            + (timeStartCondition.length() > 0 ? " AND " : "")
                            + timeStartCondition
                            + " ORDER BY time_start";

            SQLiteCursor eventsTableCursor = (SQLiteCursor) Database.getDB().query(sqlQuery, new String[]{Integer.toString(serial())});
            if (eventsTableCursor != null) {

                // An aggregate COUNT yields one row, so this reads the single count value.
                if (eventsTableCursor.getCount() == 1 && eventsTableCursor.moveToFirst()) {
                    count = eventsTableCursor.getInt(0);
                }

                eventsTableCursor.close();
            }

            // if no records get sub events
            if (count <= 0) {
                sqlQuery = "SELECT COUNT(distinct links.event) "
                        + "FROM event_event_type_links as links "
                        + "JOIN event ON links.event = event.serial "
                        + " WHERE links.event_type = ?1"
                        + (timeStartCondition.length() > 0 ? " AND " : "")
                        + timeStartCondition
                        + " ORDER BY event.time_start";
                SQLiteCursor c = (SQLiteCursor) Database.getDB().query(sqlQuery, new String[]{Integer.toString(serial())});
                if (c != null) {

                    if (c.getCount() == 1 && c.moveToFirst()) {
                        count = c.getInt(0);
                    }

                    c.close();
                }

            }

        } catch (Throwable e) {
            Logger.e("Index.events()", e.toString());
        }

        return count;
    }

    /**
     * Builds a loader for the events linked through event_event_type_links only, using Event's
     * projection. The venue and parent-venue joins are LEFT joins, so events without a venue are
     * kept. The single ? is bound to this serial.
     */
    public final SqlCursorLoader eventsCursorLoader(Context context){
        SqlQuery sqlQuery = new SqlQuery();
        sqlQuery.sqlAppend("SELECT DISTINCT " + Event.getProjectionEvents().columnsSql() + " FROM event");
        sqlQuery.sqlAppend(" JOIN event_event_type_links ON event_event_type_links.event = event.serial");
        sqlQuery.sqlAppend(" LEFT JOIN venue ON event.venue = venue.serial");
        sqlQuery.sqlAppend(" LEFT JOIN venue AS main_parent ON venue.venue_main_ref = main_parent.serial");

        // When enabled, the category joins are inner joins that require a category with a
        // non-empty background_color. Events without such a category then drop out of the list.
        // GROUP BY event.serial collapses events with several matching categories into one row.
        final boolean showCatColorInSchedule = Settings.getBoolean("CONFIG_enable_category_color_in_schedule", false);
        if(showCatColorInSchedule){
            // Setup code to display main category color in the schedule list
            sqlQuery.sqlAppend(" JOIN event_event_category_links AS main_event_event_category_links");
            sqlQuery.sqlAppend(" ON main_event_event_category_links.event = event.serial");
            sqlQuery.sqlAppend(" JOIN event_category AS main_event_category");
            sqlQuery.sqlAppend(" ON main_event_category.serial = main_event_event_category_links.event_category");
            sqlQuery.sqlAppend(" AND main_event_category.background_color<>''");
        }
        sqlQuery.sqlAppend(" WHERE event_event_type_links.event_type = ?");
        sqlQuery.sqlAppend(" GROUP BY event.serial");
        sqlQuery.sqlAppend(" ORDER BY event.time_start");
        sqlQuery.sqlArgsAppend(Integer.toString(serial()));
        return new SqlCursorLoader(context, sqlQuery);
    }

    /**
     * - Get legacy events
     * - If no result, get sub events
     * Note: Sub events are actually the same as link events, but there is only one entry for each event in the event_link table
     */
    public final SQLiteCursor events(Date startDatetime, Date stopDatetime) {
        // Applies the same time filter as numEvents and returns a cursor ordered by start time.
        // Legacy events are tried first, and the link table is used when that query gives null or
        // no rows. Column 0 holds the event serial in both queries, named serial in one and _id in
        // the other, which is what callers read with getInt(0). Returns null on error, and the
        // caller closes the cursor.
        SQLiteCursor c = null;
        try {

            String timeStartCondition = "";

            if (startDatetime != null) {

                if (stopDatetime != null) {
                    timeStartCondition += "(event.time_start BETWEEN '" + SqliteDB.datetime(startDatetime)
                            + "' AND '" + SqliteDB.datetime(stopDatetime)
                            + "' OR event.time_stop BETWEEN '" + SqliteDB.datetime(startDatetime)
                            + "' AND '" + SqliteDB.datetime(stopDatetime) + "')";
                } else {
                    timeStartCondition += "(event.time_start > '" + SqliteDB.datetime(startDatetime)
                            + "' OR '" + SqliteDB.datetime(startDatetime) + "' BETWEEN event.time_start AND event.time_stop)";
                }
            }

            // Get legacy events
            String sqlQuery =
                    "SELECT serial,  time_start"
                            + " FROM event"
                            + " WHERE event_type = ?1 "
                            + (timeStartCondition.length() > 0 ? " AND " : "")
                            + timeStartCondition
                            + " ORDER BY time_start";

            c = (SQLiteCursor) Database.getDB().query(sqlQuery, new String[]{Integer.toString(serial())});

            // if no records get sub events
            if (c == null || c.getCount() <= 0) {
                // The empty legacy cursor is closed before its reference is replaced by the
                // link-table cursor.
                if (c != null) {
                    c.close();
                }
                sqlQuery = "SELECT "
                        + "links.event AS _id, "
                        + "event.time_start"
                        + " FROM event_event_type_links AS links "
                        + "JOIN event ON links.event = event.serial"
                        + "  WHERE links.event_type = ?1"
                        + (timeStartCondition.length() > 0 ? " AND " : "")
                        + timeStartCondition
                        + " ORDER BY event.time_start";
                c = (SQLiteCursor) Database.getDB().query(sqlQuery, new String[]{Integer.toString(serial())});
            }

        } catch (Throwable e) {
            Logger.e("Index.events()", e.toString());
            // Any failure yields null, so callers must check before iterating.
            c = null;
        }

        return c;
    }

    public final SQLiteCursor events() {
        // Passing two nulls skips the time filter entirely, so every legacy event, or else every
        // linked event, is returned.
        return events(null, null);
    }

    public static Projection getProjectionIndex() {
        return PROJECTION_INDEX;
    }

    /**
     * Shared column list for index lists. event_count is a correlated subquery over link rows. The
     * GROUP_CONCAT and COUNT columns are aggregates, so queries using this projection add GROUP BY
     * event_type.serial to get one row per index. Example: an index in categories "A" and "B" gets
     * event_type_category__name "A, B".
     */
    public static final Projection PROJECTION_INDEX = new Projection(
            TABLE_NAME + ".serial _id",
            TABLE_NAME + "." + FIELD_NAME,
            TABLE_NAME + "." + "subtitle",
            TABLE_NAME + "." + "picture_url",
            TABLE_NAME + "." + "display_style",
            "(SELECT COUNT(*) FROM event_event_type_links WHERE event_type=" + TABLE_NAME + ".serial) '" + TABLE_NAME + ".event_count'",
            "event_type_event_type_category_links.group_name",
            "GROUP_CONCAT(event_type_category.name, ', ') event_type_category__name",
            "COUNT(event_type_event_type_category_links.group_name) event_type_event_type_category_links__group_name_COUNT"
    );

    /**
     * Wraps indexesQuery's SQL and arguments in a loader, so both share the same filtering and
     * ordering rules.
     */
    public static SqlCursorLoader indexesCursorLoader(Context context, long event_category_serial, int top_filter_serial, String... orderBy) {
        SqlQuery query = Index.indexesQuery(event_category_serial, top_filter_serial, orderBy);
        return new SqlCursorLoader(context, query);
    }

    /**
     * With category -1, every index is listed, and LEFT joins attach whatever categories it has.
     * Otherwise only indexes linked to the requested category, or to any descendant up to
     * CONFIG_index_categories_levels levels down, are kept. Example: with levels=2, aliases _0
     * hold the children and _1 the grandchildren, and the link may match any of the three.
     * Arguments are appended in placeholder order: the category serial first, then the top filter.
     */
    public static SqlQuery indexesQuery(long event_category_serial, int top_filter_serial, String... orderBy) {
        SqlQuery sqlQuery = new SqlQuery();
        sqlQuery.sqlAppend("SELECT DISTINCT " + PROJECTION_INDEX.columnsSql() + " FROM " + TABLE_NAME);

        if(event_category_serial == -1){
            sqlQuery.sqlAppend(" LEFT JOIN event_type_event_type_category_links");
            sqlQuery.sqlAppend(" ON " + TABLE_NAME + ".serial=event_type_event_type_category_links.event_type");
            sqlQuery.sqlAppend(" LEFT JOIN event_type_category");
            sqlQuery.sqlAppend(" ON event_type_category.serial=event_type_event_type_category_links.event_type_category");
        }else{
            // Add filter to get only the links in the requested category
            sqlQuery.sqlAppend(" LEFT JOIN event_type_category");
            // This ? is the first placeholder in the SQL. Its value is appended later in this
            // branch, before any top-filter argument, so the two stay in step.
            sqlQuery.sqlAppend(" ON event_type_category.serial=?");

            // Get the depth of the category levels
            final int levels = Settings.getInt("CONFIG_index_categories_levels", 0);
            // Each level joins the categories whose parent_ref is the serial of the previous
            // level. The first level hangs off the requested category itself.
            for(int i=0; i< levels; i++){
                sqlQuery.sqlAppend(" LEFT JOIN event_type_category AS event_type_category_" + i);
                sqlQuery.sqlAppend(" ON event_type_category_" + i + ".parent_ref=");
                if(i == 0) {
                    sqlQuery.sqlAppend("event_type_category.serial");
                }else{
                    sqlQuery.sqlAppend("event_type_category_" + (i -1) + ".serial");
                }
            }
            sqlQuery.sqlAppend(" JOIN event_type_event_type_category_links");
            sqlQuery.sqlAppend(" ON " + TABLE_NAME + ".serial=event_type_event_type_category_links.event_type");
            sqlQuery.sqlAppend(" AND (event_type_event_type_category_links.event_type_category=event_type_category.serial");
            for(int i =0; i<levels; i++) {
                sqlQuery.sqlAppend(" OR event_type_event_type_category_links.event_type_category=event_type_category_" + i + ".serial");
            }
            sqlQuery.sqlAppend(")");

            sqlQuery.sqlArgsAppend(String.valueOf(event_category_serial));
        }
        // "WHERE 1" is always true, letting the optional top-filter condition start with AND.
        sqlQuery.sqlAppend(" WHERE 1");

        if (top_filter_serial != -1) {
            sqlQuery.sqlAppend(" AND " + TABLE_NAME + "." + "top_filter_ref" + " = ?");
            sqlQuery.sqlArgsAppend(String.valueOf(top_filter_serial));
        }

        sqlQuery.sqlAppend(" GROUP BY " + TABLE_NAME + ".serial");

        // ArrayUtil.buildString gets " ORDER BY" as its head, " event_type." as the item prefix
        // and "," as the separator for the orderBy names passed in.
        String orderString = ArrayUtil.buildString(" ORDER BY", " " + TABLE_NAME + ".", ",", "", orderBy);
        sqlQuery.sqlAppend(orderString);

        return sqlQuery;
    }


    /**
     * Overloads default to parent -1, which allCategories maps to the top level (parent_ref = 0),
     * and to no extra WHERE clause.
     */
    static public SQLiteCursor allCategories() {
        return allCategories(-1);
    }
    static public SQLiteCursor allCategories(int parentSerial) {
        return allCategories(parentSerial, null);
    }

    /**
     * Gets the index categories under the given parent category
     *
     * @return The index categories cursor
     */
    static public SQLiteCursor allCategories(int parentSerial, String additionalWhereClause) {
        // num_events counts link rows to indexes per category, and the LEFT JOIN gives empty
        // categories a count of 0. The section column is selected only when the schema has it.
        // additionalWhereClause is raw SQL joined with AND. Returns null on error, and the caller
        // closes the cursor.
        SQLiteCursor c = null;
        try {

            String sqlQuery = "SELECT cat.serial AS _id, count(links.event_type) AS num_events, cat.name, cat.picture_url";

            String section = "";
            if (SqliteDB.fieldExists(Database.getDB(), "event_type_category", "section")) {
                section = ", cat.section AS section";
            }

            sqlQuery += section
                    + " FROM event_type_category AS cat"
                    + " LEFT JOIN event_type_event_type_category_links AS links"
                    + " ON cat.serial = links.event_type_category";

            if(parentSerial==-1) {
                sqlQuery += " WHERE cat.parent_ref = 0";
            }else{
                sqlQuery += " WHERE cat.parent_ref = " + parentSerial;
            }
            if(!TextUtils.isEmpty(additionalWhereClause)){
                sqlQuery += " AND " + additionalWhereClause;
            }
            sqlQuery += " GROUP BY cat.serial"
                    + " ORDER BY cat.sort_order ASC, cat.name ASC";
            c = (SQLiteCursor) Database.getDB().query(sqlQuery);
        } catch (Throwable e) {
            Logger.e("Index.categories()", e.toString());
        }

        return c;
    }

    /**
     * Gets the top level index categories other than Sponsors
     *
     * @return The index categories cursor
     */
    static public SQLiteCursor allCategoriesExceptSponsors() {
        return allCategoriesExceptSponsors(null);
    }

    /**
     * Gets the top level index categories other than Sponsors
     *
     * @return The index categories cursor
     */
    static public SQLiteCursor allCategoriesExceptSponsors(String additionalWhereClause) {
        // Top level here means parent_ref NULL or 0, a wider test than allCategories' parent_ref =
        // 0. The category whose name is exactly 'Sponsors' is excluded.
        SQLiteCursor c = null;
        try {

            String section = "";
            if (SqliteDB.fieldExists(Database.getDB(), "event_type_category", "section")) {
                section = ", cat.section AS section";
            }
            String sqlQuery = "SELECT cat.serial as _id, count(links.event_type) as num_events, cat.name, cat.picture_url" + section
                    + " FROM event_type_category as cat"
                    + " LEFT JOIN event_type_event_type_category_links as links"
                    + " ON cat.serial = links.event_type_category"
                    + " WHERE cat.name != 'Sponsors' AND (cat.parent_ref IS NULL OR cat.parent_ref = 0)"
                    + (TextUtils.isEmpty(additionalWhereClause)?"":" AND " + additionalWhereClause)
                    + " GROUP BY cat.serial"
                    + " ORDER BY cat.sort_order ASC, cat.name ASC";
            c = (SQLiteCursor) Database.getDB().query(sqlQuery);
        } catch (Throwable e) {
            Logger.e("Index.categories()", e.toString());
        }

        return c;
    }

    /**
     * Returns the number of rows in event_type, or 0 if the query fails.
     */
    static public int numEventTypes() {
        int n = 0;
        try {
            String sqlQuery = "SELECT count(serial) FROM event_type";
            SQLiteCursor c = (SQLiteCursor) Database.getDB().query(sqlQuery);
            if (c != null) {
                if (c.getCount() > 0 && c.moveToFirst()) {
                    n = c.getInt(0);
                }
                c.close();
            }
        } catch (Throwable e) {
            Logger.e("Index.numEventTypes()", e.toString());
        }
        return n;
    }


    /**
     * Detects if an index entry is addressed to speakers
     *
     * @return true if speaker address
     */
    public boolean isSpeaker(String catRange) {
        // Counts this index's category links that match the test. With an empty catRange the test
        // is a category name containing "Speaker", which SQLite's LIKE matches case-insensitively
        // for ASCII. Otherwise catRange is inserted verbatim and must be a parenthesized list such
        // as "(3,4)". Returns false on error.
        boolean isSpeaker = false;

        String sqlQuery = "SELECT count(DISTINCT et.serial) FROM event_type AS et "
                + "JOIN event_type_event_type_category_links AS links "
                + "JOIN event_type_category as cat "
                + "WHERE et.serial = links.event_type "
                + "AND links.event_type_category = cat.serial "
                + "AND et.serial = " + serial();

        if (TextUtils.isEmpty(catRange)) {
            sqlQuery += " AND cat.name LIKE '%Speaker%'";
        } else {
            sqlQuery += " AND cat.serial IN " + catRange;
        }

        try {
            SQLiteCursor c = (SQLiteCursor) Database.getDB().query(sqlQuery);
            if (c != null) {
                if (c.getCount() > 0 && c.moveToFirst()) {
                    isSpeaker = c.getInt(0) > 0;
                }
                c.close();
            }
        } catch (Throwable e) {
            Logger.e("Index.isSpeaker()", e.toString());
        }
        return isSpeaker;
    }


    /**
     * Takes the first category name the query returns for this index, with no ORDER BY, and strips
     * one trailing "s": "Speakers" becomes "Speaker". A bare "s" has its last "s" at index 0 and
     * stays unchanged. Returns "" when the index has no category.
     */
    public String getTypeName() {

        String sqlQuery = "SELECT DISTINCT cat.name FROM event_type AS et "
                + "JOIN event_type_event_type_category_links AS links "
                + "JOIN event_type_category as cat "
                + "WHERE et.serial = links.event_type "
                + "AND links.event_type_category = cat.serial "
                + "AND et.serial = " + serial();

        String type = "";
        try {
            Cursor c = Database.getDB().query(sqlQuery);
            if (c != null) {
                if (c.getCount() > 0 && c.moveToFirst()) {
                    type = c.getString(0);
                }
                c.close();
            }
        } catch (Throwable e) {
            Logger.e("Index.getTypeName()", e.toString());
        }
        if (!TextUtils.isEmpty(type) && type.endsWith("s")) {
            int idx = type.lastIndexOf("s");
            if (idx > 0) {
                type = type.substring(0, idx);
            }
        }
        return type;
    }

    /**
     * Returns the original_serial text for an event_type serial, or null when no row matches.
     */
    static public String getOriginalSerialFromSerial(int serial) {
        return db_ascii("SELECT original_serial FROM event_type WHERE serial = '" + serial + "'", null);
    }

    /**
     * Returns -1 when no row matches or the query throws. Only the first matching row is used.
     */
    static public long getSerial_from_originalSerial(String original_serial) {
        long serial = -1;

        String query = "SELECT serial FROM event_type WHERE original_serial = ?";
        try {

            Cursor c = Database.getDB().query(query, new String[]{String.valueOf(original_serial)});
            if (c != null) {
                if (c.moveToFirst()) {
                    serial = c.getInt(0);
                }
                c.close();
            }

        } catch (Throwable t) {
            Logger.e("Index.getSerial_from_originalSerial()", t);
        }

        return serial;
    }

    /**
     * Lists the child indexes whose event_type_event_type_links row names this index as parent,
     * using PROJECTION_INDEX and grouping per index. Rows are ordered by category sort order,
     * group name, category name, the index sort_order, name_index and finally name.
     */
    public SqlCursorLoader indexChildrenCursorLoader(Context context) {
        SqlQuery sqlQuery = new SqlQuery();
        sqlQuery.sqlAppend("SELECT DISTINCT " + PROJECTION_INDEX.columnsSql() + " FROM " + TABLE_NAME);
        sqlQuery.sqlAppend(" JOIN event_type_event_type_links");
        sqlQuery.sqlAppend(" ON " + TABLE_NAME + ".serial=event_type_event_type_links.event_type_child");
        sqlQuery.sqlAppend(" LEFT JOIN event_type_event_type_category_links");
        sqlQuery.sqlAppend(" ON " + TABLE_NAME + ".serial=event_type_event_type_category_links.event_type");
        sqlQuery.sqlAppend(" LEFT JOIN event_type_category ON event_type_category.serial=event_type_event_type_category_links.event_type_category");
        sqlQuery.sqlAppend(" WHERE event_type_event_type_links.event_type_parent = ? ");
        sqlQuery.sqlAppend(" GROUP BY " + TABLE_NAME + ".serial");
        sqlQuery.sqlAppend(" ORDER BY event_type_category.sort_order, event_type_event_type_category_links.group_name, event_type_category.name, " + TABLE_NAME + "." + FIELD_ORDER + ", " + TABLE_NAME + ".name_index COLLATE NOCASE, " + TABLE_NAME + "." + FIELD_NAME + " COLLATE NOCASE");
        sqlQuery.sqlArgsAppend(Integer.toString(serial()));

        return new SqlCursorLoader(context, sqlQuery);
    }
    /**
     * Hydrates first, then returns each child serial with its group name, ordered like the loader
     * version but with last name added before name. The caller closes the cursor, which is null on
     * error.
     */
    @Deprecated
    public SQLiteCursor indexChildren() {
        hydrate();
        SQLiteCursor c = null;
        try {

            String sqlQuery = "SELECT DISTINCT etetl.event_type_child, etetcl.group_name "
                    + "FROM event_type_event_type_links etetl "
                    + " JOIN event_type et ON et.serial = etetl.event_type_child"
                    + " LEFT JOIN event_type_event_type_category_links etetcl ON etetcl.event_type = et.serial"
                    + " LEFT JOIN event_type_category etc ON etc.serial = etetcl.event_type_category"
                    + " WHERE etetl.event_type_parent = ?1"
                    + " ORDER BY etc.sort_order, etetcl.group_name, et." + Index.FIELD_ORDER + ", et.name_index, et." + Index.FIELD_LASTNAME + ", et." + Index.FIELD_NAME + " COLLATE NOCASE";

            c = (SQLiteCursor) Database.getDB().query(sqlQuery, new String[]{String.valueOf(serial())});
        } catch (Throwable e) {
            Logger.e("Index.indexChildren()", e.toString());
        }

        return c;
    }

    /**
     * Get the group names from index list children
     *
     * @param context The context
     * @return The group names, or null if there are none
     */
    static public String[] groupNames(Context context) {

        // Returns one label per distinct group_name across all indexes. Rows with no group name
        // get the CONFIG header setting instead, with single quotes doubled so it stays a valid
        // SQL literal: "Other's" becomes 'Other''s'. The array is sized from getCount before
        // iterating. Returns null when there are no rows or the query fails.
        try {

            String sqlQuery = "SELECT IFNULL(etetcl.group_name,'" + Settings.getString("SEMANTICS_search_index_header_M", "").replace("'", "''") + "') "
                    + "FROM event_type et "
                    + "LEFT JOIN event_type_event_type_category_links etetcl ON etetcl.event_type = et.serial "
                    + "LEFT JOIN event_type_category etc ON etc.serial = etetcl.event_type_category "
                    + "GROUP BY etetcl.group_name "
                    + "ORDER BY etc.sort_order, etetcl.group_name";

            SQLiteCursor cursor = (SQLiteCursor) Database.getDB(context).query(sqlQuery, null);
            if (cursor != null && cursor.getCount() > 0) {
                String[] groups_names = new String[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext()) {
                    groups_names[i++] = cursor.getString(0);
                }
                cursor.close();
                return groups_names;
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Throwable e) {
            Logger.e("Index.groupNames()", e.toString());
        }

        return null;
    }

    public String filmStatusBoardUrl() {
        return getString("film_status_board_url");
    }

    /**
     * Returns the entity name attached to the first link row of this index, or null when there is
     * none or the query fails.
     */
    public String getRole() {

        String role = null;

        String query = "SELECT entity.name FROM event_event_type_links links"
                + " JOIN entity ON entity.serial=links.entity_ref"
                + " WHERE links.event_type = " + serial();
        try {

            Cursor c = Database.getDB().query(query);
            if (c != null) {
                if (c.moveToFirst()) {
                    role = c.getString(0);
                }
                c.close();
            }

        } catch (Throwable t) {
            Logger.e("Index.getRole()", t);
        }

        return role;
    }

    /**
     * Gets if the index is highlighted
     *
     * @return True if highlighted, false otherwise
     */
    public boolean isHighlighted() {
        // True only when display_style is exactly 1. A missing row gives the -1 default and so
        // false.
        return 1 == db_int("SELECT display_style from event_type WHERE serial = " + serial(), -1);
    }


    /**
     * Matches with LIKE, so the comparison is case-insensitive for ASCII and any % or _ in the
     * word act as wildcards. Returns the first matching serial, or null when nothing matches or
     * the query fails.
     */
    static public Long getSerialBySecretWord(Context context, String secretWord) {
        Long serial = null;

        String query = "SELECT serial FROM event_type WHERE event_type.secret_word LIKE ?";
        try {

            Cursor c = Database.getDB(context).query(query, new String[]{String.valueOf(secretWord)});
            if (c != null) {
                if (c.moveToFirst()) {
                    serial = c.getLong(0);
                }
                c.close();
            }

        } catch (Throwable t) {
            Logger.e("Index.getSerialBySecretWord()", t);
        }

        return serial;
    }


    /**
     * Compares the stored secret_word with the given word exactly and case-sensitively.
     * TextUtils.equals treats two nulls as equal.
     */
    public boolean isSecretWordValid(String secretWord) {
        return TextUtils.equals(getString("secret_word"), secretWord);
    }

    /**
     * Lists serial (as _id) and name for every index whose secret_word is set and non-empty.
     */
    public static SqlCursorLoader getExhibitorsForIBGameCursorLoader(Context context) {
        SqlQuery sqlQuery = new SqlQuery();
        sqlQuery.sqlAppend("SELECT et.serial AS _id, et.name FROM event_type et");
        sqlQuery.sqlAppend(" WHERE et.secret_word IS NOT NULL AND et.secret_word!=''");
        return new SqlCursorLoader(context, sqlQuery);

    }
}
