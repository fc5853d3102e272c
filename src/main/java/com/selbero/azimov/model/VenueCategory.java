package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;

import com.selbero.azimov.R;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;

/**
 * Venue category
 */
public class VenueCategory extends Category {

	/**
	 * Tag prefix for Logger calls; callers append the method name and arguments.
	 */
	private static final String TAG = "VenueCategory";
	private int top_filter_ref_;

	/**
	 * Table name
	 */
	public static final String TABLE_NAME = "venue_category";
	public static final String PREF_NAME = "com.selbero.azimov.model.VenueCategory.SELECTED";
	public final static String KEY_SERIAL = "venueCategorySerial";

	/**
	 * Constructor
	 * 
	 * @param serial
	 */
	public VenueCategory(int serial) {
		super(TABLE_NAME, serial);
	}

	/*
	 * ---------------------------------------------- Database hydration
	 * ----------------------------------------------
	 */

	@Override
	protected final void do_hydrate() {
		HYDRATE_QUERY.run(this);
	}

	/**
	 * Column order in the SELECT must match the indices read in onRow: 0 name, 1 picture_url, 2
	 * top_filter_ref.
	 */
	static final DataObject.RowQuery HYDRATE_QUERY = new DataObject.RowQuery(
			"SELECT name, picture_url, top_filter_ref FROM venue_category WHERE serial = ?1") {

		@Override
		protected String signature(DataObject obj) {
			return new StringBuffer("hydrate( ").append(obj.serial())
					.append(" )").toString();
		}

		@Override
		protected void onRow(DataObject obj, Cursor row)
				throws SQLException {
			VenueCategory venue_category = (VenueCategory) obj;
			venue_category.mName = row.getString(0);
			// A NULL picture_url is stored as null rather than failing the read.
			venue_category.mPicture_url = SqliteDB.string(row, 1, null);
			venue_category.top_filter_ref_ = row.getInt(2);
		}
	};

	/*
	 * ---------------------------------------------- Global
	 * ----------------------------------------------
	 */

	/**
	 * Returns true if there are no venue categories
	 * 
	 * @return
	 */
	public static boolean isEmpty(Context context) {
		return venueCategoryCount(context) == 0;
	}

	/**
	 * Returns the number of venue categories
	 * 
	 * @return
	 */
	public static int venueCategoryCount(Context context) {
		return Database.getDB(context).getInt(TABLE_NAME, "COUNT(*)", null,
				null, null, null, null, 0);
	}

	/**
	 * Return the venue category name from its serial
	 * 
	 * @return
	 */
	public static String getName(Context c, long venueCategorySerial) {
		return Database
				.getDB(c)
				.getString(TABLE_NAME, "name", "serial=" + venueCategorySerial,
						null, null, null, null, null);
	}

	/**
	 * @return the parent serial
	 */
	public static long getParentSerial(long venueCategorySerial) {
		return getParentSerial(TABLE_NAME, venueCategorySerial);
	}

	/**
	 * @return the top_filter_ref_ attribute
	 */
	public final int top_filter_ref() {
		// The field is filled lazily, so hydrate must run before it is read or the value may still
		// be the default 0.
		hydrate();
		return top_filter_ref_;
	}

	/**
	 * Get category icon URL
	 * 
	 * @return
	 */
	@Override
	public String picture_url() {
		return getString("picture_url");
	}
	
	/**
	 * Get category pin icon URL
	 * 
	 * @return
	 */
	public String pinPictureUrl() {
		return getString("pin_picture_url");
	}

	/*
	 * ---------------------------------------------- Cursors
	 * ----------------------------------------------
	 */

	/**
	 * Returns a cursor for this table
	 * 
	 * @param c
	 * @return
	 */
	public static Cursor venueCategoriesCursor(Context c, boolean includeOther) {
		return venueCategoriesCursor(c, -1, -1, null,
				includeOther);
	}

	/**
	 * Returns a cursor loader for this table
	 * 
	 * @param c
	 * @return
	 */
	public static SqlCursorLoader venueCategoriesCursorLoader(Context c,
			long parentVenueCategorySerial, String selectedCategories,
			boolean includeOther) {
		return venueCategoriesCursorLoader(c, parentVenueCategorySerial,
				selectedCategories, includeOther, null);
	}

	/**
	 * Returns a cursor loader for this table for the specified map region
	 * 
	 * @param c
	 * @return
	 */
	public static SqlCursorLoader venueCategoriesCursorLoader(Context c,
			long parentVenueCategorySerial, String selectedCategories,
			boolean includeOther, Long mapRegionSerial) {

		SqlQuery query = venueCategoriesQuery(c, parentVenueCategorySerial,
				selectedCategories, includeOther, mapRegionSerial);
		return new SqlCursorLoader(c, query);

	}

