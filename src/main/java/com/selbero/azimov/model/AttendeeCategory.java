package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes an attendee category
 */
public class AttendeeCategory extends DataObject {
    
    /**
     * Category rows and their attendee links both live in the attached "attendees" database.
     */
    private static final String TAG = AttendeeCategory.class.getSimpleName();
    
    /**
     * The type name
     */
    public static final String TYPE = "attendee_category";
    
    /**
     * The name of a table
     */
    private static final String TABLE_NAME = "attendees.attendee_category";
    
    /**
     * The links table name
     */
    static final String LINKS_TABLE_NAME = "attendees.attendee_category_links";

    /**
     * Create a new attendee category
     * @param serial the serial number
     */
    public AttendeeCategory(int serial) {
        // Only the serial is set here; the title is loaded on hydration.
        super(serial);
    }

    /*
     * ==========================================================================
     * Hydration
     * ==========================================================================
     */

    private static RowQuery HYDRATE_QUERY = new RowQuery("SELECT title FROM " + TABLE_NAME + " WHERE serial = ?1") {
        @Override
        protected String signature(DataObject obj) {
            return "hydrate( " + obj.serial() + " )";
        }

        @Override
        protected void onRow(DataObject obj, Cursor cursor) throws SQLException {
            final AttendeeCategory attendee = (AttendeeCategory)obj;
            int i=-1;
            // The single selected column, title, becomes the category name.
            attendee.mName = SqliteDB.string(cursor, ++i, null);
            reset();
        }
    };

    @Override
    protected void do_hydrate() {
        HYDRATE_QUERY.run(this);
    }
    
    /*
     * ==========================================================================
     * Modellish
     * ==========================================================================
     */

    /**
     * Get the type, which should be singular for a type, like attendee, speaker, topic
     *
     * @return the singular name of the table
     */
    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * The name of the table we're associated with
     * @return the table name
     */
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /*
     * ==========================================================================
     * Optional setters
     * ==========================================================================
     */

    /**
     * Set the name of the category
     * @param name the name of the category
     */
    public void setName(String name) {
        // Setting the name also sets the hydrated flag, so the object is treated as hydrated even
        // though it never ran HYDRATE_QUERY.
        mHydrated = true;
        mName = name;
    }

    /*
     * ==========================================================================
     * Object overrides
     * ==========================================================================
     */

    @Override
    public String toString() {
        return name();
    }

    /**
     * Two categories are equal only if they are the same class and have the same serial; the name
     * does not take part. A subclass instance never equals a base instance.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (o == null || getClass() != o.getClass()) {
                result = false;
            } else {
                DataObject that = (DataObject) o;
                result = mSerial == that.mSerial;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal objects share a serial and therefore a hash.
        return mSerial;
    }

    /*
     * ==========================================================================
     * Static getters
     * ==========================================================================
     */

