package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.fragments.Navigation_Activity_Fragment;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for objects: Event, Index, Venue - reachable through network of
 * links.
 * 
 * Class provides access to the name and related objects: e.g. parent, related
 * children, category and categories
 * 
 * Subclasses must implement the 'do_hydrate' which is called upon first access
 * of a field.
 * 
 * class followed 'lazy loading' pattern
 */
public abstract class DataObject {

	/**
	 * Sentinel for "no row" and, in discover queries, for "no top filter".
	 */
	public static final int NO_SERIAL = -1;

	public static final String VIRTUAL_COLUMN_VIDEO_LINK = "video_link";
	public static final String VIRTUAL_COLUMN_MUSIC_LINK = "music_link";
	public static final String VIRTUAL_COLUMN_TABLE_NAME = "table_name";

	public static final String KEY_NAME = "name";
	public static final String KEY_SERIAL = "serial";

	protected int mSerial;
	/**
	 * Objects built by the no-argument constructor start hydrated, so do_hydrate() never runs for
	 * them.
	 */
	boolean mHydrated = false;

	protected String mName;
	protected String mPicture_url;
	protected String mPicture_big_url;

	/**
	 * Object with no database row; serial is NO_SERIAL.
	 */
	protected DataObject() {
		mHydrated = true;
		mSerial = NO_SERIAL;
	}

	/**
	 * Construct for the serial
	 */
	@Deprecated
	public DataObject(int serial) {
		mSerial = serial;
	}

	/**
	 * Construct for the serial
	 */
	public DataObject(long serial) {
		// Narrowing cast keeps only the low 32 bits of the serial.
		mSerial = (int) serial;
	}

	/**
	 * A method to format a String containing any values of this object.
	 * Expects a string in the format of '{:table_name.column_name:}' or
	 * '{:column_name:}.
	 * 
	 * '{:table_name.column_name:}' is the pattern for related objects; only
	 * 'event' values of an event_type object are resolved.
	 * '{:column_name:}' is the pattern for this object.
	 * 
	 * If you want table name from the object use the getTableName() method.
	 * 
	 * Example: 'Document data version is {:os.ver:} created on {:created:}.'
	 * Any values detected will be replaced.
	 * 
	 * @param context Current context
	 * @param formattedString Pattern string
	 * @param trimText Map to trim text from field value before replacing.
	 */
	public String formatObjectValues(Context context,
			String formattedString, Map<String, String> trimText) {
		return formatObjectValues(context, formattedString, this,
				trimText);
	}

	/**
	 * A static method to format a String containing any values of this object.
	 * Expects a string in the format of '{:table_name.column_name:}' or
	 * '{:column_name:}.
	 * 
	 * '{:table_name.column_name:}' is the pattern for related objects; only
	 * 'event' values of an event_type object are resolved.
	 * '{:column_name:}' is the pattern for this object.
	 * 
	 * If you want table name from the object use the getTableName() method.
	 * 
	 * Example: 'Document data version is {:os.ver:} created on {:created:}.'
	 * Any values detected will be replaced.
	 * 
	 * @param context Current context
	 * @param formattedString Pattern string
	 * @param object The data object to use the values from.
	 * @param trimText Map to trim text from field value before replacing.
	 */
	public static String formatObjectValues(Context context,
			String formattedString, DataObject object,
			Map<String, String> trimText) {

		// Define the pattern to search for: {:column_name:} and {:table_name.column_name:}
		final String columnPattern = "(\\w+\\.?\\w*)";
		// Captures word characters with at most one dot, e.g. "{:created:}" gives "created" and
		// "{:os.ver:}" gives "os.ver".
		Pattern p = Pattern.compile("\\{:" + columnPattern + ":\\}");
		Matcher matcher = p.matcher(formattedString);

		// The matcher walks the original text while formattedString is rebuilt. String.replace
		// swaps every occurrence of a placeholder at once, so a repeated placeholder matches again
		// later but finds nothing left to replace.
		while (matcher.find()) {

			String fullPattern = matcher.group();
			String column = fullPattern.replace("{:", "").replace(":}", "");

			// Table_name specified
			if (column.indexOf(".") != -1) {

				String[] splitPattern = column.split("\\.");
				// A pattern like "{:os.:}" matches the regex, but "os.".split yields one element
				// because trailing empty strings are dropped, so it is skipped and left in the
				// text.
				if (splitPattern.length != 2) {
					continue;
				}

				String related_table_name = splitPattern[0];
				String related_column_name = splitPattern[1];

				String replacedText = "";

				// The object is a event_type
				if (object.getTableName().equals("event_type")) {
					// Only "event" columns of an event_type object are resolved. Every other
					// table.column placeholder stays in the output unchanged.
					if (related_table_name.equals("event")) {
						// The cast relies on the event_type table being represented by Index, as
						// getObject() maps it.
						Index eventType = (Index) object;
						long first_event_serial = eventType
								.firstEventSerial();

						// With no first event (serial <= 0) the placeholder is left in place
						// rather than blanked.
						if (first_event_serial > 0) {

							Event event = new Event(first_event_serial);
							replacedText = event.getString(related_column_name);
							replacedText = replacedText == null ? "" : replacedText;
							
							// Trim replaced text if needed
							if (trimText != null) {
								// Trim keys are the full placeholder body, e.g. "event.name", not
								// just the column.
								String valueToRemove = trimText.get(column);
								if (!TextUtils.isEmpty(valueToRemove)) {
									// The value is used as a regular expression, so characters
									// like '.' or '(' have regex meaning.
									replacedText = replacedText.replaceAll(
											valueToRemove, "");
								}
							}
							
							formattedString = formattedString.replace(fullPattern, replacedText);
						}
					}
				}
			}

			// Get field from the object's table
			else {
				// If the field don't exist in this table then continue to next
				// field
				if (!SqliteDB.fieldExists(Database.getDB(context),
						object.getTableName(), column)) {
					continue;
				}

				String replacedText = object.getString(column);
				replacedText = replacedText == null ? "" : replacedText;

				// Trim replaced text if needed
				if (trimText != null) {
					String valueToRemove = trimText.get(column);
					if (!TextUtils.isEmpty(valueToRemove)) {
						replacedText = replacedText.replaceAll(valueToRemove,
								"");
					}
				}
				// Replace fullPattern with value from the object.
				formattedString = formattedString.replace(fullPattern,
						replacedText);
			}
		}
		return formattedString;
	}

