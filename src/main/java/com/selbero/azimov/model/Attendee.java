/*
 * Models an attendee stored in the attached attendees database, and provides static helpers that
 * open its details screen and build list, search and lookup queries over that data. Each database
 * path first calls AttendeeApi.attachDB and returns null or false when that fails, so callers must
 * handle a missing loader, serial or value. The query builders add SQL text and bound arguments to
 * one SqlQuery in the same order as their placeholders, then hand it to a SqlCursorLoader that
 * runs it later. Names and picture come from the shared HYDRATE_QUERY, while job, company and the
 * large picture are read from data extensions keyed by this attendee's serial.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.selbero.azimov.AttendeeDetails_Activity;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.AttendeeDetails_F;
import com.selbero.azimov.fragments.Attendee_Activity_Fragment;
import com.selbero.azimov.fragments.AzimovDialog_F;
import com.selbero.azimov.model.userData.AttendeeFavorites;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.MathUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

/**
 * Describes an attendee
 */
public class Attendee extends DataObject {

    private static final String TAG = Attendee.class.getSimpleName();
    /**
     * The type name
     */
    public static final String TYPE = "attendee";

    /**
    * The short type name
    */
    public static final String TYPE_SHORT = "a";

    /**
     * The name of a table
     */
    public static final String TABLE_NAME = "attendees.attendee";

    /**
     * The name of a table
     */
    public static final String TABLE_NAME_NO_DB_ALIAS = "attendee";

    /**
     * A key to a serial when passed by a bundle
     */
    public static final String KEY_SERIAL = "com.selbero.azimov.model.Attendee.KEY_SERIAL";
    public static final String KEY_TOP_FILTER = "com.selbero.azimov.model.Attendee.TOP_FILTER";

    /**
     * The first/last names
     */
    String mFirstName;
    /**
     * Set only by HYDRATE_QUERY.onRow, so both names stay null until hydration has run.
     */
    String mLastName;

    /**
     * Create a new attendee
     */
    @Deprecated
    public Attendee(int serial) {
        super(serial);
        // Attaching here lets the later hydration and data-extension queries reach the attendees
        // schema; unlike the static helpers, the constructor ignores a failed attach.
        AttendeeApi.getInstance().attachDB(Controller.getInstance().getApplicationContext(), true);
    }

    /**
     * Create a new attendee
     */
    public Attendee(long serial) {
        super(serial);
        // Same attach as the int constructor, and a failed attach does not stop construction
        // either.
        AttendeeApi.getInstance().attachDB(Controller.getInstance().getApplicationContext(), true);
    }

    public static void launchDetailsPageFromAttendeeSerial(Fragment currentFragment, long attendeeSerial) {
        // Opens the details page in view mode.
        launchDetailsPageFromAttendeeSerial(currentFragment, attendeeSerial, false);
    }

    public static void launchDetailsPageFromAttendeeSerial(Fragment currentFragment, long attendeeSerial, boolean isEditMode) {
        Bundle args = new Bundle();
        args.putLong(KEY_SERIAL, attendeeSerial);
        // The edit flag is stored under a literal key rather than a class constant, so the screen
        // that reads it must use the same text.
        args.putBoolean("KEY_IS_EDIT_MODE", isEditMode);

        // A null fragment, or any fragment that is not an AzimovDialog_F showing as a dialog,
        // takes the navigation path. Only a fragment that is itself a dialog gets the details
        // shown as a further dialog.
        if (currentFragment == null || !(currentFragment instanceof AzimovDialog_F) || !((AzimovDialog_F) currentFragment).isDialog()) {
            Fragment navigationFragment = getNavigationFragment(currentFragment);

            // When no navigation fragment is found, nothing opens and the call returns without any
            // error.
            if (navigationFragment != null) {
                Fragment newFragment;
                // Dual-pane tablets get the bare details fragment and single-pane layouts get the
                // wrapper fragment; both receive the same args.
                if (Util.isTabletDualPane(navigationFragment)) {
                    newFragment = AttendeeDetails_Activity.getContentFragment();
                } else {
                    newFragment = new Attendee_Activity_Fragment();
                }

                launchDetailsPage(navigationFragment, args, newFragment);
            }
        } else {
            AttendeeDetails_F contentFragment = AttendeeDetails_Activity.getContentFragment();
            contentFragment.setArguments(args);
            // Uses the caller's fragment manager, which is only reached when currentFragment is
            // non-null because the null case was routed to the other branch.
            contentFragment.show(currentFragment.getFragmentManager(), "dialog");
        }
    }

