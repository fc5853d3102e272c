package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.table.VenueTable;
import com.selbero.azimov.services.UrbanAirship;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;

import java.util.Date;
import java.util.List;

/**
 * Manages venues favorites
 * 
 */
public class VenueFavorites extends UserDataBase {
	/** DB TABLE * */
	public static final String TABLE_NAME = "VenueFavorites";

	/** DEBUG * */
	private static final String TAG = VenueFavorites.class.getSimpleName();

	/** DB COLUMN * */
	private static final String COL_ID = "_id";
	/**
	 * serial holds the venue serial; rows are always looked up by serial together with pid, except
	 * in updateVenueFromSyncMerge.
	 */
	private static final String COL_SERIAL = "serial";
	private static final String COL_PID = "pid";
	private static final String COL_NAME = "name";
	/**
	 * active is a favorite degree: 0 means un-favorited, 1 is the default favorite state, and
	 * higher values are further states set by moveToNextStatus. Queries treat any value >= 1 as
	 * favorited.
	 */
	private static final String COL_ACTIVE = "active";
	private static final String COL_TIMESTAMP = "timestamp";
	/**
	 * 0 marks a row whose change has not been sent yet; getUnSynchronised reads these rows and
	 * setSynchronised flips them to 1.
	 */
	private static final String COL_SYNCHRONISED = "synchronised";

	/** DB UPDATE v9a* */
	public static final String UPDATE_v9a = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
			+ VenueFavorites.COL_SYNCHRONISED + " INTEGER DEFAULT(0)";

