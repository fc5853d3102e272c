package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.DateUtil;

import java.util.Date;
import java.util.List;

/**
 * Model for tracking favorite attendees table.
 *
 * <p>
 * An entry counts as active when its active value is 1 or greater.
 */
public class AttendeeFavorites extends UserDataBase {

	private static final String TAG = AttendeeFavorites.class.getSimpleName();

	public final static String TABLE_NAME = "AttendeeFavorites";

	private static final String COL_ID = "_id";
	private static final String COL_SERIAL = "serial";
	private static final String COL_PID = "pid";
	private static final String COL_TIMESTAMP = "timestamp";
	private static final String COL_ACTIVE = "active";
	private static final String COL_SYNCHRONISED = "synchronised";

	/** Table creation SQL statement */
	public final static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( "
			+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_SERIAL + " INTEGER, " + COL_PID + " TEXT, "
			+ COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
			+ COL_ACTIVE + " INTEGER DEFAULT(1), "
			+ COL_SYNCHRONISED + " INTEGER DEFAULT(0) "
			+ ");";

	/** Update for v9b */
	public final static String UPDATE_v9b = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_SYNCHRONISED + " INTEGER DEFAULT(0)";

	//
	// METHODS
	//

	/**
	 * Is the attendee a favorite?
	 *
	 * @param context Context
	 * @param attendeeSerial Serial for attendee
	 * @return True or false
	 */
	public static boolean isFavorite(Context context, int attendeeSerial) {

		// Only rows for the current pid with active 1 or more match, so a row kept after
		// deactivation (active 0) does not count as a favourite.
		Cursor cursor = getDb(context).query(TABLE_NAME,
				new String[] { COL_SERIAL },
				COL_SERIAL + " = ? AND " + COL_PID + " = ? AND " + COL_ACTIVE + " >= 1",
				new String[] { Integer.toString(attendeeSerial), Model.getPid(context)},
				null,
				null,
				null);

		// moveToFirst is true when at least one row matched, so duplicate rows still give true.
		boolean isFavorite = cursor.moveToFirst();
		cursor.close();
		return isFavorite;
	}

	/**
	 * Gets the favorite status.
	 *
	 * @return The active value of the attendee, or 0 if it is not an active favorite
	 */
	public static int getFavoriteStatus(Context context, int attendeeSerial) {
		// Filters on active >= 1, so a missing row and a deactivated row both give 0; use
		// getAttendeeActiveState to tell them apart.
		Cursor cursor = getDb(context).query(TABLE_NAME,
				new String[] { COL_ACTIVE },
				COL_SERIAL + " = ? AND " + COL_PID + " = ? AND " + COL_ACTIVE + " >= 1",
				new String[] { Integer.toString(attendeeSerial), Model.getPid(context)},
				null,
				null,
				null);

		int status;

		if(cursor.moveToFirst()) {
			status = cursor.getInt(0);
		} else {
			status = 0;
		}

		cursor.close();

		return status;
	}

	/**
	 * Get Active State
	 *
	 * @return State Value: 1+ favorite, 0 inactive, -1 not in database
	 */
	public static int getAttendeeActiveState(Context context, int attendeeSerial) {

		// No active filter here, so a deactivated row returns 0 instead of -1.
		Cursor cursor = getDb(context).query(TABLE_NAME,
				new String[] { COL_ACTIVE },
				COL_SERIAL + " = ? AND " + COL_PID + " = ?",
				new String[] { Integer.toString(attendeeSerial), Model.getPid(context)},
				null,
				null,
				null);

		int activeState = -1;

		if(cursor != null) {

			// If several rows match, the value from the last row read is kept.
			while (cursor.moveToNext()) {
				activeState = cursor.getInt(0);
			}

			cursor.close();
		}

		return activeState;
	}

	/**
	 * Add attendee as a favorite.
	 *
	 * @param context Context
	 * @param attendee Attendee
	 */
	public static void addAttendee(Context context, Attendee attendee) {
		// Defaults: not synchronised, active 1, and on update the timestamp is now.
		addAttendee(context, attendee, 0, 1, null);
	}

	/**
	 * Add attendee as a favorite
	 *
	 * @param context    The application context
	 * @param attendee   The attendee to save/update
	 * @param syncd      Has the attendee been synchronized
	 * @param active     The active value to store
	 * @param timestamp  The timestamp to store on update, or null for now
	 */
	public static void addAttendee(Context context, Attendee attendee, int syncd, int active, String timestamp) {

		int serial = attendee.serial();
		String serial_s = String.valueOf(serial);

		ContentValues values = new ContentValues();
		values.put(COL_SYNCHRONISED, syncd);
		values.put(COL_ACTIVE, active);

		//Check state
		if(getAttendeeActiveState(context, attendee.serial())  == -1) {
			// Insert path only runs when no row exists for this serial and pid, so this method
			// keeps one row per pair; the timestamp comes from the column default.
			values.put(COL_SERIAL, serial_s);
			values.put(COL_PID, Model.getPid(context));

			getDb(context).insert(TABLE_NAME, null, values);
		}
		else {
			// Update path rewrites the timestamp; null means the current time as a UTC ISO string.
			String timeStampToUse = timestamp == null ? DateUtil.getDatetimeAsUtcIsoString(new Date()) : timestamp;
			values.put(COL_TIMESTAMP, timeStampToUse);
			getDb(context).update(TABLE_NAME, values, COL_SERIAL + " = ? AND " + COL_PID + " = ?",
					new String[] {serial_s, Model.getPid(context)});

		}
	}

	/**
	 * Deactivates the attendee.
	 *
	 * @param context    The application context
	 * @param attendee   The attendee to save/update
	 */
	public static void deactivateAttendee(Context context, Attendee attendee) {

		// The row is kept with active 0, so getAttendeeActiveState then returns 0, and
		// synchronised 0 makes getUnSynchronised pick the change up.
		ContentValues values = new ContentValues();
		values.put(COL_SYNCHRONISED, 0);
		values.put(COL_ACTIVE, "0");
		values.put(COL_SYNCHRONISED, "0");
		values.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));