	/**
	 * Returns a cursor for venue categories
	 * 
	 * @param c
	 * @param pid
	 * @param parentVenueCategorySerial
	 * @param includeOther
	 *            adds an "all" row first
	 * @return
	 */
	public static Cursor venueCategoriesCursor(Context c, int pid,
			long parentVenueCategorySerial, String selectedCategories,
			boolean includeOther) {

		// Any failure is logged and null is returned, so callers must handle a null cursor.
		Cursor categories = null;
		try {
			SqlQuery query = venueCategoriesQuery(c,
					parentVenueCategorySerial, selectedCategories,
					includeOther, null);
			categories = Database.getDB(c).query(query);
		} catch (Throwable e) {
			Logger.e(TAG + "venueCategoriesCursor(allFirst, " + pid + ")",
					e.toString());
		}

		return categories;

	}

	/**
	 * @param c
	 * @param parentVenueCategorySerial
	 * @param selectedCategories
	 * @param includeOther
	 * @return
	 */
	public static SqlQuery venueCategoriesQuery(Context c,
			long parentVenueCategorySerial, String selectedCategories,
			boolean includeOther, Long mapRegionSerial) {

		// Query builder
		SqlQuery query = new SqlQuery();

		if (includeOther) {
			// Optional synthetic "all" row with _id -1, the total venue count, the localized name,
			// an empty picture URL and sort order -1.
			query.sqlAppend("SELECT -1 AS _id, "
					+ "(SELECT COUNT(serial) FROM venue), " + "'"
					+ c.getString(R.string.all) + "', " // name
					+ "'', " // picture URL
					+ "-1 " // sort_order
					+ "UNION ");
		}

		// Result columns: 0 _id, 1 venue count, 2 name, 3 picture_url, 4 sort_order (NULL read as 0), 5
		// child category count, 6 count of children whose serial is in selectedCategories.
		query.sqlAppend("SELECT cat.serial AS _id"
				+ ", COUNT(DISTINCT v.serial), "
				+ "cat.name, " // name
				+ "cat.picture_url, " // picture_url
				+ "IFNULL(cat.sort_order, 0), " // sort_order
				+ "(SELECT COUNT(*) FROM " + TABLE_NAME
				+ " vc WHERE vc.parent_ref=cat.serial ), "
				+ "(SELECT COUNT(*) FROM " + TABLE_NAME
				+ " vc WHERE vc.parent_ref=cat.serial AND vc.serial IN ("
				+ (selectedCategories == null ? "" : selectedCategories)
				+ ") )" + " FROM " + TABLE_NAME + " cat");
		
		// With a region, the inner joins keep only categories that have a venue, directly or
		// through a subcategory, linked to that region.
		if (mapRegionSerial != null) {
			
			query.sqlAppend(" LEFT JOIN " + TABLE_NAME + " sub_cat ON sub_cat.parent_ref = cat.serial");
			query.sqlAppend(" JOIN venue v ON v.venue_category_ref=cat.serial OR v.venue_category_ref=sub_cat.serial");
			query.sqlAppend(" JOIN venue_map_region_links vmrl ON vmrl.venue=v.serial AND vmrl.map_region=" + mapRegionSerial);
			
		} else {
			// Without a region, the outer joins keep every category and count its venues.
			query.sqlAppend(" LEFT JOIN " + TABLE_NAME + " sub_cat ON sub_cat.parent_ref = cat.serial");
			query.sqlAppend(" LEFT JOIN venue v ON v.venue_category_ref=cat.serial OR v.venue_category_ref=sub_cat.serial");
		}
		
		// An always-true condition lets every later filter start with AND.
		query.sqlAppend(" WHERE 1 ");

		// -1 selects top-level categories, where a parent_ref of NULL and 0 both mean no parent.
		if (parentVenueCategorySerial == -1) {
			query.sqlAppend(" AND (cat.parent_ref IS NULL OR cat.parent_ref=0)");
		} else {
			query.sqlAppend(" AND cat.parent_ref="
					+ parentVenueCategorySerial);
		}

		// GROUP BY 1 folds join rows into one row per category; ORDER BY 3,2 sorts by name, then
		// by count.
		query.sqlAppend(" GROUP BY 1 ORDER BY 3,2 ASC");

		return query;

	}

	/**
	 * Returns a cursor for venues with the specified category
	 * 
	 * @param c
	 * @param venueCategorySerial
	 *            may be -1 for venues of all categories
	 * @return
	 */
	public static SQLiteCursor venues(Context c, long venueCategorySerial) {

		SQLiteCursor cursor = null;

		try {

			// Venue category
			String venue_category_ref_query = "1";
			// -1 keeps the always-true "1", so venues of every category are returned.
			if (venueCategorySerial != -1) {
				venue_category_ref_query = "v.venue_category_ref="
						+ venueCategorySerial;
			}

			// Ignore top filter
			String top_filter_ref_query = "1";

			// Query
			cursor = (SQLiteCursor) Database.getDB(c).query(
					"SELECT DISTINCT(v.serial) AS _id, '" + venueCategorySerial
							+ "', v.name_index FROM venue"
							+ " v" + " WHERE " + venue_category_ref_query
							+ " AND " + top_filter_ref_query + " ORDER BY v.name");

		} catch (Throwable e) {
			Logger.e(TAG + ".venues( " + venueCategorySerial + " )",
					e.toString());
		}

		return cursor;

	}