	/** DB SQL * */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( "//
			+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "//
			+ COL_SERIAL + " INTEGER, "//
			+ COL_PID + " TEXT, "//
			+ COL_NAME + " TEXT, "//
			+ COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "//
			+ COL_ACTIVE + " INTEGER DEFAULT(1), "//
			+ COL_SYNCHRONISED + " INTEGER DEFAULT(0) )" + ";";

	/**
	 * Get all venue favorites of the current user
	 */
	public static Cursor getAllCursor(Context context) {
		SQLiteDatabase db = getDb(context);

		String[] columns = new String[] { COL_SERIAL, COL_TIMESTAMP, COL_ACTIVE, COL_SYNCHRONISED };
		// Returns rows in every state, deactivated ones (active 0) included, but only for the
		// current pid.
		return db.query(TABLE_NAME, columns, COL_PID + " = ?", new String[] { Model.getPid(context) }, null, null, null);
	}

	/**
	 * Determine if Venue is favorited
	 * 
	 * @param context
	 * @param venueId
	 * @return
	 */
	public static boolean isFavorite(Context context, int venueId) {
		SQLiteDatabase db = getDb(context);
		String venueIdStr = Integer.toString(venueId);

		// A deactivated row still exists with active 0, so the active >= 1 filter is what makes it
		// read as not favorite.
		Cursor c = db.query(TABLE_NAME, new String[] { COL_SERIAL }, COL_SERIAL + " = ? AND " + COL_PID
				+ " = ? AND " + COL_ACTIVE + " >= 1", new String[] { venueIdStr, Model.getPid(context) }, null, null,
				null);

		// check if value exists
		boolean follows = c.moveToFirst();

		c.close();

		return follows;
	}

	/**
	 * Get favorite status information for the given venue
	 * 
	 * @param context
	 * @param venueSerial
	 * @return
	 */
	public static int getFavoriteStatus(Context context, int venueSerial) {
		SQLiteDatabase db = getDb(context);
		String serialStr = Integer.toString(venueSerial);

		Cursor c = db.query(TABLE_NAME, new String[] { COL_ACTIVE }, COL_SERIAL + " = ? AND " + COL_PID + " = ? AND "
				+ COL_ACTIVE + " >= 1", new String[] { serialStr, Model.getPid(context) }, null, null, null);

		// Stays 0 when no active row exists, which is the same value a deactivated favorite
		// stores.
		int ret = 0;
		if (c.moveToFirst()) {
			ret = c.getInt(0);
		}

		c.close();

		return ret;
	}

	/**
	 * Get venue active state
	 * 
	 * @param context
	 * @return
	 */
	public static int getVenueActiveState(Context context, int venueSerial) {
		SQLiteDatabase db = getDb(context);

		String[] columns = new String[] { COL_ACTIVE };

		Cursor c = db.query(TABLE_NAME, columns, COL_SERIAL + " = ? AND " + COL_PID + " = ?", new String[] {
				Integer.toString(venueSerial), Model.getPid(context) }, null, null, null);

		// -1 means no row at all for this serial and pid, while 0 means a deactivated row.
		// addVenue relies on that difference to choose insert or update. If several rows match,
		// the last one read wins.
		int ret = -1;
		if (c != null) {
			while (c.moveToNext()) {
				ret = c.getInt(0);
			}

			c.close();
		}

		return ret;
	}

	/**
	 * Adds a venue to favorites list
	 * 
	 * @param context
	 *            Context
	 * @param venueSerial
	 *            Venue serial
	 */
	public static void addVenue(Context context, long venueSerial) {
		addVenue(context, new Venue(venueSerial));
	}

	/**
	 * Adds a venue to favorites list
	 * 
	 * @param context
	 *            Context
	 * @param venue
	 *            Venue
	 */
	public static void addVenue(Context context, Venue venue) {
		addVenue(context, venue, 0, 1, null);
	}

	/**
	 * Adds a venue to favorites list
	 * 
	 * @param context
	 *            Context
	 * @param venue
	 *            Venue
	 * @param synchronised
	 *            Set this venue as synchronised
	 * @param active
	 *            Favourite state. Default is one.
	 */
	public static void addVenue(Context context, Venue venue, int synchronised, int active, String activeTimestamp) {
		int id = venue.serial();
		String serial = String.valueOf(id);

		ContentValues values = new ContentValues();
		values.put(VenueFavorites.COL_SYNCHRONISED, Integer.valueOf(synchronised));
		values.put(VenueFavorites.COL_ACTIVE, Integer.valueOf(active));

		// A row is inserted only the first time a venue is added for this pid. Later adds update
		// that row, so re-favoriting never creates a duplicate.
		if (getVenueActiveState(context, venue.serial()) == -1) {
			// only track new venue favorites
			if (synchronised == 0) {
				// Rows written as already synchronised are not tagged; only first-time local
				// favorites are.
				UrbanAirship.addVenueTag(context, venue);
			}

			values.put(VenueFavorites.COL_SERIAL, serial);
			values.put(VenueFavorites.COL_PID, Model.getPid(context));
			values.put(VenueFavorites.COL_NAME, venue.name());

			// The timestamp is not set on insert, so the column default CURRENT_TIMESTAMP applies.
			getDb(context).insert(TABLE_NAME, null, values);
		} else {
			// Without an explicit timestamp, the update is stamped with the current time as a UTC
			// ISO string.
			values.put(VenueFavorites.COL_TIMESTAMP,
					(activeTimestamp == null ? DateUtil.getDatetimeAsUtcIsoString(new Date()) : activeTimestamp));

			getDb(context).update(TABLE_NAME, values, COL_SERIAL + " = ? AND " + COL_PID + " = ?",
					new String[] { serial, Model.getPid(context) });
		}
	}

	/**
	 * Updates values of the venue after a successful sync merge
	 * 
	 * @param context
	 * @param venueId
	 * @param active
	 * @param lastModified
	 */
	public static void updateVenueFromSyncMerge(Context context, int venueId, String active, String lastModified) {
		ContentValues values = new ContentValues();
		values.put(VenueFavorites.COL_PID, Model.getPid(context));
		// lastModified is parsed as ISO 8601 and re-written in the same UTC ISO form that local
		// writes use.
		String date = DateUtil.getDatetimeAsUtcIsoString(DateUtil.datetimeFromIso8601(lastModified));
		values.put(VenueFavorites.COL_TIMESTAMP, date);
		values.put(VenueFavorites.COL_ACTIVE, active);
		values.put(VenueFavorites.COL_SYNCHRONISED, 1);

		// This matches on serial and the current pid. If nothing matched, the same values plus the
		// serial are inserted, making this an upsert. Rows inserted here have no name.
		if (getDb(context).update(TABLE_NAME, values, VenueFavorites.COL_SERIAL + "=? AND " + VenueFavorites.COL_PID + " = ?",
				new String[] { String.valueOf(venueId), Model.getPid(context) }) == 0) {

			values.put(VenueFavorites.COL_SERIAL, venueId);
			getDb(context).insert(TABLE_NAME, null, values);
		}
	}

	/**
	 * Deactivate venue from favorites list
	 * 
	 * @param context
	 *            Context
	 * @param venueSerial
	 *            Venue serial
	 */
	public static void deactivateVenue(Context context, long venueSerial) {
		deactivateVenue(context, new Venue(venueSerial));
	}

	/**
	 * Deactivate venue from favorites list
	 * 
	 * @param context
	 *            Context
	 * @param venue
	 *            Venue
	 */
	public static void deactivateVenue(Context context, Venue venue) {
		// The row is kept rather than deleted, so the un-favorite can still be sent at sync and a
		// later addVenue updates it instead of inserting.
		ContentValues values = new ContentValues();
		values.put(VenueFavorites.COL_ACTIVE, "0");
		// deactivate means not active = unsynchronised
		values.put(VenueFavorites.COL_SYNCHRONISED, "0");
		values.put(VenueFavorites.COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));

		getDb(context).update(VenueFavorites.TABLE_NAME, values, VenueFavorites.COL_SERIAL + " = ? AND "
				+ VenueFavorites.COL_PID + " = ?", new String[] { String.valueOf(venue.serial()),
				Model.getPid(context) });
	}

