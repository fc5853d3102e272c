/*
 * Models rows of the event_category table and builds the SQL that lists them. Instance fields load
 * lazily: getters call hydrate, which runs HYDRATE_QUERY to fill the name, picture URL and top
 * filter. The user's chosen categories live in Prefs under PREF_NAME as one comma-separated string
 * of serials; select, deselect and toggleSelected each read the whole set through getSelected and
 * write it back through setSelected. The list and filter loaders differ only in an optional
 * visibility column, an extra join and whether child counts are computed, all passed to
 * eventCategoriesQuery. Categories cannot be favorites.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.HashSet;
import java.util.Set;

public class EventCategory extends Category {
    //{{CONSTANTS
    private static final String TAG = "EventCategory";
    public static final String TABLE_NAME = "event_category";

    public static final String KEY_SERIAL = "eventCategorySerial";

    public static final String PREF_NAME = "com.selbero.azimov.model.EventCategory.SELECTED";
    //}}CONSTANTS

	//{{DATABASE PERSISTANCE

	static final DataObject.RowQuery HYDRATE_QUERY = new DataObject.RowQuery(
			"SELECT name, picture_url, top_filter_ref FROM "
					+ TABLE_NAME + " WHERE serial = ?1") {
		// Gives a label for this load, such as "hydrate( 12 )" for serial 12.
		protected String signature(final DataObject obj) {
			return new StringBuffer("hydrate( ").append(obj.serial()).append(
					" )").toString();
		}

		protected void onRow(final DataObject obj, final Cursor data)
				throws SQLException {
            final EventCategory event_category = (EventCategory) obj;
			// Columns are read by position, in the order of the SELECT above; a NULL picture_url
			// stays null.
			event_category.mName = data.getString(0);
            event_category.mPicture_url = SqliteDB.string(data, 1, null);
			event_category.top_filter_ref_ = data.getInt(2);
		}
	};

	//}}DATABASE PERSISTANCE		

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public EventCategory(final long serial) {
		// Passing TABLE_NAME makes the base class work on event_category rows.
		super(TABLE_NAME, serial);
	}

    //{{STATIC METHODS
    public static long getParentSerial(long serial){
        return Category.getParentSerial(TABLE_NAME, serial);
    }

        /*
     *
     * Toggle selection of category
     *
     * @param context Application's context
     * @param eventCategorySerial Serial of the item to select/deselect
     * @return True if item is now 'selected', else false
     */
    public static boolean toggleSelected(final Context context, final int eventCategorySerial){

        // Reads the stored set, after which select or deselect reads it again and writes it back;
        // the return value is the new state, so toggling an already selected serial 5 returns
        // false.
        boolean selected;

        if(isSelected(context, eventCategorySerial)){
            deselect(context, eventCategorySerial);
            selected = false;
        } else {
            select(context, eventCategorySerial);
            selected = true;
        }

        return selected;
    }

    /*
     *
     * Clear all selections of event categories
     *
     * @param context Application's context
     */
    public static void clearSelection(final Context context){
        // Stores an empty string, which getSelected reads back as an empty set.
        setSelected(context, new HashSet<Long>());
    }

    /*
     *
     * Store all chosen selected categories
     *
     * @param context Application's context
     * @param serialsArr Array of serials to store
     */
    public static void setSelected(final Context context, final Set<Long> serialsArr){

        // The set {3, 17} is stored as "3,17" or "17,3"; HashSet order is not fixed, and readers
        // only test membership.
        String serials = TextUtils.join(",", serialsArr);

        Prefs.getInstance(context).put(PREF_NAME, serials);
    }

    /*
     *
     * Select a category
     *
     * @param context Application's context
     * @param eventCategorySerial Serial of the item to select
     */
    public static void select(final Context context, final long eventCategorySerial){
        final Set<Long> serials = getSelected(context);
        // Prefs are written only when the serial is new, so selecting the same serial twice
        // changes nothing.
        if(!serials.contains(eventCategorySerial)){
            serials.add(eventCategorySerial);
            setSelected(context, serials);
        }
    }

    /*
     *
     * Deselect an event category
     *
     * @param context Application's context
     * @param eventCategorySerial Serial of the item to deselect
     */
    public static void deselect(final Context context, final int eventCategorySerial){
        // get existing items
        final Set<Long> serials = getSelected(context);
        // The casts are needed: contains and remove with a plain int would box it to Integer,
        // which never equals a Long in the set.
        if(serials.contains((long) eventCategorySerial)){
            // remove item
            serials.remove((long) eventCategorySerial);

            // update storage
            setSelected(context, serials);
        }
    }

    /*
     *
     * Get all selected event categories as an array of serials
     *
     * @param context Application's context
     */
    public static Set<Long> getSelected(final Context context){
        final Set<Long> serialsArr = new HashSet<Long>();

        final String serialsCsv = Prefs.getInstance(context).get(PREF_NAME, "");
        // The length check matters: "".split(",") yields one empty part, and Long.valueOf("")
        // would throw NumberFormatException.
        if(serialsCsv.length() > 0){
            final String[] serials = serialsCsv.split(",");
            for(int i=0; i<serials.length; i++) {
                // Each part must parse as a long, as the strings written by setSelected do.
                serialsArr.add(Long.valueOf(serials[i]));
            }
        }

        return serialsArr;
    }

    /*
     *
     * Check if a given event category is selected
     *
     * @param context Application's context
     * @param eventCategorySerial Serial of the item to verify
     */
    public static boolean isSelected(final Context context, final long eventCategorySerial){
        // Reads Prefs fresh on every call, so nothing is cached between checks.
        final Set<Long> mTmpSavedCategories = getSelected(context);
        return mTmpSavedCategories.contains(eventCategorySerial);
    }


    //}}STATIC METHODS

	//{{JAVA

    @Override
	protected final void do_hydrate() {
		// Runs HYDRATE_QUERY on this object, filling the fields read in onRow.
		HYDRATE_QUERY.run(this);
	}
	
	//name
	public static String getName(long serial) {
        return Category.getName(TABLE_NAME, serial);
    }
	
	//isEmpty
 	// Returns true if there is no event category in database
 	//
 	// @return True if !exists, else false
 	public static boolean isEmpty() {
 		
 		Double db_count = db_double("SELECT COUNT(*) FROM " + TABLE_NAME, 0.0d);
 		return (db_count == 0);
 	}
 	
 	//top_filter_serial
 	private int top_filter_ref_;
 	public final int top_filter_ref() {
 		// hydrate runs first so the field holds the loaded value.
 		hydrate();
 		return top_filter_ref_;
 	}
 	
 	//descripton
    public String description() {
        return getString("description");
    }
    public String picture_url() {
        return getString("picture_url");
    }


    public String backgroundColor() {
        return getString("background_color");
    }
    public String textColor() {
        return getString("text_color");
    }

    //isFavorite
    @Override
    public boolean isFavorite(Context context) {
        // Categories take no part in favorites: these overrides store nothing and always report
        // false.
        return false;
    }

    //setFavorite
    @Override
    public void setFavorite(Context context) { }

    //removeFavorite
    @Override
    public void removeFavorite(Context context) { }

    //invertFavorite
    @Override
    public boolean invertFavorite(Context context) {
        return false;
    }

    //eventCategoriesCursorLoaderForList
    public static SqlCursorLoader eventCategoriesCursorLoaderForList(Context context, int top_filter_serial, int parent_category_serial, String categories_serials,
                                                                     boolean include_all_option,
                                                                     String extra_join) {

        // Only keep categories flagged for the list
        // if the database has that column
        String extra_where = "";
        SqliteDB db = Database.getDB(context);
        // Databases without the show_in_list column get no extra condition, so every matching
        // category is listed.
        if (SqliteDB.fieldExists(db, TABLE_NAME, "show_in_list")) {
            extra_where = " AND cat.show_in_list = 1";
        }

        // Lists skip the two child counts, which come back as 0.
        return eventCategoriesCursorLoader(context, top_filter_serial, parent_category_serial, categories_serials, include_all_option, extra_where, extra_join, false);
    }

    //eventCategoriesCursorLoaderForFilters
    public static SqlCursorLoader eventCategoriesCursorLoaderForFilters(Context context, int top_filter_serial, long parent_category_serial, String categories_serials,
                                                                        boolean include_all_option) {
        String extra_join = null;

        // Only keep categories flagged for the filters
        // if the database has that column
        String extra_where = "";
        SqliteDB db = Database.getDB(context);
        // Same check as for lists, but on show_in_filters; filters also compute the two child
        // counts.
        if (SqliteDB.fieldExists(db, TABLE_NAME, "show_in_filters")) {
            extra_where = " AND cat.show_in_filters = 1";
        }

        return eventCategoriesCursorLoader(context, top_filter_serial, parent_category_serial, categories_serials, include_all_option, extra_where, extra_join, true);
    }



    //eventCategoriesCursorLoader
    //
    // @param context
    // @param top_filter_serial
    // @param parent_category_serial
    // @param include_all_option
    // @return Loader for the list of categories
    public static SqlCursorLoader eventCategoriesCursorLoader(Context context, int top_filter_serial, long parent_category_serial,
                                                               String categories_serials, boolean include_all_option,
                                                               String extra_where,
                                                               String extra_join,
                                                               boolean count_number_of_children) {

        SqlQuery sqlQuery = eventCategoriesQuery(context, top_filter_serial, parent_category_serial, categories_serials, include_all_option, extra_where, extra_join, count_number_of_children);
        SqlCursorLoader loader = new SqlCursorLoader(context, sqlQuery);
        return loader;
    }

    //eventCategoriesCursor
    public static Cursor eventCategoriesCursor(Context context, int top_filter_serial, int parent_category_serial,
                                               String categories_serials,
                                               boolean include_all_option) {
        Cursor event_category = null;

        try {
            // Builds the query with no extra condition or join and with child counts; any failure
            // is logged and null is returned.
            SqlQuery query = eventCategoriesQuery(context, top_filter_serial, parent_category_serial, categories_serials, include_all_option, "", null, true);
            event_category = Database.getDB(context).query(query.getSql());

        } catch (final Throwable t) {
            Logger.e("EventCategory.eventCategoriesCursor( " + top_filter_serial + " )", t.toString());
        }

        return event_category;
    }

    //eventCategoriesQuery
    public static SqlQuery eventCategoriesQuery(Context context, int top_filter_serial, long parent_category_serial,
                                                 String categories_serials, boolean include_all_option,
                                                 String additional_wehere,
                                                 String join_data,
                                                 boolean count_number_of_children
                                                 ) {

        SqliteDB db = Database.getDB(context);
        // The presence of event_category_top_filter_links chooses between two layouts: a link
        // table, or a top_filter_ref column on each category.
        boolean top_filter_links_table_exists = SqliteDB.tableExists(context, db, TABLE_NAME+ "_top_filter_links");

        // -1 means no top filter; otherwise the inner join keeps only categories linked to that
        // filter, so filter 4 adds top_filter = 4 to the join.
        if (top_filter_serial != -1 && top_filter_links_table_exists) {
            if (join_data == null) {
                join_data = "";
            }
            join_data += " JOIN "+ TABLE_NAME +"_top_filter_links ON "+ TABLE_NAME +"_top_filter_links.event_category = cat.serial AND "+ TABLE_NAME +"_top_filter_links.top_filter = " + top_filter_serial;
        }

        // Exclude `top_filter` if this version uses the new structure (ie. using link table)
        String filter_tf_serial = "";
        // Used only without the link table. A filter of -1 is skipped unless
        // CONFIG_force_top_filter_all_serial is set, in which case the condition becomes
        // top_filter_ref=-1 OR NULL. Categories with no top filter are kept for every filter.
        if (!top_filter_links_table_exists && (Settings.getBoolean("CONFIG_force_top_filter_all_serial", false) || top_filter_serial != -1)) {	// no filter for -1 unless forced
            filter_tf_serial = " AND (cat.top_filter_ref=" + top_filter_serial + " OR cat.top_filter_ref IS NULL) ";
        }

        String parent_category = "";
        // -1 asks for root categories, whose parent_ref is NULL or 0; any other value lists that
        // category's direct children.
        if (parent_category_serial == -1) {
            parent_category = " AND (cat.parent_ref IS NULL OR cat.parent_ref=0)";
        } else {
            parent_category = " AND cat.parent_ref=" + parent_category_serial;
        }

        if (categories_serials == null)
            categories_serials = "";

        // This list is used only in the second child count.
        String show_tert_cat_filtering = " AND ec.serial IN (" + categories_serials + ") ";

        // This is the extra All row: _id -1, the number of all events, the localized name, an
        // empty picture, sort key -1 so ORDER BY 5 puts it ahead of categories with sort_order 0
        // or more, and two zero counts.
        String tmpRequestAll = "SELECT -1 as _id, (SELECT COUNT(serial) FROM event), '"+ context.getString(R.string.all) +"' as name, '', -1, 0, 0";


        String extra_fields;
        if(count_number_of_children){
            // Both counts cover categories one or two levels below cat whose serial is not any
            // row's parent_ref; the second also requires the counted category's own serial to be
            // in categories_serials.
            extra_fields = " (SELECT COUNT(*) FROM " + TABLE_NAME +" ec WHERE (ec.parent_ref=cat.serial " + /* links to child */
                "   OR ec.parent_ref IN (SELECT serial FROM "+TABLE_NAME+" WHERE parent_ref = cat.serial)" + /* links to sub child */
                ")   AND ec.serial NOT IN " + /* and is a leaf category */ "(SELECT parent_ref FROM "+TABLE_NAME+"))"+
                ", (SELECT COUNT(*) FROM " + TABLE_NAME +" ec WHERE ((ec.parent_ref=cat.serial " + show_tert_cat_filtering + ")" + /* links to child */
                "   OR ec.parent_ref IN (SELECT serial FROM "+TABLE_NAME+" WHERE parent_ref = cat.serial " + show_tert_cat_filtering + "))" + /* links to sub child */
                "   AND ec.serial " + /* and is a leaf category */ "NOT IN (SELECT parent_ref FROM " + TABLE_NAME +"))";
        }else{
            // Two zero columns keep seven columns in every row, so the UNION with the All row
            // lines up.
            extra_fields = " 0, 0";
        }


        // The LEFT JOIN keeps categories without events, and count(links.event) ignores the
        // unmatched NULL, so those categories show 0. WHERE 1 lets every added condition start
        // with AND. ORDER BY 5 sorts on IFNULL(sort_order, 0), then on name.
        String sqlQueryString = "SELECT cat.serial AS _id, count(links.event) as num_events, cat.name, cat.picture_url, IFNULL(cat.sort_order, 0),"
            + extra_fields
            + " FROM " + TABLE_NAME + " AS cat " +
            " LEFT JOIN event_event_category_links AS links ON cat.serial = links.event_category "
            + (join_data == null ? "" : join_data)
            + " WHERE 1 " + filter_tf_serial+ parent_category + additional_wehere +
            " GROUP BY cat.serial ORDER BY 5 ASC, cat.name ASC";

        final SqlQuery query = new SqlQuery();
        if (include_all_option) {
            // UNION places the All row in the result; the trailing ORDER BY then sorts the
            // combined rows.
            sqlQueryString = tmpRequestAll + " UNION " + sqlQueryString;
        }


        query.sqlAppend(sqlQueryString);

        return query;
    }

 	//eventCategoriesForSerials
 	// Get the list of categories with the given comma separated serials
 	public static SQLiteCursor eventCategoriesForSerials(final String serials) {
 		// serials is placed as is into IN, so it must be a comma-separated list such as "4,9".
 		return (SQLiteCursor) Database.getDB().query(
 				"SELECT serial AS _id, name " + 
 				" FROM event_category WHERE serial in (" +
 				serials + ") " +
 				" ORDER BY name");
 	}
 	
 	//event_categories_types
 	// Returns the number of event types linked to this category
 	//
 	// @return The number of event types
 	public final int event_categories_types() {
		int nb_event_types = 0;
		SQLiteCursor get_nb_event_cat_types;
		try {
			// COUNT returns one row, so the loop keeps that single value; on any error it is
			// logged and 0 is returned.
			get_nb_event_cat_types = (SQLiteCursor) Database.getDB().query(
					"SELECT COUNT(event_type) FROM event_categories_types_link " +
						"WHERE event_category = " + serial());

			while(get_nb_event_cat_types.moveToNext()){
				nb_event_types = get_nb_event_cat_types.getInt(0);
			}
			get_nb_event_cat_types.close();
		} catch (final Throwable t) {
			Logger.e("EventCategory.event_categories_types( " + serial() + " )", t.toString());
		}

		return nb_event_types;
	}

    public final SQLiteCursor event_categories_top() {
        SQLiteCursor event_category_top = null;
        try {
            // DISTINCT applies to all three columns, so one top_category appears once per distinct
            // top_filter_ref; count is the number of categories sharing that top_category. Errors
            // are logged and null is returned.
            event_category_top = (SQLiteCursor) Database
                    .getDB()
                    .query(
                            "SELECT DISTINCT(ec.top_category), (SELECT COUNT(ecc.serial) FROM " +
                                    TABLE_NAME + " ecc WHERE ec.top_category=ecc.top_category) AS count, top_filter_ref FROM " + TABLE_NAME + " AS ec " +
                                    "ORDER BY 1");


        } catch (final Throwable e) {
            Logger.e("EventCategory.event_categories_top()", e.toString());
        }

        return event_category_top;
    }

    public final SQLiteCursor event_categories_name(final String top_category) {
        SQLiteCursor event_category_name_top = null;
        try {
            // escape quotes so the value stays inside the SQL literal
            String escaped_top_category = top_category == null ? null : top_category.replace("'", "''");
            event_category_name_top = (SQLiteCursor) Database.getDB().query(
                    "SELECT name, serial FROM " + TABLE_NAME + " WHERE top_category LIKE '" + escaped_top_category
                            + "' ORDER BY 1");
        } catch (final Throwable e) {
            Logger.e("EventCategory.event_categories_name()", e.toString());
        }

        return event_category_name_top;
    }

    public final SQLiteCursor event_categories_serial() {
        SQLiteCursor event_category_serial = null;
        try {
            // Returns a cursor over every serial, or null after logging an error.
            event_category_serial = (SQLiteCursor) Database.getDB().query("SELECT serial FROM " + TABLE_NAME);

        } catch (final Throwable e) {
            Logger.e("EventCategory.event_categories_serial()", e.toString());
        }

        return event_category_serial;
    }
    //}}JAVA

}