		// If no row exists for this serial and pid, nothing changes.
		getDb(context).update(TABLE_NAME, values, COL_SERIAL + " = ? AND " + COL_PID + " = ?",
				new String[] { String.valueOf(attendee.serial()), Model.getPid(context)});

	}

	/**
	 * Update the status of the given item by one step.
	 *
	 * @return The new status
	 */
	public static int moveToNextStatus(Context context, Attendee item, int currentStatus) {

		int nbStatus = UserData.getMaxFavoriteDegree();
		// Statuses cycle through 0 to nbStatus - 1. With nbStatus 3: 0 -> 1 -> 2 -> 0. nbStatus
		// must be positive; 0 throws ArithmeticException, and 1 always gives 0.
		int newStatus = (currentStatus + 1) % nbStatus;

		if (newStatus == 0){
			deactivateAttendee(context, item);
		} else if (newStatus == 1){
			// Status 1 goes through addAttendee so a first-time favourite gets inserted; the other
			// paths only update an existing row.
			addAttendee(context, item);
		} else {
			updateStatus(context, item, newStatus);
		}
		return newStatus;
	}

	/**
	 * Update the status of the given item to newStatus (if item is already part of the database).
	 */
	public static void updateStatus(Context context, Attendee item, int newStatus) {
		// Updates only; if the attendee has no row yet, nothing is stored.
		ContentValues values = new ContentValues();
		values.put(COL_SYNCHRONISED, 0);
		values.put(COL_ACTIVE, newStatus);
		values.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));

		getDb(context).update(TABLE_NAME, values, COL_SERIAL + " = ? AND " + COL_PID + " = ?",
				new String[]{String.valueOf(item.serial()), Model.getPid(context)});
	}

	/**
	 * Retrieve a formatted string of active serials.
	 *
	 * @param context Context
	 * @return A formatted CSV of active serials.
	 */
	public static String getActiveAttendees(Context context) {
		return UserData.getActiveSerialCSV(context, TABLE_NAME, COL_SERIAL, COL_PID, COL_ACTIVE);
	}

	/**
	 * Retrieve all the un-synchronised entries from the model table
	 * @return Cursor to database.
	 */
	public static Cursor getUnSynchronised(Context context) {

		// Inactive rows are included so deactivations are synced too. The caller must close the
		// cursor.
		return getDb(context).query(TABLE_NAME,
				new String[] { COL_ID, COL_SERIAL, COL_TIMESTAMP, COL_ACTIVE },
				COL_PID + " = ? AND " + COL_SYNCHRONISED + "=0",
				new String[] { Model.getPid(context) },
				null,
				null,
				null);
	}

	/**
	 * Ids are joined into the SQL text; as Integers they add only digits, and the pid condition
	 * limits the update to the current user's rows.
	 */
	public static void setSynchronised(Context context, List<Integer> ids) {

		ContentValues values = new ContentValues();
		values.put(COL_SYNCHRONISED, 1);

		getDb(context).update(TABLE_NAME, values,
				COL_ID + " IN (" + TextUtils.join(",", ids) + ") AND " + COL_PID + " = ?",
				new String[]{ Model.getPid(context) });

	}


  }