	/**
	 * Invert the given venues favorite state
	 * 
	 * @param venueSerial
	 */
	public static void invertVenueFavorite(Context context, int venueSerial) {
		Venue venue = new Venue(venueSerial);
		invertVenueFavorite(context, venue);
	}

	/**
	 * Invert the given venues favorite state
	 * 
	 * @param venue
	 * 
	 * @return True if the venue has been favorited, false if un-favorited
	 */
	public static boolean invertVenueFavorite(Context context, Venue venue) {
		// if the venue is currently favorited, deactivate it
		if (isFavorite(context, venue.serial())) {
			deactivateVenue(context, venue);
			return false;
		} else {// otherwise activate it
			addVenue(context, venue);
			return true;
		}
	}

	/**
	 * Move a favourite to the next state
	 * 
	 * @param context
	 *            Context
	 * @param venue
	 *            Venue
	 * @param currentState
	 *            Favourite state to update
	 * @return Next state
	 */
	public static int moveToNextStatus(Context context, Venue venue, int currentState) {
		int nbStatus = UserData.getMaxFavoriteDegree();
		// This cycles through 0 .. max-1. With a max of 3 the states go 1 -> 2 -> 0 -> 1; with a
		// max of 2 it is a plain toggle. A max of 0 throws ArithmeticException.
		int nextFavoriteStatus = (currentState + 1) % nbStatus;

		if (nextFavoriteStatus == 0) {
			deactivateVenue(context, venue);
		} else if (nextFavoriteStatus == 1) {
			// State 1 goes through addVenue, so a first favorite inserts the row and gets tagged.
			addVenue(context, venue);
		} else {
			updateStatus(context, venue, nextFavoriteStatus);
		}

		return nextFavoriteStatus;
	}

	/**
	 * Update a favourite's state
	 * 
	 * @param context
	 *            Context
	 * @param venue
	 *            Venue
	 * @param newState
	 *            Favourite state to update
	 */
	public static void updateStatus(Context context, Venue venue, int newState) {
		// Like deactivateVenue, the row is marked unsynchronised so the new state is sent at sync.
		ContentValues values = new ContentValues();
		values.put(VenueFavorites.COL_ACTIVE, Integer.valueOf(newState));
		values.put(VenueFavorites.COL_SYNCHRONISED, Integer.valueOf(0));
		values.put(VenueFavorites.COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));