	/** Return the id */
	public int serial() {
		return mSerial;
	}

	/**
	 * The flag is set before do_hydrate(), so accessors called from inside do_hydrate() do not
	 * recurse. If do_hydrate() throws, the object still counts as hydrated.
	 */
	protected void hydrate() {
		if (!mHydrated) {
			mHydrated = true;
			do_hydrate();
		}
	}

	protected abstract void do_hydrate();

	/** The name of this objects table in the sql database */
	public abstract String getTableName();

	/** Check if object exist in database */
	public boolean exist() {
		// Relies on getInt returning the default when no row has this serial.
		return getInt(KEY_SERIAL, NO_SERIAL) != NO_SERIAL;
	}

	/** Object name */
	public String name() {
		hydrate();
		return mName;
	}

	/** Object subtitle */
	public String subtitle() {
		return getString("subtitle", "");
	}

	/** The picture URL */
	public String picture_url() {
		hydrate();
		return mPicture_url;
	}

	/**
	 * Get the picture bitmap. Will attempt to download from remote url if not
	 * locally cached.
	 */
	public Bitmap picture(String url, FileCache.Listener listener) {
		return ImageUtil.getBitmapFromUrl(url,
				listener);
	}

	/**
	 * Get the picture bitmap. Will attempt to download from remote url if not
	 * locally cached.
	 * 
	 * @param listener
	 *            - attach a listener to download operation
	 */
	public Bitmap picture(FileCache.Listener listener) {
		return picture(picture_url(), listener);
	}

	/** The picture URL for big size image */
	public String picture_big_url() {
		hydrate();
		return mPicture_big_url;
	}

	@SuppressWarnings("deprecation")
	public void picture_big(Context context, FileCache.ListenerBitmap listener) {
		ImageUtil.loadBitmapFromUrl(context, picture_big_url(), false, 0,
				listener);
	}

	/** Check if object is marked as favorite */
	public boolean isFavorite(Context context) {
		return false;
	}

	public void setFavorite(Context context) {
	}

	public void removeFavorite(Context context) {

	}

	/** Toggle favorite for this object */
	@Deprecated
	public boolean invertFavorite(Context context) {
		return false;
	}

	public String getType() {
		return "DataObject";
	}

	public String getTypeShort() {
		return "do";
	}

	public int moveToNextStatus(Context context,
			int shareMode) {
		return 0;
	}

	public SqlCursorLoader getDataExtensionsByKeyCursorLoader(Context context,
			String key) {
		SqlQuery sqlQuery = getDataExtensionsByKeySqlQuery(context, key);

		SqlCursorLoader sqlCursorLoader = new SqlCursorLoader(context, sqlQuery);
		return sqlCursorLoader;
	}

	/**
	 * Get SqlQuery for data extensions
	 */
	protected SqlQuery getDataExtensionsByKeySqlQuery(Context context,
			String key) {
		SqlQuery sqlQuery = new SqlQuery();
		sqlQuery.sqlAppend("SELECT sort_order as "
				+ BaseColumns._ID
				+ ", value, title, subtitle,"
				+ " link, picture_url, table_name, serial_ref "
				+ "FROM data_extensions "
				+ "WHERE key = ? AND table_name = ? AND serial_ref = ? "
				+ "ORDER BY sort_order");
		sqlQuery.sqlArgsAppend(key);
		sqlQuery.sqlArgsAppend(getTypeShort());
		// Rows are matched by getTypeShort(), so a subclass must return its own short type to find
		// its extensions. The base value is "do".
		sqlQuery.sqlArgsAppend(Integer.toString(serial()));

		return sqlQuery;
	}

	/**
	 * Check if data extensions table contain any row with this key.
	 */
	public boolean hasDataExtensionByKey(Context context,
			String key) {

		SqlQuery sqlQuery = getDataExtensionsByKeySqlQuery(context, key);

		Cursor cur = Database.getDB(context).query(sqlQuery);

		boolean hasKey = false;

		if (cur != null) {
			if (cur.getCount() > 0) {
				hasKey = true;
			} else {
				hasKey = false;
			}
			cur.close();
		}

		return hasKey;
	}