	/**
	 * Returns a cursor for top-level venues with the specified category
	 * 
	 * @param c
	 * @param venueCategorySerial
	 *            may be -1 for venues of all categories
	 * @return
	 */
	public static SQLiteCursor topLevelVenues(Context c,
			long venueCategorySerial, int topFilterSerial) {
		
		SQLiteCursor cursor = null;

		try {

			// Venue category
			String venue_category_ref_query = "1";
			if (venueCategorySerial != -1)
				venue_category_ref_query = "v.venue_category_ref="
						+ venueCategorySerial;
			
			// Top filter
			String top_filter_ref_query = "1";
			// -1 disables the top filter, just as -1 disables the category filter above.
			if (topFilterSerial != -1)
				top_filter_ref_query = "v.top_filter_ref = " + topFilterSerial;
			
			// Query
			cursor = (SQLiteCursor) Database.getDB(c).query(
					"SELECT DISTINCT(v.serial) AS _id, '" + venueCategorySerial
							+ "', v.name_index FROM venue"
							+ " v" + " WHERE v.parent_ref = 0 AND " + venue_category_ref_query
							+ " AND " + top_filter_ref_query + " ORDER BY v.name");

		} catch (Throwable e) {
			Logger.e(TAG + ".venues( " + venueCategorySerial + " )",
					e.toString());
		}

		return cursor;

	}

	/*
	 * ---------------------------------------------- Instance
	 * ----------------------------------------------
	 */

	/**
	 * Number of venues for this category
	 * 
	 * @param c
	 * @return
	 */
	public int nbVenues(Context c) {

		SQLiteCursor cursor = null;
		int nb_venues = 0;

		try {
			// Query
			cursor = (SQLiteCursor) Database.getDB(c).query(
					"SELECT COUNT(serial) FROM venue WHERE venue_category_ref = " + serial());

			// Iterate over the cursor
			while (cursor.moveToNext()) {
				nb_venues = cursor.getInt(0);
			}

			cursor.close(); // Close cursor

		} catch (Throwable e) {
			Logger.e(TAG + "nbVenues()", e.toString());
		}

		return nb_venues;

	}

	/*
	 * ---------------------------------------------- User filter selection
	 * ----------------------------------------------
	 */

	/**
	 * Clear preferences.
	 * 
	 * @param c
	 */
	public static void clearFiltersPreferences(Context c) {

		// Prefs
		Prefs pref = Prefs.getInstance(c);

		// List of categories
		Cursor categories = venueCategoriesCursor(c, false);

		// Iterate over all categories to delete their filter preference
		while (categories.moveToNext()) {

			// Column 0 is _id, the category serial; e.g. serial 12 gives the key
			// "pref_venuefilter_12_enable".
			long categorySerial = categories.getLong(0);

			// Filter preference key for that category
			String single_pref_key = "pref_venuefilter_"
					+ categorySerial + "_enable";

			// Single filter - delete state value
			if (pref.contains(single_pref_key)) {
				pref.remove(single_pref_key);
			}

		}

		categories.close();

	}

	/**
	 * Returns a list (ArrayList<Long>) of selected categories
	 * 
	 * @param c
	 * @return
	 */
	public static ArrayList<Long> getSelected(Context c) {

		// Categories
		ArrayList<Long> categories = new ArrayList<Long>();

		// Prefs
		Prefs prefs = Prefs.getInstance(c);

		// Pref name
		long mapRegionSerial = MapRegion.getCurrentMapRegionSerial(c);

		// Saved string
		String categoriesString = prefs
				.get(PREF_NAME + mapRegionSerial, "");

		// Without this check an empty string would split into one empty token, and Long.valueOf
		// would throw on it.
		if (categoriesString.length() > 0) {

			String categoriesFromPreference[] = categoriesString.split(",");

			for (int i = 0; i < categoriesFromPreference.length; i++) {

				// Each token must be a plain number; any other text throws NumberFormatException.
				categories.add(Long.valueOf(categoriesFromPreference[i]));
			}

		}

		return categories;

	}

	/**
	 * Clear selection
	 * 
	 * @param c
	 */
	public static void clearSelection(Context c) {
		// Only the current map region's selection is cleared, since the preference key is per
		// region.
		setSelected(c, new ArrayList<Long>());
	}

	/**
	 * Set selection
	 * 
	 * @param c
	 */
	public static void setSelected(Context c, ArrayList<Long> categories) {

		// Prefs
		Prefs prefs = Prefs.getInstance(c);

		// Transform into a string
		String categoriesString = ArrayUtil.joinArrayList(categories, ",");

		// Pref name
		long mapRegionSerial = MapRegion.getCurrentMapRegionSerial(c);

		// The key is PREF_NAME followed by the region serial, e.g. region 3 gives "...SELECTED3";
		// getSelected reads the same key and splits on ",".
		prefs.put(PREF_NAME + mapRegionSerial, categoriesString);

	}

}
