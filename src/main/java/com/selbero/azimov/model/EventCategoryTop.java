/*
 * Wraps one event_category row as a DataObject and adds its top_category, a grouping above
 * individual categories. Getters call hydrate before returning fields, and HYDRATE_QUERY fills
 * them from four columns. The query methods return cursors over the whole table, grouped or
 * filtered by top category or top filter; on error they log and return null, except
 * event_categories_types, which returns 0.
 */
package com.selbero.azimov.model;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;

import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqliteDB;

public final class EventCategoryTop extends DataObject {
	//{{CONSTANTS
	private static final String TAG = "EventCategory";
    /**
     * This is the same table as in EventCategory; this class only reads it differently.
     */
    private static final String TABLE_NAME = "event_category";
	//}}CONSTANTS

	//{{DATABASE PERSISTANCE

	static final DataObject.RowQuery HYDRATE_QUERY = new DataObject.RowQuery(
			"SELECT name, picture_url, top_filter_ref, top_category FROM "
					+ TABLE_NAME + " WHERE serial = ?1") {
		protected String signature(final DataObject obj) {
			return new StringBuffer("hydrate( ").append(obj.serial()).append(
					" )").toString();
		}

		protected void onRow(final DataObject obj, final Cursor data)
				throws SQLException {
			final EventCategoryTop event_category = (EventCategoryTop) obj;
			// Columns are read by position: name, picture_url (a NULL stays null), top_filter_ref,
			// top_category.
			event_category.mName = data.getString(0);
            event_category.mPicture_url = SqliteDB.string(data, 1, null);
			event_category.top_filter_ref_ = data.getInt(2);
			event_category.top_category_ = data.getString(3);
		}
	};

	//}}DATABASE PERSISTANCE

	public EventCategoryTop() {
	}	

	public EventCategoryTop(final int serial) {
		super(serial);
	}

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

	//{{JAVA

	@Override
	protected final void do_hydrate() {
		HYDRATE_QUERY.run(this);
	}
	
 	
 	//top_filter_serial
 	private int top_filter_ref_;
 	public final int top_filter_ref() {
 		hydrate();
 		return top_filter_ref_;
 	}
 	
 	//top_category
 	private String top_category_;
 	public final String top_category() {
 		// hydrate runs before the field is read so it holds the loaded value.
 		hydrate();
 		return top_category_;
 	}
 	
 	//descripton
    public String description() {
        return getString("description");
    }
    public String picture_url() {
        // Reads from the database on every call rather than from the hydrated picture field, with
        // null passed as the fallback.
        return db_ascii("SELECT picture_url FROM event_category WHERE serial = " + serial(), null);
    }
 	
 	//event_categories
	// Get the list of categories
	//
	// @param top_filter_serial Filter serial, -1 for all
	// @return A list the event categories
	public final SQLiteCursor event_categories(final int top_filter_serial) {
		SQLiteCursor event_category = null;
		try {

            // "1" keeps every row when top_filter_serial is -1; a value of 7 gives
            // top_filter_ref=7.
            String top_filter_query = "1";
            if (top_filter_serial != -1) {
                top_filter_query = "top_filter_ref=" + top_filter_serial;
            }

			// Ordering by top_category and then name returns the categories of one group together.
			event_category = (SQLiteCursor) Database
                .getDB()
                .query(
                        "SELECT serial AS _id, top_category " +
                            " FROM "+ TABLE_NAME +" WHERE " + top_filter_query + " ORDER BY top_category, name");

		} catch (final Throwable t) {
			Logger.e("EventCategory.event_categories( " + serial() + " )", t.toString());
		}

		return event_category;
	}


	//event_categories_types
	// Returns the number of event types linked to this category
	//
	// @return The number of event types
	 public final int event_categories_types() {
		int nb_event_types = 0;
		SQLiteCursor get_nb_event_cat_types;
		try {
			get_nb_event_cat_types = (SQLiteCursor) Database.getDB().query(
					"SELECT COUNT(event_type) FROM event_categories_types_link " +
						"WHERE event_category = " + serial());

			// COUNT returns one row, so the loop reads one value; errors are logged and 0 is
			// returned.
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
			// DISTINCT covers all three columns, so a top_category linked to two top filters
			// appears twice; count is the number of categories with that top_category.
			event_category_top = (SQLiteCursor) Database
					.getDB()
					.query(
							"SELECT DISTINCT(ec.top_category), (SELECT COUNT(ecc.serial) FROM event_category ecc WHERE ec.top_category=ecc.top_category) AS count, top_filter_ref FROM event_category AS ec " +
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
					"SELECT name, serial FROM event_category WHERE top_category LIKE '" + escaped_top_category 
							+ "' ORDER BY 1");
		} catch (final Throwable e) {
			Logger.e("EventCategory.event_categories_name()", e.toString());
		}

		return event_category_name_top;
	}

	public final SQLiteCursor event_categories_serial() {
		SQLiteCursor event_category_serial = null;
		try {
			// Returns every serial in the table, in no set order.
			event_category_serial = (SQLiteCursor) Database.getDB().query(
					"SELECT serial FROM event_category");

		} catch (final Throwable e) {
			Logger.e("EventCategory.event_categories_serial()", e.toString());
		}

		return event_category_serial;
	}

    //}}JAVA

}