	/**
	 * Get first encountered data extension with this key. Value is from column
	 * 'value'.
	 */
	public String getDataExtensionByKey(Context context,
			String key) {
		SqlQuery sqlQuery = getDataExtensionsByKeySqlQuery(context, key);

		Cursor cur = Database.getDB(context).query(sqlQuery);

		String dataExtensionString = null;

		if (cur != null) {
			if (cur.moveToFirst()) {
				// Column 1 is "value"; column 0 is sort_order aliased as _id.
				dataExtensionString = cur.getString(1);
			}
			cur.close();
		}

		return dataExtensionString;
	}

	public Cursor getAllDataExtensionsCursor(Context context) {

		SqlQuery sqlQuery = getAllDataExtensionsSqlQuery();
		// The caller owns the returned cursor and must close it.
		return Database.getDB(context).query(sqlQuery);
	}

	protected SqlQuery getAllDataExtensionsSqlQuery() {
		SqlQuery sqlQuery = new SqlQuery();
		sqlQuery.sqlAppend("SELECT sort_order as "
				+ BaseColumns._ID
				+ ", key, value, title, subtitle,"
				+ " link, picture_url, table_name, serial_ref "
				+ "FROM data_extensions "
				+ "WHERE table_name = ? AND serial_ref = ? " + "ORDER BY sort_order");
		sqlQuery.sqlArgsAppend(getTypeShort());
		sqlQuery.sqlArgsAppend(Integer.toString(serial()));
		
		return sqlQuery;
	}
	
	public String original_serial() {
		return getString("original_serial");
	}

	/**
	 * Unknown types give null. A null type throws NullPointerException.
	 */
	public static DataObject getObject(String type, int serial) {
		DataObject object = null;
		if (type.equals("event")) {
			object = new Event(serial);
		} else if (type.equals("event_type")) {
			object = new Index(serial);
		} else if (type.equals("venue")) {
			object = new Venue(serial);
		} else if (type.equals("attendee")) {
			object = new Attendee(serial);
		} else if (type.equals("advertising_banners")) {
			object = new Ad(serial);
		}
		return object;
	}

	public String getString(String column) {
		return getString(column, null);
	}

	public String getString(String column,
			String default_value) {
		hydrate();

		return getString(column, default_value, getTableName(), mSerial);
	}

	public static String getString(String column,
			String default_value, String table, int serial) {

		String string = Database.getDB().getString(table,
				column, "serial = ?",
				new String[] { String.valueOf(serial) }, null, null, null,
				default_value);

		// Falls back to the default again if the lookup itself returned null.
		if (string == null) {
			string = default_value;
		}

		return string;
	}

	public Integer getInt(String column,
			Integer default_value) {

		return Database.getDB().getInt(getTableName(), column,
				"serial = ?", new String[] { String.valueOf(mSerial) },
				null, null, null, default_value);
	}

