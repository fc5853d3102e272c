/*
 * Builds and caches the list of festival days that have events in the event table, and tracks
 * which of those days is current or selected. init fills two parallel static arrays, Date objects
 * and their millisecond timestamps, each set to the configured day start in the festival zone, and
 * also sets the index of the current day. The getters call init on demand when their array is
 * null. The selected day is persisted in Prefs under PREF_SELECTED_DAY, and setSelectedDay keeps
 * sCurrentDayIndex in step with it. All methods share this static state, and only init is
 * synchronized.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Prefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DaySelectorUtil {
	public static final String TAG = DaySelectorUtil.class.getSimpleName();

    private static final String PREF_SELECTED_DAY = "PREF_SELECTED_DAY";

	/**
	 * Parallel to sAvailableDatesTimeStamp: same length and order, and both are written together
	 * by init.
	 */
	private static Date[] sAvailableDates;

    /** Start-of-day timestamps of the available days */
	private static long[] sAvailableDatesTimeStamp;

    /** This is the index for {@link #sAvailableDatesTimeStamp} that will be the current day */
	private static int sCurrentDayIndex;

	/**
	 * Without forceInit, an existing timestamp array short-circuits the call to true. It returns
	 * false when the query yields no cursor, no rows or an unparsable day, leaving the previous
	 * arrays in place.
	 */
	public synchronized static boolean init(Context context, boolean forceInit) {
		Log.d(TAG, "init force? " + forceInit);
		if (!forceInit && sAvailableDatesTimeStamp != null) {
			Log.d(TAG, "already inited, no init");
			return true;
		}

		Log.d(TAG + ".time", "init starts");

		SqliteDB db = Database.getDB(context);
		Date date = new Date();

		// Festival zone offset in whole hours, with integer division dropping any fraction. With
		// an offset of +2 h and a midnight hour of 5, diffOffset is -3.
		int currentOffset = DateUtil.getFestivalTimeZone().getOffset(date.getTime()) / (DateUtil.ONESECOND * 60 * 60);
		int showHour = DateUtil.getMidnight_hour();
		int diffOffset = currentOffset - showHour;

		String whatsonStr = "";
		// The visibility filter is added only when that column exists in this database.
		if (SqliteDB.fieldExists(db, "event", "show_whatson")) {
			whatsonStr = " AND show_whatson = 1";
		}

		// SQLite date() shifts time_start by diffOffset hours before taking the date, so with -3
		// an event at 02:00 is counted on the previous date. DISTINCT and ORDER BY give one row
		// per day in ascending order.
		final String sql = "SELECT DISTINCT date(time_start, '" + diffOffset + " hour') as day from " + "event" + " WHERE day IS NOT NULL" + whatsonStr
				+ " AND time_start IS NOT NULL " + " ORDER BY day";

		Cursor cursor = db.query(sql);
		if (cursor == null) {
			return false;
		} else if (cursor.getCount() <= 0) {
			cursor.close();
			return false;
		}

		long[] availableDatesTimestamps = new long[cursor.getCount()];
		Date[] availableDates = new Date[cursor.getCount()];

		int index = 0;
		if (cursor.moveToFirst()) {
			SimpleDateFormat dfmDay;
			// Arabic-language locales get slash separators, and each day string is rewritten below
			// to match.
			if(Locale.getDefault().getLanguage().equalsIgnoreCase("ar")){
				dfmDay = new SimpleDateFormat("yyyy/MM/dd");
			}else{
				dfmDay = new SimpleDateFormat("yyyy-MM-dd");
			}
			dfmDay.setTimeZone(DateUtil.getFestivalTimeZone()); // sensitive to the Festival time zone, not the Default device time zone (for UTC time)
			do {
				String day = cursor.getString(cursor.getColumnIndexOrThrow("day"));
				try {
					if(Locale.getDefault().getLanguage().equalsIgnoreCase("ar")){
						day = day.replace("-", "/");
					}
					final Date midDay = dfmDay.parse(day);
					Date startOfTheDay = DateUtil.midnight(midDay); // date returned (converted) to midnight local time to the Festival time zone, not the Default device time zone (for UTC time)

					availableDatesTimestamps[index] = startOfTheDay.getTime();
					availableDates[index] = startOfTheDay;
				} catch (ParseException e) {
					e.printStackTrace();
					cursor.close();
					return false;
				}

				index++;
			} while (cursor.moveToNext());
		}

		cursor.close();

		// now the time stamps is written to the static variable
		sAvailableDatesTimeStamp = availableDatesTimestamps;
		sAvailableDates = availableDates;

		// A non-positive closest-day timestamp selects the first day; otherwise its index is
		// looked up, with 0 used when it is absent.
		long closestDay = Event.startOfTheClosestDayTimestamp(context);
		if (closestDay <= 0) {
			sCurrentDayIndex = 0;
		} else {
			sCurrentDayIndex = getIndexFromTimestamp(closestDay);
		}

		Log.d(TAG + ".time", "init stops");
		return true;
	}

    /**
     * Linear search for an exact millisecond match; any other value, or a missing array, gives
     * index 0.
     */
    private static int getIndexFromTimestamp(long timestamp) {
        if (sAvailableDatesTimeStamp != null) {
            for (int i = 0; i < sAvailableDatesTimeStamp.length; i++) {
                if (sAvailableDatesTimeStamp[i] == timestamp) return i;
            }
        }
        return 0;
    }

	public static int getCurrentDayIndex() {
		return sCurrentDayIndex;
	}

	/**
	 * Returns 0 when init cannot build the array; otherwise returns the timestamp at the current
	 * index.
	 */
	public static long getCurrentDayLong(Context context) {
		long[] availableDatesTimestamp = getAvailableDatesTimestamp(context);

		if (availableDatesTimestamp == null) {
			return 0;
		}

		int currentDayIndex = getCurrentDayIndex();

		return availableDatesTimestamp[currentDayIndex];
	}

	public static Date getCurrentDay(Context context) {
		return new Date(getCurrentDayLong(context));
    }

	/**
	 * Here initialisation is keyed on sAvailableDates, whereas the timestamp getter checks
	 * sAvailableDatesTimeStamp; init assigns both together.
	 */
	public static Date[] getAvailableDates(Context context) {

		if (sAvailableDates == null) {
			init(context, true);
		}

		return sAvailableDates;
	}

    /**
     * Does not trigger init, so it returns 0 before the first successful init.
     */
    public static int totalNumOfDays() {
        return sAvailableDatesTimeStamp == null ? 0 : sAvailableDatesTimeStamp.length;
    }

	public static long[] getAvailableDatesTimestamp(Context context) {

		// check in the single time stamp, not the full array dates
		if (sAvailableDatesTimeStamp == null) {
			init(context, true);
		}

		return sAvailableDatesTimeStamp;
	}

    public static long getSelectedDay(Context context) {
        return getSelectedDay(context, 0);
    }

    /**
     * A stored preference wins. Otherwise the current day is used and persisted, unless it is 0
     * because no days are available, in which case def is returned and nothing is saved.
     */
    public static long getSelectedDay(Context context, long def) {
        Prefs preferences = Prefs.getInstance(context);
        long selectedDayTimestamp;
        if (preferences.contains(PREF_SELECTED_DAY)) {
            selectedDayTimestamp = preferences.get(PREF_SELECTED_DAY, def);
        } else {
            selectedDayTimestamp = DaySelectorUtil.getCurrentDayLong(context);
            if (selectedDayTimestamp == 0) {
                return def;
            }
            preferences.put(PREF_SELECTED_DAY, selectedDayTimestamp);
        }
        return selectedDayTimestamp;
    }

    /**
     * Parses in the festival zone and snaps to that day's configured start, so the stored value
     * can match an entry in the timestamp array. Parse errors are logged and leave the selection
     * unchanged.
     */
    public static void setSelectedDay(Context context, String dateString, String dateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(DateUtil.getFestivalTimeZone());
        try {
            Date newDate = sdf.parse(dateString);
            setSelectedDay(context, DateUtil.midnight(newDate).getTime());
        } catch (ParseException e) {
            Logger.e(context, TAG, "Error parsing date. dateString=" + dateString, e);
        }
    }

    /**
     * Stores the timestamp and moves the current index to it; a timestamp not in the array sets
     * the index to 0.
     */
    public static void setSelectedDay(Context context, long dateTimestamp) {
        Prefs.getInstance(context).put(PREF_SELECTED_DAY, dateTimestamp);
        sCurrentDayIndex = getIndexFromTimestamp(dateTimestamp);
    }

    /**
     * Removes the stored choice and drops the timestamp cache, so the next
     * getAvailableDatesTimestamp or getCurrentDayLong reruns init; sAvailableDates and
     * sCurrentDayIndex keep their values.
     */
    public static void clearSelectedDay(Context context) {
        Prefs.getInstance(context).remove(PREF_SELECTED_DAY);
        sAvailableDatesTimeStamp = null;
    }
}