		getDb(context).update(TABLE_NAME, values, VenueFavorites.COL_SERIAL + " = ? AND " + VenueFavorites.COL_PID
				+ " = ?", new String[] { String.valueOf(venue.serial()), Model.getPid(context) });
	}

	/**
	 * Get cursor of all venues user follows, ordered by venue name, as a Cursor
	 * 
	 * @param context
	 *            Context
	 */
	public static Cursor getVenuesByNameCursor(Context context) {

		// serial is aliased to _id because Android CursorAdapter requires a column with that name.
		return getDb(context).query(TABLE_NAME, new String[] { COL_SERIAL + " AS " + BaseColumns._ID },

		COL_PID + " = ? AND " + COL_ACTIVE + " >= 1",

		new String[] { Model.getPid(context) },

		null, null,

		// order by
		COL_NAME);
	}

	/**
	 * * Get cursor of all venues user follows, ordered by venue name, as a
	 * SqlCursorLoader
	 * 
	 * @param context
	 *            Context
	 * @return SqlCursorLoader
	 */
	public static SqlCursorLoader getVenuesByNameCursorLoader(Context context) {

		SqlQuery sql = new SqlQuery();

		sql.sqlAppend("SELECT " + COL_SERIAL + " AS " + BaseColumns._ID + " FROM " + TABLE_NAME + " WHERE " //
				+ COL_PID + " = ? AND " + COL_ACTIVE + " >= 1" //
				+ " ORDER BY " + COL_NAME);

		sql.sqlArgsAppend(Model.getPid(context));

		return new SqlCursorLoader(context, getDb(context), sql.getSql(), sql.getSqlArgs());
	}

	/**
	 * Get active venue's serials as csv string
	 * 
	 * @param context
	 *            Context
	 * @return String
	 */
	public static String getActiveVenuesSerialCSV(Context context) {
		return UserData.getActiveSerialCSV(context, TABLE_NAME, COL_SERIAL, COL_PID, COL_ACTIVE);
	}

	/**
	 * Get venues of the given types among the given serials
	 * 
	 * @param context
	 *            Context
	 * @param venueSerialsIN
	 *            String: venue serials (IN) as String
	 * @param types
	 *            String[]: venue display types
	 * @return SqlCursorLoader
	 */
	public static SqlCursorLoader getVenuesForTypesCursorLoader(Context context, String venueSerialsIN, String[] types) {
		SqlQuery sql = new SqlQuery();

		// venueSerialsIN must already be a comma-separated list, such as the output of
		// getActiveVenuesSerialCSV. types {"a","b"} becomes IN ('a','b').
		sql.sqlAppend("SELECT DISTINCT serial AS _id FROM venue");

		// in list
		sql.sqlAppend(" WHERE serial IN (" + venueSerialsIN + ") ");

		// add venue types condition
		sql.sqlAppend(" AND " + VenueTable.VenueColumns.T_DETAILS_DISPLAY_TYPE + " IN ('" + TextUtils.join("','", types)
				+ "')");

		// order by
		sql.sqlAppend(" ORDER BY sort_order, name");

		return new SqlCursorLoader(context, sql);
	}

	/**
	 * Returns a cursor containing venue favorites which are not synchronised
	 * 
	 * @param context
	 * @return
	 */
	public static Cursor getUnSynchronised(Context context) {
		SQLiteDatabase db = getDb(context);
		String[] columns = new String[] { COL_ID, COL_SERIAL, COL_TIMESTAMP, COL_ACTIVE };

		// _id is returned so that setSynchronised can mark exactly the rows that were read.
		return db.query(TABLE_NAME, columns, COL_PID + " = ? AND " + COL_SYNCHRONISED + "=0",
				new String[] { Model.getPid(context) }, null, null, null);
	}

	/**
	 * Set the venue favorites with the given ids to synchronised state
	 *
	 * @param statusIds
	 *            List<Integer>
	 */
	public static void setSynchronised(Context context, List<Integer> statusIds) {
		ContentValues values = new ContentValues();
		values.put(VenueFavorites.COL_SYNCHRONISED, Integer.valueOf(1));

		// This matches by row _id and also by pid, so only the current user's rows change. For
		// example, ids [3, 7] give "_id IN (3,7)".
		getDb(context).update(
				VenueFavorites.TABLE_NAME,
				values,
				VenueFavorites.COL_ID + " IN (" + TextUtils.join(",", statusIds) + ") AND " + VenueFavorites.COL_PID
						+ " = ?", new String[] { Model.getPid(context) });
	}
}