	public Bitmap getImage(String column) {
		Bitmap bmp = null;
		byte[] data;
		data = Database.getDB().getBlob(getTableName(), column, "serial = ?",
				new String[] { String.valueOf(mSerial) }, null, null, null);
		if (data != null) {
			try {
				// Catching Throwable also covers OutOfMemoryError from large images. Any failure
				// yields null.
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (Throwable t) {
				Logger.e(getClass().getSimpleName() + ".getImage(" + column + ")", t.toString());
			}
		}
		return bmp;
	}

	/** Run an SQL query and get the answer as an ASCII String */
	public static String db_ascii(String sql, String default_value) {
		return db_ascii(sql, default_value, "");
	}

	/**
	 * Run an SQL query and get the answer as an ASCII String
	 * 
	 * @param default_value
	 *            - the value to return in case the result of the query is null
	 * @param default_empty_value
	 *            - the value to return in case the result of the query is empty
	 *            string
	 */
	public static String db_ascii(String sql, String default_value,
			String default_empty_value) {
		String result = Database.getDB().getString(sql);
		if (result == null) {
			result = default_value;
		} else if (result.equals("")) {
			// Null and empty results are told apart. The two-argument form maps empty to "".
			result = default_empty_value;
		}
		return result;
	}

	/** Run an SQL query and get the answer as an UTF-8 String */
	static String db_utf8(String sql, String default_value) {
		String result = Database.getDB().get_utf8(sql);
		return result != null ? result : default_value;
	}

	/** Run an SQL query and get the answer as a Double */
	static Double db_double(String sql, Double default_value) {
		Double result = Database.getDB().get_double(sql);
		return result != null ? result : default_value;
	}

	/** Run an SQL query and get the answer as an Integer */
	public static int db_int(String sql, int default_value) {
		Double result = Database.getDB().get_double(sql);
		// intValue truncates toward zero, e.g. 2.9 becomes 2 and -2.9 becomes -2.
		return result != null ? result.intValue() : default_value;
	}

	/** Run an SQL query and get the answer as an Boolean */
	boolean db_boolean(String sql, boolean default_value) {
		Double result = Database.getDB().get_double(sql);
		// Only exactly 1 is true; 2 or 0.5 are false.
		return result != null ? (result.doubleValue() == 1) : default_value;
	}

	/** Run an SQL query and get the answer as an Byte[] */
	byte[] db_blob(String sql) {
		return Database.getDB().get_blob(sql);
	}

	public static Bitmap bitmapFromBlob(byte[] data) {
		Bitmap b = null;
		if (data != null) {
			// Unlike getImage, decode errors here propagate to the caller.
			b = BitmapFactory.decodeByteArray(data, 0, data.length);
		}

		return b;
	}

	/** Run an SQL query and get the answer as an Bitmap */
	public Bitmap db_image(String sql) {
		Bitmap bmp = null;
		byte[] data;
		data = Database.getDB().get_blob(sql);
		if (data != null) {
			try {
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (Throwable t) {
				Logger.e(getClass().getSimpleName() + ".db_image(" + sql + ")", t.toString());
			}
		}
		return bmp;
	}

	/////////////////////////////////////////////////////////////////

	/** Query for the parent objects (of the known type) */
	public SqlCursorLoader parentCursorLoader(Context context) {

		SqlQuery sqlQuery = new SqlQuery();
		sqlQuery.sqlAppend("SELECT DISTINCT ");

		// The branch is chosen by getType(). Each branch has a single ? that is bound by the
		// serial appended after the branches.
		if (getType().equals("event")) {
			sqlQuery.sqlAppend(Event.getProjectionEvents()
					.columnsSql());
			sqlQuery.sqlAppend(" FROM event");
			sqlQuery.sqlAppend(" JOIN event_event_links "
					+ "ON event_event_links.event_parent = event.serial");
			sqlQuery.sqlAppend(" LEFT JOIN venue "
					+ "ON event.venue = venue.serial");
			sqlQuery.sqlAppend(" LEFT JOIN venue AS main_parent "
					+ "ON venue.venue_main_ref = main_parent.serial");
			sqlQuery.sqlAppend(" WHERE event_event_links.event_child = ?");
		} else if (getType().equals("event_type")) {
			sqlQuery.sqlAppend(Index.PROJECTION_INDEX.columnsSql());

			sqlQuery.sqlAppend(" FROM event_type"
					+ " JOIN event_type_event_type_links"
					+ " ON event_type_event_type_links.event_type_parent = event_type.serial"
					+ " LEFT JOIN event_type_event_type_category_links"
					+ " ON event_type.serial=event_type_event_type_category_links.event_type"
					+ " LEFT JOIN event_type_category"
					+ " ON event_type_category.serial=event_type_event_type_category_links.event_type_category"
					+ " WHERE event_type_event_type_links.event_type_child = ?"
					+ " GROUP BY event_type.serial");

		} else if (getType().equals("venue")) {
			// Returns only the parent serial as _id, and no row when parent_ref is 0 or lower.
			sqlQuery.sqlAppend("venue.parent_ref _id");

			sqlQuery.sqlAppend(" FROM venue");
			sqlQuery.sqlAppend(" WHERE venue.serial = ?");
			sqlQuery.sqlAppend(" AND venue.parent_ref > 0");
		}

		sqlQuery.sqlArgsAppend(Integer.toString(serial()));

		SqlCursorLoader sqlCursorLoader = new SqlCursorLoader(context, sqlQuery);

		return sqlCursorLoader;
	}

	/** Query for the related objects (of the known type) */
	public SqlCursorLoader relatedCursorLoader(Context context) {

		String sql = null;
		String[] args = null;
		if (getType().equals("event")) {
			// The CSV goes straight into the IN list, so it must hold only serials, e.g. "12,15".
			String csv = ((Event) this).related();
			if (!TextUtils.isEmpty(csv)) {
				sql = "SELECT " + Event.getProjectionEvents()
						.columnsSql()
						+ " FROM event "
						+ "LEFT JOIN venue ON event.venue = venue.serial "
						+ "LEFT JOIN venue AS main_parent "
						+ "ON venue.venue_main_ref = main_parent.serial "
						+ "WHERE event.serial IN (" + csv + ") "
						+ " ORDER BY event.time_start";
			}
		} else if (!getType().equals("event_type")) {
			if (getType().equals("venue")) {
				if (SqliteDB.tableExists(
						context,
						Database.getDB(context),
						"venue_related_venue_links")) {
					// ?1 is a numbered parameter bound to args[0].
					sql = "select related_venue as _id from venue_related_venue_links where venue = ?1";
					args = new String[] { Integer.toString(serial()) };
				}
			}
		}

		// Callers must handle null when no related query applies.
		return sql != null ? new SqlCursorLoader(context,
				Database.getDB(context).getSQLiteDatabase(), sql, args)
				: null;
	}

	/** Run an SQL query to find the venue of an object */
	public SqlCursorLoader venueCursorLoader(Context context) {
		SqlQuery sqlQuery = new SqlQuery();

		if (getType().equals("event")) {
			sqlQuery.sqlAppend("SELECT event.venue AS _id "
					+ " FROM event WHERE event.serial = ?");
		} else if (getType().equals("event_type")) {
			sqlQuery.sqlAppend("SELECT event_type.venue_ref AS _id "
					+ " FROM event_type WHERE event_type.serial = ?");
		}
		sqlQuery.sqlArgsAppend(Integer.toString(serial()));

		return new SqlCursorLoader(context, sqlQuery);
	}

	/**
	 * Run an SQL query to find the categories of the known type that are
	 * associated with this object
	 * 
	 * serial, name, picture_url
	 */
	public SqlCursorLoader categoriesCursorLoader(Context context) {

		// Set table names and columns
		String links_table, cat_table, cat_column, obj_column;
		if (getType().equals("event")) {
			links_table = "event_event_category_links";
			cat_table = "event_category";
			cat_column = "event_category";
			obj_column = "event";
		} else if (getType().equals("event_type")) {
			links_table = "event_type_event_type_category_links";
			cat_table = "event_type_category";
			cat_column = "event_type_category";
			obj_column = "event_type";
		} else {
			// Any other type uses the venue category tables
			links_table = "venue_venue_category_links";
			cat_table = "venue_category";
			cat_column = "venue_category";
			obj_column = "venue";
		}

		SqlQuery sqlQuery = new SqlQuery();

		// "num" counts link rows per category. DISTINCT together with GROUP BY gives one row per
		// category.
		sqlQuery.sqlAppend("SELECT DISTINCT cat.serial AS _id"
				+ ", count(links." + obj_column + ") as num"
				+ ", cat.name, cat.picture_url FROM "
				+ links_table
				+ " links JOIN "
				+ cat_table
				+ " cat ON links."
				+ cat_column
				+ " = cat.serial"
				+ " WHERE links."
				+ obj_column
				+ " = ?1"
				+ " GROUP BY cat.serial "
				+ " ORDER BY cat.sort_order ASC, cat.name COLLATE NOCASE ASC");

		sqlQuery.sqlArgsAppend(Integer.toString(serial()));

		SqlCursorLoader sqlCursorLoader = new SqlCursorLoader(context, sqlQuery);
		return sqlCursorLoader;
	}

	/** A comma seperated list of the names of linked categories */
	public String categoriesCSV(Context context) {
		// Set table names and columns
		String links_table, cat_table, cat_column, obj_column;
		if (getType().equals("event")) {
			links_table = "event_event_category_links";
			cat_table = "event_category";
			cat_column = "event_category";
			obj_column = "event";
		} else if (getType().equals("event_type")) {
			links_table = "event_type_event_type_category_links";
			cat_table = "event_type_category";
			cat_column = "event_type_category";
			obj_column = "event_type";
		} else {
			// Any other type uses the venue category tables
			links_table = "venue_venue_category_links";
			cat_table = "venue_category";
			cat_column = "venue_category";
			obj_column = "venue";
		}

		SqlQuery sqlQuery = new SqlQuery();

		// group_concat joins names with ", ". With no linked categories there is no row, so the
		// result comes from getString's empty-result handling.
		sqlQuery.sqlAppend("SELECT group_concat(cat.name, ', ')"
				+ " FROM " + links_table + " links"
				+ " JOIN " + cat_table + " cat"
				+ " ON links." + cat_column + " = cat.serial"
				+ " WHERE links." + obj_column + " = ?1"
				+ " GROUP BY links." + obj_column
				+ " ORDER BY cat.sort_order ASC, cat.name COLLATE NOCASE ASC");

		sqlQuery.sqlArgsAppend(Integer.toString(serial()));

		return Database.getDB(context).getString(sqlQuery);
	}

	public static String buildShareAppPictureUrl(Context context) {
		String pid = com.selbero.azimov.model.Model
				.getPid(context);
		String cid = context.getString(R.string.cid);

		// Placeholder URL built from the cid string resource and the pid.
		return "http://media.example/data/stories/" + cid + "/" + pid
				+ "/resources/PlaceholderGeneric.png";
	}

	public String buildSharePictureUrl(Context context) {
		// Preference order: big picture, then small picture, then the generic app placeholder.
		String pic = picture_big_url();
		if (TextUtils.isEmpty(pic)) {
			pic = picture_url();
		}
		if (TextUtils.isEmpty(pic)) {
			pic = buildShareAppPictureUrl(context);
		}

		return pic;
	}

	public String getGroupMeMessage(Context context) {
		return ShareUtil.buildShareString(context,
				"SEMANTICS_detail_groupme_msg", this);
	}

	public String getTwitterMessage(Context context) {
		return ShareUtil.buildShareString(context,
				"SEMANTICS_detail_"+getShareSemanticsType()+"_twitter_msg_body", this);
	}

	public String getEmailSubject(Context context) {
		return ShareUtil.buildShareString(context,
				"SEMANTICS_detail_"+getShareSemanticsType()+"_email_msg_subject", this);
	}

	public String getEmailMessage(Context context) {
		return ShareUtil.buildShareString(context,
				"SEMANTICS_detail_"+getShareSemanticsType()+"_email_msg_body", this);
	}
	
	public String getSmsMessage(Context context) {
		return ShareUtil.buildShareString(context,
				"SEMANTICS_detail_"+getShareSemanticsType()+"_sms_msg_body", this);
	}

	public String getFacebookMessage(Context context) {
		return ShareUtil.buildShareString(context,
				"SEMANTICS_detail_"+getShareSemanticsType()+"_facebook_msg_description", this);
	}

	public String getFacebookTitle(Context context) {
		return ShareUtil.buildShareString(context,
				"SEMANTICS_detail_"+getShareSemanticsType()+"_facebook_msg_title", this);
	}

	public String getFacebookCaption(Context context) {
		return ShareUtil.buildShareString(context,
				"SEMANTICS_detail_"+getShareSemanticsType()+"_facebook_msg_caption", this);
	}

	public String getFacebookLink(Context context) {
		return ShareUtil.buildShareString(context,
				"SEMANTICS_detail_"+getShareSemanticsType()+"_facebook_msg_link", this);
	}
	
	public String getLinkedInMessage(Context context) {
		String linkedinMessage = ShareUtil.buildShareString(context,
				"SEMANTICS_detail_"+getShareSemanticsType()+"_linkedin_msg_description", this);
		
		// If linkedin not found, get linkedin from facebook.
		if (TextUtils.isEmpty(linkedinMessage)) {
			linkedinMessage = ShareUtil.buildShareString(context,
					"SEMANTICS_detail_"+getShareSemanticsType()+"_facebook_msg_description", this);
		}	
		return linkedinMessage;
	}

	public String getLinkedInTitle(Context context) {
		String linkedinTitle = ShareUtil.buildShareString(context,
				"SEMANTICS_detail_"+getShareSemanticsType()+"_linkedin_msg_title", this);
		// If linkedin not found, get linkedin from facebook.
		if (TextUtils.isEmpty(linkedinTitle)) {
			linkedinTitle = ShareUtil.buildShareString(context,
					"SEMANTICS_detail_"+getShareSemanticsType()+"_facebook_msg_title", this);
		}	
		return linkedinTitle;
	}

	public String getLinkedInLink(Context context) {
		String linkedinLink = ShareUtil.buildShareString(context,
				"SEMANTICS_detail_"+getShareSemanticsType()+"_linkedin_msg_link", this);
		// If linkedin not found, get linkedin from facebook.
		if (TextUtils.isEmpty(linkedinLink)) {
			linkedinLink = ShareUtil.buildShareString(context,
					"SEMANTICS_detail_"+getShareSemanticsType()+"_facebook_msg_link", this);
		}	
		return linkedinLink;
	}

	public String getShareSemanticsType() {
		// event_type maps to "index" in share keys, e.g.
		// "SEMANTICS_detail_index_email_msg_subject". Other types are lowercased.
		return getType().equals("event_type") ? "index"
				: getType().toLowerCase();
	}

	/** Get the objects to show in discovery */
	public static SQLiteCursor discoverObjects(int filter, SqliteDB db) {
		SQLiteCursor c = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT * FROM (");
			sql.append(getDiscoverQueryByTable(filter, "event",
					"e"));
			sql.append(" UNION ");
			sql.append(getDiscoverQueryByTable(filter, "event_type",
					"et"));
			sql.append(" UNION ");
			sql.append(getDiscoverQueryByTable(filter, "advertising_banners",
					null));
			// UNION needs every sub-select to yield the same nine columns. Duplicate rows are
			// dropped. Rows sort by discover_sort_order, ties are shuffled by RANDOM(), and at
			// most 250 are returned.
			sql.append(") ORDER BY discover_sort_order, RANDOM() LIMIT 250");

			// Any failure is logged and null is returned. The caller closes the cursor.
			c = (SQLiteCursor) db.query(sql.toString(), null);
		} catch (Throwable t) {
			Logger.e("EventObj.discoverObjects(topfilter_serial, db)", t);
		}
		return c;
	}

	private static String getDiscoverQueryByTable(int topfilter_serial,
			String tableName, String tableNameShort) {
		// Nine columns: type literal, serial, title, picture, color, video, music, size and sort
		// order.
		final ArrayList<String> columns = new ArrayList<String>(9);

		// Quoted table name as a literal column tells each row's source table apart after the
		// UNION.
		columns.add("'" + tableName + "'");
		columns.add("t.serial");

		if (tableName.equals("advertising_banners")) {
			columns.add("t.text");
			columns.add("t.picture_url");
			// NULL fillers keep banner rows at the same width as event rows.
			columns.add("NULL");
			columns.add("NULL");
			columns.add("NULL");
		} else {
			columns.add("t.name");
			columns.add("t.picture_big_url");
			columns.add("top_filter.color");
			columns.add("("
					+ getDataExtensionByKeyQuery("videos", "t.serial",
							tableNameShort)
					+ ") AS " + VIRTUAL_COLUMN_VIDEO_LINK);
			columns.add("("
					+ getDataExtensionByKeyQuery("music",
							"t.serial", tableNameShort)
					+ ") AS " + VIRTUAL_COLUMN_MUSIC_LINK);
		}
		// Discover size
		columns.add("t.discover_size");
		// Discover sort order
		columns.add("ifnull(t.discover_sort_order,999999) AS discover_sort_order");

		StringBuilder sb = new StringBuilder();

		sb.append("SELECT DISTINCT ").append(
				TextUtils.join(",", columns));
		sb.append(" FROM ").append(tableName).append(" AS t");
		if (!tableName.equals("advertising_banners")) {
			sb.append(" LEFT JOIN top_filter ON t.top_filter_ref = top_filter.serial");
		}
		// Negative sizes are excluded. A NULL size also fails the comparison and is excluded.
		sb.append(" WHERE t.discover_size >= 0");
		
		if (!tableName.equals("advertising_banners")) {
			// NO_SERIAL means no top filter. Banners are never filtered by top filter.
			if (topfilter_serial != NO_SERIAL) {
	
				sb.append(" AND t.top_filter_ref=")
						.append(topfilter_serial);
			}
	
			// Event and event_type rows appear only with a non-empty big picture.
			sb.append(" AND t.picture_big_url IS NOT NULL")
					.append(" AND t.picture_big_url <> ''");
		}

		return sb.toString();
	}

	/**
	 * Select subquery to retrieve external media url.
	 * 
	 * @param mediaType
	 *            data extension key
	 * @param serialReferencedColumn
	 *            column to be linked reference to.
	 * @param table_name
	 *            short table name of the referenced object
	 */
	protected static String getDataExtensionByKeyQuery(String mediaType,
			String serialReferencedColumn, String table_name) {

		StringBuilder sb = new StringBuilder();

		// ifnull prefers "value" over "link", and the lowest sort_order wins. Arguments are pasted
		// into the SQL, so mediaType and table_name must be plain literals without quotes.
		sb
				.append("SELECT ifnull(de.value,de.link) FROM data_extensions de")
				.append(" WHERE de.serial_ref = ").append(
						serialReferencedColumn).append(" AND de.table_name = '")
				.append(table_name).append("' AND de.key = '").append(mediaType)
				.append("' ORDER BY de.sort_order LIMIT 1");

		return sb.toString();
	}

	/** Find the enclosing Navigation_Activity_Fragment, or null */
	public static Fragment getNavigationFragment(Fragment parentFragment) {
		// Walks up the parent chain. Returns null when the starting fragment is not attached to an
		// activity, even if it is a Navigation_Activity_Fragment.
		Fragment f = parentFragment;
		if (f != null) {
			if (f.getActivity() != null) {
				do {
					if (f instanceof Navigation_Activity_Fragment) {
						return f;
					}
					f = f.getParentFragment();
				} while (f != null);
			}
		}

		return null;
	}
	
	public static void launchDetailsPage(Fragment parentFragment, Bundle args,
			Fragment fragmentDetails) {

		// parentFragment must be a Navigation_Activity_Fragment or this cast throws
		// ClassCastException. Its args bundle is copied, not modified.
		Bundle args_detail = new Bundle(
				((Navigation_Activity_Fragment) parentFragment)
						.getFragmentArgsBundle());

		// Remove previous details screen nav params if any
		args_detail
				.remove("com.selbero.azimov.model.Event.KEY_SERIAL");
		args_detail.remove("com.selbero.azimov.model.Index.KEY_SERIAL");
		args_detail.remove(DataObject.KEY_SERIAL);
		args_detail
				.remove("com.selbero.azimov.model.Attendee.KEY_SERIAL");
		args_detail
				.remove("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_BAR_TITLE");

		// Add calling fragment information
		args.putString("com.selbero.azimov.fragments.Navigation_Activity_Fragment.KEY_CALLING_FRAGMENT_CLASSNAME",
				parentFragment.getClass().getName());
		args.putBundle("com.selbero.azimov.fragments.Navigation_Activity_Fragment.KEY_CALLING_FRAGMENT_ARGS",
				parentFragment.getArguments());

		// Add new params to the bundle
		args_detail.putAll(args);

		// Put new params to the fragment arguments
		fragmentDetails.setArguments(args_detail);

		FragmentTransaction fragmentTransaction = null;

		// Dual pane replaces only the right pane in the parent's child manager. Otherwise the
		// whole content frame is replaced.
		if (Util.isTabletDualPane(parentFragment)) {
			fragmentTransaction = parentFragment.getChildFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.layout_right, fragmentDetails);
		} else {
			fragmentTransaction = parentFragment.getActivity()
					.getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.content_frame, fragmentDetails);
		}

		// Back-stack entry lets Back return to the calling screen.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * Get the preferred detail page style for the object.
	 */
	public String getDetailsDisplayType() {
		return getString("details_display_type");
	}

	/////////////////////////////////////////////////////////////////

	/** A pattern for querying lists of DataObjects (of the known type) */
	abstract static class ArrayQuery extends Query {
		ArrayQuery(String sql) {
			super(sql);
		}

		/**
		 * Errors are logged and whatever rows were read before the failure are returned. No match
		 * gives an empty array, never null.
		 */
		DataObject[] run(DataObject obj) {
			Vector<DataObject> v = new Vector<DataObject>();
			String signature = signature(obj);
			try {
				// One Query instance holds at most one cursor. The previous one is closed before
				// the next query, and the new cursor stays open in mCursor until the next reset()
				// or relink().
				reset();
				mCursor = Database.getDB().query(mSql, args(obj));
				while (mCursor.moveToNext()) {
					v.addElement(onRow(obj, mCursor));
				}
			} catch (Throwable t) {
				Logger.e(signature, t.toString());
			}
			DataObject[] result = new DataObject[v.size()];
			v.copyInto(result);
			return result;
		}

		abstract String[] args(DataObject obj);

		abstract DataObject onRow(DataObject obj, Cursor c) throws SQLException;

		abstract String signature(DataObject obj);
	} // end class ArrayQuery

	/** A base class for picture queries (of the known type) */
	abstract static class PictureQuery {
		final PictureBlobQuery blob_;
		final PictureUrlQuery url_;

		PictureQuery(String blob_sql, String url_sql) {
			final PictureQuery query = this;
			// Nested queries take their log signature from the outer query, e.g. "picture(42)".
			blob_ = (blob_sql == null) ? null : new PictureBlobQuery(blob_sql) {
				@Override
				String signature(DataObject obj) {
					return query.signature(obj);
				}
			};
			url_ = (url_sql == null) ? null : new PictureUrlQuery(url_sql) {
				@Override
				String signature(DataObject obj) {
					return query.signature(obj);
				}
			};
		}

		Bitmap placeholder(Context context, DataObject obj, FileCache.Listener listener) {
			return ImageUtil.drawableToBitmap(ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.GENERIC));
		}

		final String signature(DataObject obj) {
			return new StringBuffer("picture(").append(obj.serial()).append(
					")").toString();
		}

		final Bitmap run(Context context, DataObject obj, FileCache.Listener listener) {
			// Blob query wins whenever one was configured, even if it returns null; the url query
			// runs only when there is no blob query, and the placeholder only when neither exists.
			return (blob_ != null) ? (Bitmap) blob_.run(obj, listener)
					: ((url_ != null) ? (Bitmap) url_.run(obj, listener)
							: placeholder(context, obj, listener));
		}
	} // end class PictureQuery