    @Deprecated
    public static void launchDetailsActivity(FragmentActivity activity, long serial, boolean asDialog) {
        launchDetailsActivity(activity, serial, asDialog, false);
    }

    @Deprecated
    public static void launchDetailsActivity(FragmentActivity activity, long serial, boolean asDialog, boolean isEditMode) {
        Bundle args = new Bundle();
        args.putLong(KEY_SERIAL, serial);
        args.putBoolean("KEY_IS_EDIT_MODE", isEditMode);

        // There are three outcomes: a dialog, a fragment swap into the right pane, or a new
        // activity. asDialog takes precedence over the tablet check.
        if (asDialog) {
            AttendeeDetails_F contentFragment = AttendeeDetails_Activity.getContentFragment();
            contentFragment.setArguments(args);
            contentFragment.show(activity.getSupportFragmentManager(), "dialog");
        } else {
            if (Util.isTabletDualPaneShown(activity)) {
                Fragment contentFragment = AttendeeDetails_Activity.getContentFragment();
                contentFragment.setArguments(args);
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.layout_right, contentFragment);
                // Putting the swap on the back stack lets Back restore the earlier right-pane
                // content instead of leaving the activity.
                ft.addToBackStack(null);
                ft.commit();
            } else {
                // The extras carry the same serial and edit flag that the fragment branches put in
                // their arguments.
                Intent intent = new Intent(activity, AttendeeDetails_Activity.getClassToLaunch());
                intent.putExtras(args);
                activity.startActivity(intent);
            }
        }
    }

    public static SqlCursorLoader getAttendeesCursorLoader(Context context, long categorySerial, final String topfiltersInCsv) {
        // A null serial list means no restriction by serial.
        return getAttendeesCursorLoader(context, categorySerial, null, topfiltersInCsv);
    }

    public static SqlCursorLoader getAttendeesCursorLoader(Context context, String serialsInCsv) {
        // Here -1 disables the category join and null disables the top-filter join.
        return getAttendeesCursorLoader(context, -1, serialsInCsv, null);
    }

    public static SqlCursorLoader getAttendeesCursorLoader(Context context, String serialsInCsv, final String[] types) {
        // Goes to the type-filtered builder with no category restriction.
        return getAttendeesFromTypesCursorLoader(context, -1, serialsInCsv, types);
    }

    /**
     * Builds the active-attendee list query with optional category, top-filter and serial
     * restrictions, each one a separate clause that is added only when its input is set.
     */
    public static SqlCursorLoader getAttendeesCursorLoader(Context context, long categorySerial, String serialsInCsv, final String topfiltersInCsv) {
        // Attach the database if necessary
        if (!AttendeeApi.getInstance().attachDB(context, true)) {
            return null;
        }

        SqlQuery sqlQuery = new SqlQuery();

        final String query = "SELECT a.serial AS _id, a.first_name, a.last_name, a.picture_url, a.subtitle " +
                "FROM " + Attendee.TABLE_NAME + " a ";
        sqlQuery.sqlAppend(query);

        // -1 is the no-category sentinel; any other value, including 0, adds the join and binds
        // the serial as the first argument.
        if (categorySerial != -1) {
            sqlQuery.sqlAppend(" JOIN attendees.attendee_category_links acl " +
                    "ON acl.attendee = a.serial AND acl.category = ?");
            // This argument must be bound before the top filters because its ? appears earlier in
            // the SQL; swapping the two appends would misalign every argument.
            sqlQuery.sqlArgsAppend(Long.toString(categorySerial));
        }

        if (!TextUtils.isEmpty(topfiltersInCsv)) {
            // Each comma-separated value gets one placeholder; for example "3,4" produces "?,?"
            // bound to "3" and then "4".
            String[] topfilters = topfiltersInCsv.split(",");
            sqlQuery.sqlAppend(" JOIN attendee_top_filter atf ON atf.uid = a.attendee_top_filter_ref AND atf.uid IN ("
                    + SqliteDB.makePlaceholders(topfilters.length) + ")");
            for (String topfilter : topfilters) {
                sqlQuery.sqlArgsAppend(topfilter);
            }
        }

        // The WHERE clause is added after every JOIN so the statement stays valid, and it always
        // excludes inactive attendees.
        sqlQuery.sqlAppend(" WHERE a.active = 1");

        if (serialsInCsv != null) {
            // Serials are inlined rather than bound, but only after serialList has parsed each one
            // as a long, so only digits and commas reach the SQL.
            sqlQuery.sqlAppend(" AND a.serial IN (" + serialList(serialsInCsv) + ")");
        }

        // Case-insensitive collation keeps text sort_order values from splitting by letter case.
        sqlQuery.sqlAppend(" ORDER BY a.sort_order COLLATE NOCASE");

        return new SqlCursorLoader(context, sqlQuery);
    }

    /**
     * Normalises a serial CSV into a numeric list, dropping blank entries; for example " 12, ,7"
     * becomes "12,7".
     */
    private static String serialList(String serialsInCsv) {
        StringBuilder list = new StringBuilder();
        if (serialsInCsv != null) {
            for (String value : serialsInCsv.split(",")) {
                String trimmed = value.trim();
                if (!trimmed.isEmpty()) {
                    if (list.length() > 0) {
                        list.append(',');
                    }
                    // Long.parseLong throws NumberFormatException for any non-numeric entry, so
                    // one bad item fails the whole call instead of reaching the SQL.
                    list.append(Long.parseLong(trimmed));
                }
            }
        }
        // Null or blank input gives an empty string, which makes the caller's IN () clause match
        // no rows.
        return list.toString();
    }

    /**
     * Same filters as the category and serial builder, without top filters, but the attendees
     * listed in activeSerials are moved to the front of the result.
     */
    public static SqlCursorLoader getAttendeesCursorLoaderByActive(Context context, long categorySerial, String serialsInCsv, String activeSerials) {
        // Attach the database if necessary
        if (!AttendeeApi.getInstance().attachDB(context, true)) {
            return null;
        }

        final SqlQuery sqlQuery = new SqlQuery();

        final String query = "SELECT a.serial AS _id, a.first_name, a.last_name, a.picture_url, a.subtitle " +
                "FROM " + Attendee.TABLE_NAME + " a ";
        sqlQuery.sqlAppend(query);

        if (categorySerial != -1) {
            sqlQuery.sqlAppend(" JOIN attendees.attendee_category_links acl " +
                    "ON acl.attendee = a.serial AND acl.category = ?");
            sqlQuery.sqlArgsAppend(Long.toString(categorySerial));
        }

        sqlQuery.sqlAppend(" WHERE a.active = 1");

        if (serialsInCsv != null) {
            sqlQuery.sqlAppend(" AND a.serial IN (" + serialList(serialsInCsv) + ")");
        }

        // The CASE scores 1 for serials in activeSerials and 0 otherwise, sorting descending; with
        // activeSerials "5", row 5 comes first and the rest follow by sort_order.
        sqlQuery.sqlAppend(" ORDER BY CASE WHEN  a.serial" + " IN (" + serialList(activeSerials) + ") THEN 1 ELSE 0 END DESC, a.sort_order COLLATE NOCASE");

        return new SqlCursorLoader(context, sqlQuery);
    }

    /**
     * Restricts the list to attendees whose details_display_type is one of the given types, with
     * optional category and serial filters.
     */
    public static SqlCursorLoader getAttendeesFromTypesCursorLoader(Context context, long categorySerial, String serialsInCsv, String[] types) {
        // Attach the database if necessary
        if (!AttendeeApi.getInstance().attachDB(context, true)) {
            return null;
        }

        SqlQuery sqlQuery = new SqlQuery();

        final String query = "SELECT a.serial AS _id, a.first_name, a.last_name, a.picture_url, a.subtitle " +
                "FROM " + Attendee.TABLE_NAME + " a ";
        sqlQuery.sqlAppend(query);

        if (categorySerial != -1) {
            sqlQuery.sqlAppend(" JOIN attendees.attendee_category_links acl " +
                    "ON acl.attendee = a.serial AND acl.category = ?");
            sqlQuery.sqlArgsAppend(Long.toString(categorySerial));
        }

        sqlQuery.sqlAppend(" WHERE a.active = 1");
        // Emits one placeholder per type and binds the types in array order; an empty array yields
        // IN () and therefore no rows.
        sqlQuery.sqlAppend(" AND a.details_display_type " + " IN (");
        for (int i = 0; i < types.length; i++) {
            sqlQuery.sqlAppend(i == 0 ? "?" : ", ?");
            sqlQuery.sqlArgsAppend(types[i]);
        }
        sqlQuery.sqlAppend(")");

        if (serialsInCsv != null) {
            sqlQuery.sqlAppend(" AND a.serial IN (" + serialList(serialsInCsv) + ")");
        }

        sqlQuery.sqlAppend(" ORDER BY a.sort_order COLLATE NOCASE");

        return new SqlCursorLoader(context, sqlQuery);
    }

    /**
     * Ranks active attendees whose first name, last name or search column contains the text, with
     * better matches first.
     */
    public static SqlCursorLoader searchAttendeesLoader(Context context, String searchText) {
        // Attach the database if necessary
        if (!AttendeeApi.getInstance().attachDB(context, true)) {
            return null;
        }

        SqlQuery sqlQuery = new SqlQuery();

        // SQLite's LIKE(pattern, value) returns 1 or 0, and the weights add up per match; for
        // "ann", a first name "Ann" scores 300 exact + 215 prefix + 145 contains + 130 suffix =
        // 790, while "Anna" scores 215 + 145 = 360. Ties sort by last name.
        String sql = "SELECT  serial AS _id, first_name, last_name, picture_url, subtitle, bonus FROM ( " +
                "SELECT *,    LIKE(?1, first_name) * 300 +    LIKE(?1, last_name) * 300 +    LIKE(?1 || '%', first_name) * 140 +    LIKE(?1 || '%', last_name) * 140 +    " +
                "LIKE('%' || ?1 || '%', first_name) * 120 +    LIKE('%' || ?1 || '%', last_name) * 120 +    " +
                "LIKE('%' || ?1, first_name) * 80 +    LIKE('%' || ?1, last_name) * 80 +    LIKE(?1 || '%', first_name) * 75 +    LIKE(?1 || '%', last_name) * 75 +    " +
                "LIKE('%' || ?1, first_name) * 50 +    LIKE('%' || ?1, last_name) * 50 +    LIKE('%' || ?1 || '%', first_name) * 25 +    LIKE('%' || ?1 || '%', last_name) * 25 +    " +
                "LIKE('%' || ?1 || '%', IFNULL(search,'')) * 50 + 0 AS bonus " +
                " FROM  attendees.attendee WHERE active = 1 AND ((first_name LIKE ('%' || ?1 || '%')) OR (last_name LIKE ('%' || ?1 || '%')) OR (search LIKE ('%' || ?1 || '%'))) " +
                ")  ORDER BY bonus desc, last_name asc";

        sqlQuery.sqlAppend(sql);
        // Every ?1 in the SQL refers to this single argument. String.valueOf turns a null search
        // text into the four-letter text "null".
        sqlQuery.sqlArgsAppend(String.valueOf(searchText));
        return new SqlCursorLoader(context, sqlQuery);
    }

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
     * Get the Short type.
     * @return TYPE_SHORT
     */
    @Override
    public String getTypeShort() {
        return TYPE_SHORT;
    }

    /**
     * The name of the table we're associated with
     *
     * @return the table name
     */
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public SqlCursorLoader getDataExtensionsByKeyCursorLoader(Context context, String key) {
        // Attach the database if necessary
        if (!AttendeeApi.getInstance().attachDB(context, true)) {
            return null;
        }

        return super.getDataExtensionsByKeyCursorLoader(context, key);
    }

    @Override
    public String getDataExtensionByKey(Context context, String key) {
        // Attach the database if necessary
        if (!AttendeeApi.getInstance().attachDB(context, true)) {
            return null;
        }

        return super.getDataExtensionByKey(context, key);
    }

    @Override
    public boolean hasDataExtensionByKey(final Context context, final String key) {
        // Attach the database if necessary
        if (!AttendeeApi.getInstance().attachDB(context, true)) {
            return false;
        }

        return super.hasDataExtensionByKey(context, key);
    }

    @Override
    public String picture_big_url() {
        // Prefers the picture_big_url data extension and falls back to the regular picture when
        // the extension is empty or missing.
        String pictureBigUrl = getDataExtensionByKey(Controller.getInstance().getApplicationContext(), "picture_big_url");

        if (TextUtils.isEmpty(pictureBigUrl)) {
            pictureBigUrl = picture_url();
        }

        return pictureBigUrl;
    }

    @Override
    protected SqlQuery getDataExtensionsByKeySqlQuery(final Context context, final String key) {
        SqlQuery sqlQuery = new SqlQuery();
        // The constant type column lets rows from different object types be told apart, and
        // serial_ref ties each extension to this attendee.
        final String query = "SELECT sort_order as _id, value, title, subtitle, link, picture_url, '" + TYPE_SHORT + "', serial_ref FROM attendees"
                + ".data_extensions WHERE key = ? AND serial_ref = ? ORDER BY sort_order";
        sqlQuery.sqlAppend(query);
        sqlQuery.sqlArgsAppend(key);
        sqlQuery.sqlArgsAppend(Integer.toString(serial()));
        return sqlQuery;
    }

    @Override
    protected SqlQuery getAllDataExtensionsSqlQuery() {
        SqlQuery sqlQuery = new SqlQuery();
        // Like the keyed query, but it adds the key column and drops the key filter, so it returns
        // every extension of this attendee in sort_order.
        final String query = "SELECT sort_order as _id, key, value, title, subtitle, link, picture_url, '" + TYPE_SHORT + "', serial_ref FROM attendees"
                + ".data_extensions WHERE serial_ref = ? ORDER BY sort_order";
        sqlQuery.sqlAppend(query);
        sqlQuery.sqlArgsAppend(Integer.toString(serial()));
        return sqlQuery;
    }

    /*
     * =========================================================================
     * Hydration
     * =========================================================================
     */

    private static RowQuery HYDRATE_QUERY = new RowQuery("SELECT first_name, last_name, picture_url " +
    "FROM " + Attendee.TABLE_NAME + " WHERE serial = ?1") {
        @Override
        protected String signature(DataObject obj) {
            return "hydrate( " + obj.serial() + " )";
        }

        @Override
        protected void onRow(DataObject obj, Cursor cursor) throws SQLException {
            // The columns are read by position in SELECT order, so any change to the query's
            // column list must be matched here.
            Attendee attendee = (Attendee) obj;
            int i = -1;
            attendee.mFirstName = SqliteDB.string(cursor, ++i, null);
            attendee.mLastName = SqliteDB.string(cursor, ++i, null);
            // The display name is first and last name joined by one space, set here rather than
            // read from the database.
            attendee.mName = attendee.mFirstName + " " + attendee.mLastName;
            attendee.mPicture_url = SqliteDB.string(cursor, ++i, null);
            reset();
        }
    };

    @Override
    protected void do_hydrate() {
        // Runs the shared static query with this object, and onRow writes the results straight
        // into it.
        HYDRATE_QUERY.run(this);
    }

    @Override
    public boolean isFavorite(final Context context) {
        // The favorite state is looked up by serial in AttendeeFavorites, not stored on this
        // object.
        return AttendeeFavorites.isFavorite(context, mSerial);
    }

    @Override
    public int moveToNextStatus(final Context context, final int currentStatus) {
        // Passes the whole attendee so AttendeeFavorites can act on it while cycling the status.
        return AttendeeFavorites.moveToNextStatus(context, this, currentStatus);
    }

    /*
     * =========================================================================
     * Modellish getters
     * =========================================================================
     */

    public String firstName() {
        return mFirstName;
    }

    public String lastName() {
        return mLastName;
    }

    public String job(Context context) {
        // Both job and company are data extensions, so they are null when the attendees database
        // cannot be attached.
        return getDataExtensionByKey(context, "job");
    }

    public String company(Context context) {
        return getDataExtensionByKey(context, "company");
    }

    public AttendeeCategory getCategory(Context context) {
        // Returns the first active category linked to this attendee, or null.
        return AttendeeCategory.getCategoryForAttendee(context, serial());
    }

    /**
     * Retrieve serial/id given an "index original serial" stored as a data extension
     *
     * @param context the Context to use
     * @param indexOriginalSerial id to find which is the serial/id
     * @return the id (serial) of attendee
     */
    public static Long getAttendeeSerialFromIndexOriginalSerial(Context context, String indexOriginalSerial) {

        // The data-extension key comes from Settings, so lookups depend on that configuration
        // entry being present.
        return getAttendeeSerialFromDataExtension(context, indexOriginalSerial, Settings.getString("CONFIG_attendee_index_original_serial_dx_key"));
    }

    /**
     * Retrieve serial/id given a "registration code"
     *
     * @param context the Context to use
     * @param registrationCode the registration code to find which is the serial/id
     * @return the id (serial) of attendee
     */
    public static Long getAttendeeFromRegistrationCode(Context context, String registrationCode) {
        return getAttendeeSerialFromDataExtension(context, registrationCode, Settings.getString("CONFIG_attendee_registration_code_dx_key"));
    }

    /**
     * Retrieve serial/id given a "badge code"
     *
     * @param context the Context to use
     * @param badgeCode the badge code
     * @return the id (serial) of the attendee object
     */
    public static Long getAttendeeFromBadgeCode(Context context, String badgeCode) {
        // encode the value because is stored encoded in the db
        badgeCode = MathUtil.md5(badgeCode);
        // The badge key is exposed separately so other code can use the same configuration entry.
        return getAttendeeSerialFromDataExtension(context, badgeCode, getAttendeeBadgeCodeDataExtKey());
    }

    public static String getAttendeeBadgeCodeDataExtKey() {
        return Settings.getString("CONFIG_attendee_badge_code_dx_key");
    }

    /**
     * Finds the attendee whose data extension under the given key has exactly the given value. It
     * returns null when the database cannot be attached, when the cursor is null, or when nothing
     * matches.
     */
    private static Long getAttendeeSerialFromDataExtension(Context context,
                                                           String dataExtensionValue, String dataExtensionKey) {
        // Attach the database if necessary
        if (!AttendeeApi.getInstance().attachDB(context, true)) {
            return null;
        }

        SqlQuery query = new SqlQuery();
        // The join keeps only active attendees; with no ORDER BY, whichever matching row comes
        // first is returned when several share the value.
        query.sqlAppend("SELECT serial_ref FROM attendees" +
                ".data_extensions JOIN attendees.attendee ON serial = serial_ref AND active = 1" +
                " WHERE key = ? AND value = ?");
        query.sqlArgsAppend(dataExtensionKey);
        query.sqlArgsAppend(dataExtensionValue);

        SqliteDB db = Database.getDB(context);
        Cursor cursor = db.query(query);

        // The finally block closes the cursor on every path, including the early returns inside
        // the try.
        try {
            if (cursor != null && cursor.moveToFirst()) {
                long serialRef = cursor.getLong(0);
                return serialRef;
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


}