    /**
     * Retrieve the category the attendee is in
     * @param context the context to use
     * @param attendeeSerial the attendee we're looking to get the category for
     * @return the category the attendee is in (which should be the FIRST one), or null if not found
     */
    public static AttendeeCategory getCategoryForAttendee(Context context, int attendeeSerial) {

        // Attach the database if necessary
        if(!AttendeeApi.getInstance().attachDB(context, true)) {
            return null;
        }

        SqlQuery sqlQuery = new SqlQuery();

        // The join keeps only active categories linked to the attendee. There is no ORDER BY, so
        // when an attendee has several categories, the first row SQLite returns is used.
        final String query = "SELECT ac.serial as _id, ac.title FROM " + TABLE_NAME + " ac JOIN "
                             + LINKS_TABLE_NAME + " acl ON acl.category = ac.serial AND acl.attendee = ? AND ac.active = 1";

        sqlQuery.sqlAppend(query);
        sqlQuery.sqlArgsAppend(Integer.toString(attendeeSerial));

        SqliteDB db = Database.getDB(context);
        Cursor cursor = db.query(sqlQuery);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            // Only the serial from column 0 is kept; the selected title is not used, and the name
            // comes later from hydration.
            final int categorySerial = cursor.getInt(0);
            cursor.close();
            return new AttendeeCategory(categorySerial);
        }
        else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * Get all the categories
     * @param context the context to use
     * @return a list of categories
     */
    public static List<AttendeeCategory> getAllCategories(Context context) {
        // A new cursor starts before the first row, so moveToNext visits every row exactly once.
        // The list is sized from the row count.
        final SqlCursorLoader loader = getCategoriesCursorLoader(context);
        if (loader == null) {
            return new ArrayList<>();
        }
        final Cursor cursor = loader.loadInBackground();
        if (cursor == null) {
            return new ArrayList<>();
        }
        final List<AttendeeCategory> categories = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            final AttendeeCategory attendeeCategory = new AttendeeCategory(cursor.getInt(0));
            categories.add(attendeeCategory);
        }
        cursor.close();
        return categories;
    }

    /**
     * Get whether we have at least two available categories
     * @param context a context to get categories
     * @return true if more than one category is available
     */
    public static boolean atLeastTwoCategory(Context context) {
        final SqlCursorLoader categoriesCursorLoader = AttendeeCategory.getCategoriesCursorLoader(context);
        if (categoriesCursorLoader != null) {
            final Cursor categoryCursor = categoriesCursorLoader.loadInBackground();
            // A null loader or cursor counts as fewer than two categories.
            final boolean result = categoryCursor != null && categoryCursor.getCount() > 1;
            if (categoryCursor != null) {
                categoryCursor.close();
            }
            return result;
        }
        return false;
    }

    /**
     * Get a cursor loader for categories, for anyone
     * @param context the context to use
     * @return a SqlCursorLoader for categories, null if the database can't be attached
     */
    public static SqlCursorLoader getCategoriesCursorLoader(Context context) {
        return getCategoriesCursorLoader(context, null);
    }

    /**
     * Get a cursor loader for categories, for anyone
     *
     * @param context       the context to use
     * @param topFilterSerials top filters, comma separated
     * @return a SqlCursorLoader for categories, null if the database can't be attached
     */
    public static SqlCursorLoader getCategoriesCursorLoader(Context context, String topFilterSerials) {
        // Attach the database if necessary
        if(!AttendeeApi.getInstance().attachDB(context, true)) {
            return null;
        }

        SqlQuery sqlQuery = new SqlQuery();

        // The inner join on the links table drops categories that have no attendees. DISTINCT
        // collapses the one-row-per-link result back to one row per category.
        final String query = "SELECT distinct ac.serial AS _id, ac.title, ac.picture_url FROM " + TABLE_NAME + " as ac " +
                             "JOIN " + LINKS_TABLE_NAME + " AS acl on category = ac.serial";
        
        sqlQuery.sqlAppend(query);
        
        if(!TextUtils.isEmpty(topFilterSerials)) {
            // Narrows the result to categories having at least one attendee whose top filter
            // matches one of the bound values. The comparison is case-insensitive.
            final String[] serials = topFilterSerials.split(",");
            sqlQuery.sqlAppend(" JOIN attendees.attendee AS a ON acl.attendee = a.serial JOIN attendees.attendee_top_filter AS atf ON a.attendee_top_filter_ref = atf.uid AND atf.uid IN ( "
                    + SqliteDB.makePlaceholders(serials.length) + " ) COLLATE NOCASE");
            for (String serial : serials) {
                sqlQuery.sqlArgsAppend(serial.trim());
            }
        }

        // Only active categories are returned, ordered by sort_order with ties broken by title.
        sqlQuery.sqlAppend(" WHERE ac.active = 1 ORDER BY ac.sort_order, ac.title");

        return new SqlCursorLoader(context, sqlQuery);
    }
}