	abstract static class PictureUrlQuery extends FieldQuery {
		PictureUrlQuery(String sql) {
			super(sql);
		}

		@Override
		Object onField(DataObject obj, Cursor c, FileCache.Listener listener)
				throws SQLException {
			Object result = null;
			String url = c.getString(0);
			if (url != null && !url.equals("")) {
				// May download the file. A null file gives a null bitmap.
				File f = FileCache.getInstance().getFile(url,listener);
				if (f != null) {
					try {
						result = BitmapFactory.decodeFile(f.getAbsolutePath());
					} catch (Throwable t) {
						Logger.e(signature(obj), t.toString());
					}
				}
			}
			return result;
		}

		@Override
		abstract String signature(DataObject obj);
	} // end class PictureUrlQuery

	abstract static class PictureBlobQuery extends FieldQuery {
		PictureBlobQuery(String sql) {
			super(sql);
		}

		@Override
		Object onField(DataObject obj, Cursor c, FileCache.Listener listener)
				throws SQLException {
			Object result = null;
			// A null blob gives null rather than a decode attempt.
			byte[] data = SqliteDB.blob(c, 0);
			if (data != null) {
				try {
					result = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (Throwable t) {
					Logger.e(signature(obj), t.toString());
				}
			}
			return result;
		}

		@Override
		abstract String signature(DataObject obj);
	} // end class PictureBlobQuery

	/** A base class for field queries */
	abstract static class FieldQuery extends Query {
		FieldQuery(String sql) {
			super(sql);
		}

		String[] args(DataObject obj) {
			return new String[] { Integer.toString(obj.serial()) };
		}

		Object run(DataObject obj, FileCache.Listener listener) {
			Object result = null;
			String signature = signature(obj);
			Date timeStart = new Date();

			try {
				reset();
				mCursor = Database.getDB().query(mSql, args(obj));
				// Only the first row is used. No row gives null.
				if (mCursor.moveToFirst()) {
					result = onField(obj, mCursor, listener);
				}
			} catch (Throwable t) {
				Logger.e(signature, t.toString());
			}

			return result;
		}

		abstract Object onField(DataObject obj, Cursor c, FileCache.Listener listener)
				throws SQLException;

		abstract String signature(DataObject obj);
	} // end class FieldQuery

	/** A base class for row queries (of the known type) */
	public abstract static class RowQuery extends Query {
		protected RowQuery(String sql) {
			super(sql);
		}

		protected String[] args(DataObject obj) {
			return new String[] { Integer.toString(obj.serial()) };
		}

		public void run(DataObject obj) {
			String signature = signature(obj);
			try {
				reset();
				mCursor = Database.getDB().query(mSql, args(obj));
				// With no row, onRow is not called and the object keeps its current fields.
				if (mCursor.moveToFirst()) {
					onRow(obj, mCursor);
				}
			} catch (Throwable t) {
				Logger.e(signature, t);
			}
		}

		protected abstract void onRow(DataObject obj, Cursor c)
				throws SQLException;

		protected abstract String signature(DataObject obj);
	} // class RowQuery

	/** Boilerplate code for queries */
	static class Query {
		/**
		 * Every Query ever constructed is registered here and never removed, so relink() reaches
		 * all of them.
		 */
		static final Vector<Query> INSTANCES = new Vector<Query>();

		/**
		 * Closes the open cursor of every registered query. Each later run() opens a fresh cursor,
		 * so nothing else needs to be rebuilt.
		 */
		static void relink() {
			int count = INSTANCES.size();
			for (int ii = 0; ii < count; ++ii) {
				INSTANCES.elementAt(ii).reset();
			}
		}

		protected final String mSql;
		protected Cursor mCursor;

		Query(String sql) {
			mSql = sql;
			INSTANCES.addElement(this);
		}

		/**
		 * Safe to call repeatedly; it does nothing once the cursor is cleared.
		 */
		public final void reset() throws SQLiteException {
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
		}
	}
}
