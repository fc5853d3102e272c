package com.selbero.azimov.model.userData;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.services.AlarmReceiver;
import com.selbero.azimov.services.UrbanAirship;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Notifications;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * A class to hold the table of favorite events for a user
 *
 */
public class EventFavorites extends UserDataBase {

    // a tag for log statements
    private static final String TAG = EventFavorites.class.getSimpleName();

    public static final String TABLE_NAME = "EventFavorites";
    public static final String COL_ID = "_id";
    public static final String COL_SERIAL = "serial";
    public static final String COL_PID = "pid";
    public static final String COL_REMINDER = "reminder";
    public static final String COL_TITLE = "title";
    public static final String COL_SUBTITLE = "subtitle";
    public static final String COL_TIMESTAMP = "timestamp";
    /**
     * 0 means the event was not added to a calendar, and a positive value is the calendar
     * provider's event id.
     */
    public static final String COL_CALENDAR_EVENT_ID = "calendar_event_id";
    public static final String COL_CALENDAR_ID = "calendar_id";
    /**
     * 0 means not a favorite, and 1 and above are favorite degrees, the highest being one less
     * than UserData.getMaxFavoriteDegree().
     */
    public static final String COL_ACTIVE = "active";
    /**
     * 0 means the row has local changes not yet uploaded, and 1 means it matches the server.
     */
    public static final String COL_SYNCHRONISED = "synchronised";

    private static final String PREF_DEFAULT_CALENDAR_ID = "pref_default_calendar_id";
    private static final String PREF_DEFAULT_ADD_TO_CALENDAR = "pref_default_add_to_calendar";
    private static final String PREF_DEFAULT_REMINDER = "pref_default_reminder";

    /**
     * Create new table
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " ( " +
            COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_SERIAL + " INTEGER, " +
            COL_PID + " TEXT, " +
            COL_REMINDER + " INTEGER DEFAULT(0), " +
            COL_TITLE + " TEXT, " +
            COL_SUBTITLE + " TEXT, " +
            COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            COL_CALENDAR_EVENT_ID + " INTEGER DEFAULT(0), " +
            COL_CALENDAR_ID + " INTEGER DEFAULT(0), " +
            COL_ACTIVE + " INTEGER DEFAULT(1), " +
            COL_SYNCHRONISED + " INTEGER DEFAULT(0) " +
            ");";

    /**
     * Updates to the table
     */
    public static final String UPDATE_v4 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_SYNCHRONISED + " INTEGER DEFAULT(0)";
    /**
     * Both calendar columns default to 0, so rows that existed before them read as "not in
     * calendar".
     */
    public static final String UPDATE_v5a = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_CALENDAR_EVENT_ID + " INTEGER DEFAULT(0)";
    public static final String UPDATE_v5b = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_CALENDAR_ID + " INTEGER DEFAULT(0)";

    public static String[] getActiveEventsOriginalSerial(Context context) {

        Cursor cursor = getDb(context).query(TABLE_NAME, new String[]{COL_SERIAL}, COL_PID + " = ? AND " + COL_ACTIVE + ">=1 ",
                new String[]{Model.getPid(context)}, null, null, null);

        // The array is sized from the row count and filled by cursor position, so each row fills
        // exactly one slot.
        String[] output = new String[cursor.getCount()];

        while (cursor.moveToNext()) {

            int serial = cursor.getInt(0);
            
            output[cursor.getPosition()] = Event.getOriginalSerial_from_serial(serial);
        }

        cursor.close();
        return output;
    }
    
    /**
     * Get a cursor for all active and inactive events for this PID
     * @param context
     * @return
     */
    public static Cursor getAllCursor(Context context) {

        return getDb(context).query(TABLE_NAME, new String[]{COL_SERIAL, COL_TIMESTAMP, COL_ACTIVE, COL_SYNCHRONISED, COL_REMINDER}, COL_PID + " = ?",
                new String[]{Model.getPid(context)}, null, null, null);
    }

    /**
     * Get the serials of the favorite events of this user
     *
     * @param context
     * @param onlyActive [Optional set to true if you only want active events]
     * @return
     */
    public static ArrayList<String> getEventsSerial(Context context, boolean onlyActive) {

        String where = COL_PID + " = ?";

        // ">= 1" keeps every favorite degree, not just degree 1.
        if (onlyActive) where += " AND " + COL_ACTIVE + ">=1 ";

        Cursor cursor = getDb(context).query(TABLE_NAME, new String[]{COL_SERIAL}, where,
                new String[]{Model.getPid(context)}, null, null, null);

        ArrayList<String> allEventsSerial = new ArrayList<String>();

        while (cursor.moveToNext()) {
            allEventsSerial.add(cursor.getString(0));
        }

        cursor.close();
        return allEventsSerial;
    }

    /**
     * Returns all events (active and inactive)
     * @param context
     * @return
     */
    public static Event[] getAllEvents(Context context) {

        Cursor cursor = getDb(context).query(TABLE_NAME, new String[]{COL_SERIAL}, COL_PID + " = ?",
                new String[]{Model.getPid(context)}, null, null, null);

        // There is one Event per row, in query order. Duplicate rows give duplicate Events.
        Event[] output = new Event[cursor.getCount()];

        int position_fav = 0;

        while (cursor.moveToNext()) {
            Event event = new Event(cursor.getInt(0));
            output[position_fav] = event;
            position_fav++;
        }
        cursor.close();
        return output;
    }
    
    /**
     * Retrieve an array of all active serials for a user
     *
     * @param context
     * @return
     */
    public static Integer[] getActiveEventSerials(Context context) {

        Cursor cursor = getDb(context).query(TABLE_NAME, new String[]{COL_SERIAL}, COL_PID + " = ? AND " + COL_ACTIVE + " >= 1", new String[]{Model.getPid(context)}, null, null, null);

        Integer[] output = new Integer[cursor.getCount()];

        int i = 0;

        while (cursor.moveToNext()) {

            // The serial is read as a string and parsed. A non-numeric value throws
            // NumberFormatException.
            output[i] = new Integer(cursor.getString(0));
            i++;
        }

        cursor.close();
        return output;
    }

    /**
     * Gets a CSV string of active event serials
     *
     * @param context
     * @return
     */
    public static String getActiveEventsSerialCSV(Context context) {
        return UserData.getActiveSerialCSV(context, TABLE_NAME, COL_SERIAL, COL_PID, COL_ACTIVE);
    }
    
    /**
     * Check if a specific event is active for a user
     *
     * @param context
     * @return
     */
    public static boolean isFavorite(Context context, int event_serial) {

        // A match requires this serial, the current pid and any active degree.
        Cursor cursor = getDb(context).query(TABLE_NAME, new String[]{COL_SERIAL}, COL_SERIAL + " = ? AND " + COL_PID + " = ? AND " + COL_ACTIVE + " >= 1", new String[]{Integer.toString(event_serial), Model.getPid(context)}, null, null, null);

        boolean output = cursor.moveToFirst();
        cursor.close();
        return output;
    }

    /**
     * Get active state of an event
     *
     * @param context
     * @return the active state
     */
    public static int getFavoriteStatus(Context context, int serial) {

        Cursor cursor = getDb(context).query(TABLE_NAME, new String[]{COL_ACTIVE}, COL_SERIAL + " = ? AND " + COL_PID + " = ? AND " + COL_ACTIVE + " >= 1", new String[]{Integer.toString(serial), Model.getPid(context)}, null, null, null);

        // This returns the favorite degree, or 0 when there is no active row for this serial and
        // pid.
        int favoriteStatus = (cursor.moveToFirst()) ? cursor.getInt(0) : 0;

        cursor.close();
        return favoriteStatus;
    }

    /**
     * Return all inactive favourites
     * @param context
     * @return Array of Event
     */
    public static Event[] getInactiveEvents(Context context) {
        Cursor cursor = getDb(context).query(TABLE_NAME, new String[]{COL_SERIAL},
                COL_PID + " = ? AND " + COL_ACTIVE + "=0",
                new String[]{Model.getPid(context)}, null, null, null);
        Event[] events;
        // A null cursor gives an empty array instead of failing.
        if (cursor == null) {
            events = new Event[0];
        } else {
            events = new Event[cursor.getCount()];
            int position_fav = 0;
            while (cursor.moveToNext()) {
                Event event = new Event(cursor.getInt(0));
                events[position_fav] = event;
                position_fav++;
            }
            cursor.close();
        }
        return events;
    }

    /**
     * Return all active favourites
     * @param context
     * @return Array of Event
     */
    public static Event[] getActiveEvents(Context context) {
        Cursor cursor = getDb(context).query(TABLE_NAME, new String[]{COL_SERIAL},
                COL_PID + " = ? AND " + COL_ACTIVE + ">=1",
                new String[]{Model.getPid(context)}, null, null, null);
        Event[] events;
        if (cursor == null) {
            events = new Event[0];
        } else {
            events = new Event[cursor.getCount()];
            int position_fav = 0;
            while (cursor.moveToNext()) {
                Event event = new Event(cursor.getInt(0));
                events[position_fav] = event;
                position_fav++;
            }
            cursor.close();
        }
        return events;
    }

    /**
     * Return all active favourites that have been added to the calendar
     * @param context
     * @return Array of Event
     */
    public static Event[] getActiveEventsAddedToCalendar(Context context) {
        Cursor cursor = getDb(context).query(TABLE_NAME, new String[]{COL_SERIAL},
                COL_PID + " = ? AND " + COL_ACTIVE + ">=1 AND " + COL_CALENDAR_EVENT_ID + " > 0",
                new String[]{Model.getPid(context)}, null, null, null);
        Event[] events;
        if (cursor == null) {
            events = new Event[0];
        } else {
            events = new Event[cursor.getCount()];
            int position_fav = 0;
            while (cursor.moveToNext()) {
                Event event = new Event(cursor.getInt(0));
                events[position_fav] = event;
                position_fav++;
            }
            cursor.close();
        }
        return events;
    }

    public static boolean isEventFavorite(Context context, int event_serial) {
        boolean isFav;
        Cursor cursor = getDb(context).query(TABLE_NAME, new String[]{COL_SERIAL}, COL_SERIAL + " = ? AND " + COL_PID + " = ? AND " + COL_ACTIVE + " >= 1", new String[]{Integer.toString(event_serial), Model.getPid(context)}, null, null, null);
        isFav = cursor.moveToFirst();
        cursor.close();
        return isFav;
    }

    public static int getEventActiveState(Context context, int eventSerial) {
        int active;

        Cursor cursor = getDb(context).query(TABLE_NAME, new String[]{COL_ACTIVE}, COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{Integer.toString(eventSerial), Model.getPid(context)}, null, null, null);

        active = -1;
        if (cursor != null) {
            // If several rows match, the state of the last one read wins. -1 remains when there
            // are none.
            while (cursor.moveToNext()) {
                active = cursor.getInt(0);
            }

            cursor.close();
        }

        return active;
    }

    public static Cursor getEventTimestampActive(Context context, int eventSerial) {
        Cursor cursor = getDb(context).query(TABLE_NAME, new String[]{COL_TIMESTAMP, COL_ACTIVE}, COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{Integer.toString(eventSerial), Model.getPid(context)}, null, null, null);
        return cursor;
    }

    /**
     * Add an event as an active event from a sync
     *
     * @param context
     * @param event
     */
    public static void addEventFromSync(Context context, Event event) {
        int event_serial = event.serial();
        String event_serial_str = String.valueOf(event_serial);

        // Add this event as a favorite
        ContentValues values = new ContentValues();
        values.put(COL_SERIAL, event_serial_str);
        values.put(COL_PID, Model.getPid(context));
        values.put(COL_ACTIVE, 1);
        // No reminder or calendar handling happens here. Insert adds a second row if one already
        // exists for this serial and pid.
        getDb(context).insert(TABLE_NAME, null, values);
    }

    public static void addEvent(Context context, int event_serial) {

        // Add this event as a favorite
        ContentValues values = new ContentValues();
        values.put(COL_SERIAL, event_serial);
        values.put(COL_PID, Model.getPid(context));
        // active, reminder and synchronised take their column defaults of 1, 0 and 0.
        getDb(context).insert(TABLE_NAME, null, values);
    }

    public static void updateEventFromSyncMerge(Context context, int event_serial, String active, String timestamp) {

        ContentValues values = new ContentValues();

        values.put(COL_PID, Model.getPid(context));

        // The incoming ISO 8601 timestamp is parsed and rewritten as a UTC ISO string so that
        // every stored timestamp has one format.
        String timestampIsoString = DateUtil.getDatetimeAsUtcIsoString(DateUtil.datetimeFromIso8601(timestamp));

        values.put(COL_TIMESTAMP, timestampIsoString);
        values.put(COL_ACTIVE, active);
        // Rows written from a merge are marked synchronised so they are not uploaded back.
        values.put(COL_SYNCHRONISED, 1);

        // The update matches on serial and the current pid. A new row is inserted only when this
        // user has no row with this serial.
        int nb_lines_affected = getDb(context).update(TABLE_NAME, values, COL_SERIAL + "=? AND " + COL_PID + " = ?",
                new String[]{String.valueOf(event_serial), Model.getPid(context)});

        if (nb_lines_affected == 0) {
            values.put(COL_SERIAL, event_serial);
            getDb(context).insert(TABLE_NAME, null, values);
        }
    }

    public static void addEvent(Context context, Event event, int synchronised) {
        addEvent(context, event.serial(), synchronised, 1, null);
    }

    public static void addEvent(Context context, int event_serial, int synchronised, int active, String timestamp) {

        String event_serial_str = String.valueOf(event_serial);

        // This returns -1 when no row exists for this serial and pid. That value picks between
        // inserting a new row and updating the existing one below.
        int active_state = getEventActiveState(context, event_serial);

        ContentValues values = new ContentValues();
        values.put(COL_SYNCHRONISED, synchronised);
        values.put(COL_ACTIVE, active);

        if (active_state == -1) {

            // The push tag is added only for a brand-new row that has not come from the server.
            // Rows already known or arriving from a sync are not tagged again.
            if (synchronised == 0) {
                // Tag this event to be added to this device's user's favorites
                UrbanAirship.addEventTag(context, new Event(event_serial));
            }

            // Add this event as a favorite
            values.put(COL_SERIAL, event_serial_str);
            values.put(COL_PID, Model.getPid(context));
            getDb(context).insert(TABLE_NAME, null, values);
        } else {

            // The event is already there.
            // Update its state
            values.put(COL_TIMESTAMP, (timestamp == null) ? DateUtil.getDatetimeAsUtcIsoString(new Date()) : timestamp);
            getDb(context).update(TABLE_NAME, values, COL_SERIAL + " = ? AND " + COL_PID + " = ?", new String[]{event_serial_str, Model.getPid(context)});
        }

        // Add the default reminder
        int defaultReminder = getDefaultReminder(context);
        // getDefaultReminder returns -1 when never set, and 0 or less means none. Only a positive
        // number of minutes adds a reminder.
        if (defaultReminder > 0) {
            setReminder(context, new Event(event_serial), defaultReminder);
        }

        // Add to calendar if necessary
        Boolean defaultAddToCalendar = getDefaultAddToCalendar(context);
        int defaultCalendarId = getDefaultCalendarId(context);
        // The add-to-calendar preference is tri-state: null means never chosen. An event is added
        // automatically only when the preference is true and a calendar id above 0 is stored.
        if (defaultAddToCalendar != null && defaultAddToCalendar && defaultCalendarId > 0) {
            Event event = new Event(event_serial);
            event.timeStart();
            doAddToCalendar(defaultCalendarId, context, null, event);
        }
    }

    public static void addEventsFromSync(Context context, int[] event_serials) {

        for (int event_serial : event_serials) {

            // Serials missing from the local event data are skipped. The rest are added as already
            // synchronised.
            if (Event.exists(event_serial)) {
                Event event = new Event(event_serial);
                addEvent(context, event, 1);
            }
        }
    }

    public static void deactivateEvent(Context context, int event_serial) {
        deactivateEvent(context, new Event(event_serial));
    }

    public static void deactivateEvent(Context context, Event event) {
        // The reminder and the calendar entry are removed while the row still holds its title,
        // subtitle and calendar event id. Setting synchronised to 0 queues the deactivation for
        // the next upload.
        removeReminder(context, event, true);

        removeEventFromCalendar(context, null, event);

        ContentValues values = new ContentValues();
        // State 0 is the only inactive value. Every state of 1 or more is an active favorite
        // degree.
        values.put(COL_ACTIVE, "0");
        values.put(COL_SYNCHRONISED, "0");
        values.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));

        getDb(context).update(TABLE_NAME, values, COL_SERIAL + " = ? AND " + COL_PID + " = ?", new String[]{String.valueOf(event.serial()), Model.getPid(context)});
    }

    /**
     * The rows are only marked inactive, with no change to synchronised, and alarms and calendar
     * entries are left in place.
     */
    public static void deactiveAllEventsAndKeepAlarm(Context context) {

        ContentValues values = new ContentValues();
        values.put(COL_ACTIVE, "0");
        values.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));
        getDb(context).update(TABLE_NAME, values, COL_PID + " = ?", new String[]{Model.getPid(context)});
    }

    /**
     * Will set the active state of an event from its current state to the other state
     *
     * @param context
     * @param event_serial
     */
    @Deprecated // Preferer moveToNextStatus()
    public static void invertEventFavorite(Context context, int event_serial) {
        Event event = new Event(event_serial);
        invertEventFavorite(context, event);
    }

    /**
     * Will set the active state of an event from its current state to the other state
     *
     * @param context
     * @param event
     * @return the new active (is favorite) state of the event
     */
    @Deprecated // Preferer moveToNextStatus()
    public static boolean invertEventFavorite(Context context, Event event) {

        boolean favorited = false;

        if (isEventFavorite(context, event.serial())) {
            // Deactivate the event
            deactivateEvent(context, event);
        } else {

            // synchronised 0 marks a user-made change that will be uploaded and tagged.
            addEvent(context, event, 0);
            favorited = true;
        }
        return favorited;
    }

    /**
     * Advance an event to the next favorite state in the chain
     *
     * @param context
     * @param event        The local event
     * @param currentState The current state
     * @return newState
     */
    public static int moveToNextStatus(Context context, Event event, int currentState) {
        int nbStatus = UserData.getMaxFavoriteDegree();
        // With n as the number of favorite degrees, states cycle 0, 1, …, n-1 and back to 0. For
        // example, if getMaxFavoriteDegree() returns 3, then 0→1 inserts or reactivates the row,
        // 1→2 updates the degree, and 2→0 deactivates. The degree count must be positive, since a
        // zero divisor throws ArithmeticException.
        int newState = (currentState + 1) % nbStatus;

        if (newState == 0) {
            // eventFavoriteStatus is a deactivate state
            deactivateEvent(context, event);
        } else if (newState == 1) {
            // eventFavoriteStatus is an active one but this state creates a new line in the DB
            addEvent(context, event, 0);
        } else {
            // eventFavoriteStatus is an existing active state, we simply change the value
            updateStatus(context, event, newState);
        }

        return newState;

    }

    /**
     * Update a event status. Use deactivateEvent() to deactivate an event.
     *
     * @param context
     * @param event   The local event
     * @param state   The new state
     */
    public static void updateStatus(Context context, Event event, int state) {
        ContentValues values = new ContentValues();
        values.put(COL_ACTIVE, state);
        values.put(COL_SYNCHRONISED, 0);
        values.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));
        getDb(context).update(TABLE_NAME, values, COL_SERIAL + " = ? AND " + COL_PID + " = ?", new String[]{String.valueOf(event.serial()), Model.getPid(context)});
    }

    public static void removeAllEvents(Context context) {
        removeAllEvents(context, null);
    }

    /**
     * Synchronously remove all events from the database
     *
     * @param context
     */
    public static void removeAllEvents(Context context, ArrayList<String> doNotDeleteList) {

        /** WARM: SYNCHRONOUS CALL
         * Get all events and remove alarms stored in the db
         */
        if (Settings.getBoolean("CONFIG_enable_reminders", false)) {
            // Alarms are cancelled before the delete, because cancelling needs the stored title
            // and subtitle of each row. Once the rows are gone, those alarms could no longer be
            // matched.
            Cursor c = getAllCursor(context);
            while (c.moveToNext()) {
                int reminder = c.getInt(c.getColumnIndex(COL_REMINDER));
                if (reminder > 0) {
                    int event_serial = c.getInt(c.getColumnIndex(COL_SERIAL));
                    removeReminder(context, event_serial, false);
                }
            }
            c.close();
        }

        String where = COL_PID + " = ?";
        String[] whereArgs = new String[]{Model.getPid(context)};
        
        if (doNotDeleteList != null) {
            int size = doNotDeleteList.size();

            if (size > 0) {
                where += " AND serial NOT IN (" + SqliteDB.makePlaceholders(size) + ")";
                whereArgs = ArrayUtil.combineStringArrays(whereArgs, doNotDeleteList.toArray(new String[doNotDeleteList.size()]));
            }
        }
        
        getDb(context).delete(TABLE_NAME, where, whereArgs);
    }

    public static SqlCursorLoader getEventsOrderByDateCursorLoader(Context context) {
        Integer[] eventSerials = getActiveEventSerials(context);
        return Event.getEventsFromSerialsOrderByDateCursorLoader(context, eventSerials);
    }

    public static SqlCursorLoader getEventsOrderForTypeByDateCursorLoader(Context context, String[] types) {
        Integer[] eventSerials = getActiveEventSerials(context);
        return Event.getEventsFromSerialsAndTypeOrderByDateCursorLoader(context, eventSerials, types);
    }

    public static SqlCursorLoader getEventsOrderByDateCursorLoader(Context context, String eventSerialsCSV, String[] types) {
        return Event.getEventsFromSerialsOrderByDateCursorLoader(context, eventSerialsCSV, types);
    }

    /**
     * Return the number of active events this user has
     *
     * @param context
     * @return
     */
    public static int getActiveEventsCount(Context context) {
        Cursor cursor = getDb(context).query(TABLE_NAME, new String[]{COL_SERIAL}, COL_PID + " = ? AND " + COL_ACTIVE + ">=1 ", new String[]{Model.getPid(context)}, null, null, null);

        int nb_events = cursor.getCount();

        cursor.close();

        return nb_events;
    }

    /**
     * Get the range of serials that are active for a user
     *
     * @param context
     * @param serialsRange a CSV range of serials
     * @return a hashset of serials that intersect
     */
    public static HashSet<Integer> getAllIntersectSerials(Context context, String serialsRange) {
        HashSet<Integer> events_intersect = new HashSet<Integer>();

        if (!TextUtils.isEmpty(serialsRange)) {
            // serialsRange is inserted into the SQL unbound, so it must be a comma-separated list
            // of numbers, such as "12,15,40". The pid is still bound.
            String query = COL_PID + " = ? AND " + COL_SERIAL + " IN (" + serialsRange + ")";
            Cursor cursorP = getDb(context).query(TABLE_NAME, new String[]{COL_SERIAL}, query, new String[]{Model.getPid(context)}, null, null, null);
            if (cursorP != null) {
                if (cursorP.moveToFirst()) {
                    do {
                        events_intersect.add(cursorP.getInt(0));
                    } while (cursorP.moveToNext()); // events favorites
                }
            }

            cursorP.close();
        }

        return events_intersect;
    }

    /**
     * Active serials provided
     *
     * @param context
     * @param serialsRange
     */
    public static void activateIntersectEvents(Context context, String serialsRange) {
        if (!TextUtils.isEmpty(serialsRange)) {
            // Matching rows of this pid become active with degree 1 and a fresh timestamp. Serials
            // with no row are not inserted here.
            String query = COL_PID + " = ? AND " + COL_SERIAL + " IN (" + serialsRange + ")";

            ContentValues values = new ContentValues();
            values.put(COL_ACTIVE, "1");
            values.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));
            getDb(context).update(TABLE_NAME, values, query, new String[]{Model.getPid(context)});
        }
    }

    /**
     * Add new active events
     *
     * @param context
     * @param newEvents
     */
    public static void addNewEvents(Context context, HashSet<Integer> newEvents) {
        for (Integer new_event : newEvents) {

            ContentValues values = new ContentValues();
            values.put(COL_SERIAL, new_event);
            values.put(COL_PID, Model.getPid(context));
            values.put(COL_ACTIVE, 1);

            getDb(context).insert(TABLE_NAME, null, values);

            // The shared sync dialog, when present, advances by one per inserted event.
            if (UserData.progressDialogSync != null) {
                UserData.progressDialogSync.incrementProgressBy(1);
            }
        }
    }

    /**
     * Removes all inactive events and their reminders
     * @param context
     */
    public static void removeInactiveEventsAndReminder (Context context) {

        // Remove the reminders if necessary for these events
        if (Settings.getBoolean("CONFIG_enable_reminders", false)) {
            Event[] eventsInactive = getInactiveEvents(context);
            for (Event eventInactive : eventsInactive) {

                removeReminder(context, eventInactive, true);
            }
        }

        // Reminders are removed before the rows are deleted, for the same reason as in
        // removeAllEvents.
        getDb(context).delete(EventFavorites.TABLE_NAME, COL_PID + " = ? AND " + COL_ACTIVE + "=0", new String[]{Model.getPid(context)});
    }

    /**
     * Update the reminder state of this element in the database
     *
     * @param context
     * @param event
     * @param timing_reminder
     */
    public static void reminderUpdate (Context context, Event event, int timing_reminder) {
        ContentValues values = new ContentValues();
        values.put(COL_REMINDER, String.valueOf(timing_reminder));
        // Clearing a reminder (timing 0) blanks the stored title and subtitle. A later removal
        // then rebuilds an intent from these empty values.
        values.put(COL_TITLE, (timing_reminder == 0) ? ""
                : event.name());
        values.put(COL_SUBTITLE, (timing_reminder == 0) ? ""
                : DateUtil.getCustomDatetimeFormat(context, DateUtil.getFestivalTimeZone()).format(event.timeStart()));

        getDb(context).update(TABLE_NAME, values, COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{String.valueOf(event.serial()), Model.getPid(context)});
    }

    /**
     * Set reminder function
     *
     * @param context
     * @param event
     * @param timing_reminder
     * @return true if the reminder was set
     */
    public static boolean setReminder(Context context, Event event, int timing_reminder) {

        boolean output = true;
        
        // A null event returns false without touching the database or alarms.
        if (event != null) {
            //Remove reminder for this event (if any)
            removeReminder(context, event, true);
            
            // If the reminder is set for the past, do not add it
            if (timing_reminder > 0 && event.timeStart() != null && event.timeStart().after(new Date())) {
                
                // The product is computed in int before it widens to long, so timing_reminder must
                // stay below 35791 minutes to fit. For example, 15 minutes gives 900000 ms, and
                // the alarm fires 15 minutes before the event starts.
                long ms = 60000 * timing_reminder;
                long alarm_time = event.timeStart().getTime() - ms;

                // The new title and subtitle must be stored before the alarm is scheduled.
                // removeReminder later rebuilds the PendingIntent from these stored values, and
                // AlarmManager can only cancel an intent that matches the one it was given.
                reminderUpdate(context, event, timing_reminder);

                // Actual adding of the alarm
                addAlarm(context, event, alarm_time);
            } else {
                output = false;
            }
        } else {
            output = false;
        }
        
        return output;
    }

    /**
     * Add a reminder on a fresh start. In this case only the alarm is added, the database is left unchanged
     * @param context
     * @param event
     * @param timing_reminder
     * @return true if the adding was not blocked
     */
    public static boolean addReminderOnFreshStart(Context context, Event event, int timing_reminder) {

        boolean isReminderAdded;

        // If the reminder is set for the past, do not add it
        if (event != null && timing_reminder > 0 && event.timeStart() != null && event.timeStart().after(new Date())) {
            long ms = 60000 * timing_reminder;
            long alarm_time = event.timeStart().getTime() - ms;
            addAlarm(context, event, alarm_time);
            isReminderAdded = true;
        } else {
            isReminderAdded = false;
        }

        return isReminderAdded;
    }


    /**
     * Add Reminder (wrap function)
     *
     * @param context
     * @param event
     * @param alarm_time
     */
	public static void addAlarm (Context context, Event event, long alarm_time) {
		addAlarm(context, event.serial(), event.name(), event.getDateTimeFormatted(context),
				alarm_time);
	}
	
    /**
     * Schedule the alarm of a reminder for an event
     *
     * @param context
     * @param event_serial
     * @param title
     * @param subtitle
     * @param alarm_time
     */
    public static void addAlarm (Context context, int event_serial, String title, String subtitle, long alarm_time) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        final PendingIntent pendingIntent = Notifications.preparePendingIntent(context, event_serial, title, subtitle, AlarmReceiver.class);

        am.set(AlarmManager.RTC_WAKEUP, alarm_time, pendingIntent);
    }

    /**
     * Function to remove a reminder for an event
     *
     * @param context
     * @param event_serial
     */
    public static void removeReminder(Context context, int event_serial, boolean reminderUpdate) {
        Event event = new Event(event_serial);
        removeReminder(context, event, reminderUpdate);
    }

    /**
     * @param context
     * @param event
     * @param reminderUpdate
     */
    public static void removeReminder(Context context, Event event, boolean reminderUpdate) {

         // query the reminder table
        Cursor c = getDb(context).query(TABLE_NAME, new String[]{COL_TITLE, COL_SUBTITLE},
                COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{String.valueOf(event.serial()), Model.getPid(context)}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                // The PendingIntent is rebuilt from the title and subtitle stored when the
                // reminder was set. That stored data is what lets cancel() find the scheduled
                // alarm.
                removeAlarm(context, event.serial(), c.getString(0), c.getString(1));
                if (reminderUpdate) {
                    reminderUpdate(context, event, 0);
                }
            }
            c.close();
        }
    }

    /**
     * Return the reminder of the passed event
     * @param context
     * @param event_serial
     * @return the reminder time, 0 if none
     */
    public static int getReminder(Context context, int event_serial) {
        int result = 0;
        Cursor c = getDb(context).query(TABLE_NAME, new String[]{COL_REMINDER},
                COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{String.valueOf(event_serial), Model.getPid(context)}, null, null, null, "1");
        if (c != null) {
            if (c.moveToNext()) {
                result = c.getInt(0);
            }
            c.close();
        }
        return result;
    }

    public static void removeAlarm (Context context, int event_serial, String title, String subtitle) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        final PendingIntent pendingIntent = Notifications.preparePendingIntent(context, event_serial, title, subtitle, AlarmReceiver.class);

        am.cancel(pendingIntent);
    }

    public static void addRemindersOnFreshStart(Context context) {

        // This query is not filtered by pid and keeps every active degree (active >= 1). Only the
        // alarms are rescheduled; the database rows are left as they are.
        Cursor c = getDb(context).query(TABLE_NAME, new String[]{COL_SERIAL, COL_REMINDER},
                COL_REMINDER + "!=0 AND " + COL_ACTIVE + ">=1", null, null, null, null);

        if (c != null) {
            while (c.moveToNext()) {
                int serial = c.getInt(0);
                Event event = new Event(serial);
                // Serials whose event no longer exists in the event data are skipped.
                if (event != null && Event.exists(serial)) {
                    addReminderOnFreshStart(context, event, c.getInt(1));
                }
            }

            c.close();
        }
        // The database is closed once the alarms have been rebuilt.
        getDb(context).close();
    }

    public static void clearAllSerialsNotHere(ArrayList<Long> serialsToKeep) {
        final String serials = Util.join(serialsToKeep, ",");
        // The serials are joined into the SQL unbound, and the delete applies to rows of every
        // pid.
        getDb(Controller.getInstance()).delete(TABLE_NAME, EventFavorites.COL_SERIAL
            + " NOT IN (" + serials + ")",
            null);
    }

    /** INTERFACE - used to notify when a reminder is set for all events */
    public interface OnRemindersSetListener {
        public void onRemindersSet();
    }

    /**
     * Add a reminder to all active events and the reminder as default when adding an event
     * @param reminderTime
     * @param listener
     */
    public static void setReminderToAllActiveEvents(final Context context, final int reminderTime, final OnRemindersSetListener listener) {

        // Dialog
        final ProgressDialog progressDialog = new ProgressDialog(context) {
            // Returning false keeps the search key from acting while this non-cancelable dialog is
            // showing.
            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };
        progressDialog.setTitle(R.string.applying_to_all);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Active Events Array
        final Event[] activeEvents = getActiveEvents(context);
        // The maximum equals the number of active events, and each event advances the bar by one.
        progressDialog.setMax(activeEvents.length);
        progressDialog.show();

        // Add reminder to the activeEvents array elements
        new AsyncTask<Event, Void, Void> () {

            @Override
            protected Void doInBackground(Event... events) {
                // Iterate and add
                for (Event event : events) {
                    // A positive time sets or replaces the reminder, while 0 or less removes any
                    // existing one.
                    if (reminderTime > 0)
                        setReminder(context, event, reminderTime);
                    else
                        removeReminder(context, event, true);
                    publishProgress();
                }

                // The default is saved after the loop, so events added from now on get the same
                // reminder through addEvent. A value of 0 or less disables the default.
                EventFavorites.setDefaultReminder(context, reminderTime);

                return null;
            }

            @Override
            protected void onProgressUpdate(Void... voids) {
                progressDialog.incrementProgressBy(1);
            }

            @Override
            protected void onPostExecute(Void result) {
                progressDialog.dismiss();

                if (listener != null) {
                    listener.onRemindersSet();
                }
            }

        }.execute(activeEvents);
    }

    /**
     * Prefs: set the default reminder time
     * @param context
     * @param minutes
     */
    private static void setDefaultReminder(Context context, int minutes) {
        Prefs.getInstance(context).put(PREF_DEFAULT_REMINDER, minutes);
    }

    /**
     * Prefs: get the default reminder
     * @param context
     * @return reminder set in minutes
     */
    public static int getDefaultReminder(Context context) {
        // -1 means no default reminder was ever stored.
        return Prefs.getInstance(context).get(PREF_DEFAULT_REMINDER, -1);
    }

    /** INTERFACE - used to notify when events are added to calendar */
    public interface OnEventsAddedToCalendarListener {
        public void onEventsAddedToCalendar ();
    }

    /**
     * Open the add to calendar dialog to add all active favorite events to the calendar
     * @param listener
     */
    public static void addAllActiveEventsToCalendar(Context context, final OnEventsAddedToCalendarListener listener) {
        addEventsToCalendar(context, listener, getActiveEvents(context));
    }

    /**
     * Open the add to calendar dialog to add events to the calendar
     * @param context
     * @param listener
     */
    public static void addEventsToCalendar(final Context context, final OnEventsAddedToCalendarListener listener, final Event... events) {
        ContentResolver cr = context.getContentResolver();

        // Get calendars
        final Cursor cursor = cr.query(getCalendarContentURI(),
                new String[]{
                        getCalendarIdColumn(),
                        getCalendarDisplayNameColumn()},
                null,
                null,
                null);

        // Get list of available calendars
        if (cursor.moveToFirst()) {
            final String[] calNames = new String[cursor.getCount()];
            final int[] calIds = new int[cursor.getCount()];
            // The loop runs exactly getCount() times from the first row, so the ids and names stay
            // index-aligned for the dialog.
            for (int i = 0; i < calNames.length; i++) {
                calIds[i] = cursor.getInt(0);
                calNames[i] = cursor.getString(1);
                cursor.moveToNext();
            }

            // Open dialog to choose the calendar to which the favorites events will be added
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.select_calendar);
            // -1 preselects nothing, so the first tap both chooses the calendar and starts the
            // add.
            builder.setSingleChoiceItems(calNames, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int calId = calIds[which];
                    // The chosen calendar becomes the default only for a bulk add. Adding a single
                    // event does not change the stored default.
                    if (events.length > 1) {
                        setDefaultCalendarId(context, calId);
                    }
                    doAddToCalendar(calId, context, listener, events);
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        cursor.close();
    }

    public static Uri getCalendarContentURI() {
        // Version compatibility
        final Uri uri;

        // API 14 and above use CalendarContract. APIs 8 to 13 use the com.android.calendar
        // authority, and anything older uses the calendar authority. getCalendarEventContentUri
        // follows the same split.
        if (Build.VERSION.SDK_INT >= 14) {
            uri = CalendarContract.Calendars.CONTENT_URI;
        } else if (Build.VERSION.SDK_INT >= 8) {
            uri = Uri.parse("content://com.android.calendar/calendars");
        } else {
            uri = Uri.parse("content://calendar/calendars");
        }

        return uri;
    }

    public static String getCalendarDisplayNameColumn() {
        final String column;

        if (Build.VERSION.SDK_INT >= 14) {
            column = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME;
        } else {
            column = "displayname";
        }

        return column;
    }

    public static String getCalendarIdColumn() {
        final String column;

        if (Build.VERSION.SDK_INT >= 14) {
            column = BaseColumns._ID;
        } else {
            column = BaseColumns._ID;
        }

        return column;
    }

    private static void doAddToCalendar(final int calId, final Context context, final OnEventsAddedToCalendarListener listener, final Event... events) {
        // Get the content resolver insert URI
        final ContentResolver cr = context.getContentResolver();

        // Dialog (only show for large amount of events)
        int minNbEventsForProgress = Settings.getInt("CONFIG_add_calender_nb_events_show_progress", 2);
        // The progress dialog appears only when the number of events reaches the configured
        // threshold, which defaults to 2. With fewer events, progressDialog stays null, and every
        // use of it is null-checked.
        final ProgressDialog progressDialog = (events.length >= minNbEventsForProgress) ?
                new ProgressDialog(context) {
                    @Override
                    public boolean onSearchRequested() {
                        return false;
                    }
                } : null;
        if (progressDialog != null) {
            progressDialog.setTitle(R.string.applying_to_all);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(events.length);
            progressDialog.show();
        }

        // Add to calendar events
        new AsyncTask<Event, Void, Void> () {

            @Override
            protected Void doInBackground(Event... events) {
                for (Event event : events) {
                    // An event that already has a calendar event id is skipped, so repeated calls
                    // do not create duplicate calendar entries.
                    if (isAddedToCalendar(context, event)
                            || (event.timeStart() == null && event.timeStop() == null)) {
                        continue;
                    }
                    ContentValues cv = new ContentValues();
                    cv.put(CalendarContract.Events.CALENDAR_ID, calId);
                    cv.put(CalendarContract.Events.TITLE, event.name());
                    // Description
                    String description = event.description(context);
                    if (TextUtils.isEmpty(description)) {
                        description = "";
                    }
                    // The event name setting is prepended to the description. Html.fromHtml turns
                    // the HTML into plain text before it is stored.
                    description = Html.fromHtml(Settings.getString("INFO_event_name", "") + "\n\n" + description).toString();
                    cv.put(CalendarContract.Events.DESCRIPTION, description);
                    // Start time
                    if (event.timeStart() != null) {
                        cv.put(CalendarContract.Events.DTSTART, event.timeStart().getTime());
                        // The time zone is set only when a start time is set. Both use the
                        // festival time zone, so the calendar shows the event's local time.
                        cv.put(CalendarContract.Events.EVENT_TIMEZONE, DateUtil.getFestivalTimeZone().getID());
                    }
                    Date stopTime = event.timeStop();
                    if (stopTime != null) {
                        cv.put(CalendarContract.Events.DTEND, stopTime.getTime());
                    } else {
                        // Calendar requires a value in DTEND. Defaults to 1h if event duration not set
                        cv.put(CalendarContract.Events.DTEND, event.timeStart().getTime() + 3600000L); // 3600000 millis = 1 hour
                    }

                    final Uri eventContentUri = getCalendarEventContentUri();

                    Uri newEvent = cr.insert(eventContentUri, cv);
                    // The provider returns a URI ending in the new row id. That id is stored so
                    // the entry can be opened or deleted later.
                    long calendarEventId = Long.parseLong(newEvent.getLastPathSegment());

                    // Only an id above 0 is saved, because 0 in COL_CALENDAR_EVENT_ID means "not
                    // in calendar".
                    if (calendarEventId > 0) {
                        // Save event id in the user data
                        EventFavorites.updateCalendarAndEventId(event, context, calId, calendarEventId);
                    }
                    publishProgress();
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                if (progressDialog != null) {
                    progressDialog.incrementProgressBy(1);
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                if (listener != null) {
                    // The listener is called before the dialog is dismissed, and whether or not
                    // any event was added.
                    listener.onEventsAddedToCalendar();
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }.execute(events);
    }

    /**
     * Lint is suppressed because CalendarContract is only read on the API 14 branch.
     */
    @SuppressLint("NewApi")
    public static Uri getCalendarEventContentUri() {
        // Version compatibility
        final Uri eventContentUri;

        if (Build.VERSION.SDK_INT >= 14) {
            eventContentUri = CalendarContract.Events.CONTENT_URI;
        } else if (Build.VERSION.SDK_INT >= 8) {
            eventContentUri = Uri.parse("content://com.android.calendar/events");
        } else {
            eventContentUri = Uri.parse("content://calendar/events");
        }
        return eventContentUri;
    }

    private static void updateCalendarAndEventId(Event event, Context context, int calendarId, long calendarEventId) {
        ContentValues values = new ContentValues();
        values.put(COL_CALENDAR_ID, calendarId);
        values.put(COL_CALENDAR_EVENT_ID, calendarEventId);

        getDb(context).update(TABLE_NAME, values, COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{Integer.toString(event.serial()), Model.getPid(context)});
    }

    /** INTERFACE - used to notify when events are removed from the calendar */
    public interface OnEventsRemovedFromCalendarListener {
        public void onEventsRemovedFromCalendar ();
    }

    /**
     * Remove all active events from a user's calendar IF they were added to the calendar by the app
     * @param context
     */
    public static void removeAllActiveEventsFromCalendar(Context context, OnEventsRemovedFromCalendarListener listener) {
        removeEventFromCalendar(context, listener, getActiveEventsAddedToCalendar(context));
    }

    /**
     * Remove a event from a user's calendar IF they were added to the calendar by the app
     * @param context
     */
    public static void removeEventFromCalendar(final Context context, final OnEventsRemovedFromCalendarListener listener, final Event... events) {

        // Dialog (only show for large amount of events)
        int minNbEventsForProgress = Settings.getInt("CONFIG_add_calender_nb_events_show_progress", 2);
        final ProgressDialog progressDialog = (events.length >= minNbEventsForProgress) ?
                new ProgressDialog(context) {
                    @Override
                    public boolean onSearchRequested() {
                        return false;
                    }
                } : null;
        if (progressDialog != null) {
            progressDialog.setTitle(R.string.removing_all_from_calendar);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(events.length);
            progressDialog.show();
        }

        new AsyncTask<Event, Void, Boolean> () {
            @Override
            protected Boolean doInBackground(Event... events) {
                int nbRemoved = 0;
                // Get the content resolver insert URI
                ContentResolver cr = context.getContentResolver();

                final Uri eventContentUri = getCalendarEventContentUri();

                for (Event event : events) {
                    // Delete event from calendar
                    long calendarEventId = getCalendarEventId(context, event);
                    // The stored ids are cleared only when the provider deletes exactly one row. A
                    // failed delete leaves the ids in place so a later call can retry.
                    if (cr.delete(eventContentUri, BaseColumns._ID + " = ?",
                            new String[]{Long.toString(calendarEventId)}) == 1) {
                        // Remove it from the user data
                        updateCalendarAndEventId(event, context, 0, 0L);
                        nbRemoved++;
                    }
                    publishProgress();
                }
                // The result is true only if every event was removed. An empty array counts as
                // success.
                return (nbRemoved == events.length);
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                if (progressDialog != null) {
                    progressDialog.incrementProgressBy(1);
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The listener is told only on full success, but the dialog is dismissed either
                // way.
                if (success && listener != null) {
                    listener.onEventsRemovedFromCalendar();
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

        }.execute(events);
    }

    public static boolean isAddedToCalendar (Context context, Event event) {
        return EventFavorites.getCalendarEventId(context, event) > 0;
    }

    /**
     * @param context
     * @param event
     * @return The name of the calendar to which the event was added or null
     */
    public static String getCalendarName (Context context, Event event) {
        String result = null;
        Cursor c = getDb(context).query(TABLE_NAME, new String[]{COL_CALENDAR_ID},
                COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{String.valueOf(event.serial()), Model.getPid(context)}, null, null, null, "1");
        if (c != null) {
            if (c.moveToNext()) {
                int calId = c.getInt(0);
                result = EventFavorites.getCalendarNameFromId(context, calId);
            }
            c.close();
        }
        return result;
    }

    public static String getCalendarNameFromId(Context context, int calId) {
        String result = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(getCalendarContentURI(),
                new String[]{getCalendarDisplayNameColumn()},
                getCalendarIdColumn() + " = ?", new String[]{Integer.toString(calId)},
                null);
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    public static void openEventInCalendar(Context context, Event event) {
        long calendarEventId = getCalendarEventId(context, event);
        openEventInCalendar(context, calendarEventId, event.timeStart(), event.timeStop());
    }

    public static void openEventInCalendar(Context context, long calendarEventId, Date eventTimeStart, Date eventTimeStop) {
        // The stored calendar event id is appended to the events URI to address that single entry.
        Uri uri = ContentUris.withAppendedId(getCalendarEventContentUri(), calendarEventId);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(uri);
        // eventTimeStart must not be null, since its time is always read.
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventTimeStart.getTime());
        if (eventTimeStop != null) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventTimeStop.getTime());
        } else {
            // Defaults to 1h after start time if missing stop time
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventTimeStart.getTime() + 3600000L); // 3600000 millis = 1 hour
        }
        context.startActivity(intent);
    }


    /**
     * @param context
     * @param event
     * @return The id of the event in the calendar, 0 if it was not added
     */
    private static long getCalendarEventId (Context context, Event event) {
        long result = 0;
        Cursor c = getDb(context).query(TABLE_NAME, new String[]{COL_CALENDAR_EVENT_ID},
                COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{String.valueOf(event.serial()), Model.getPid(context)}, null, null, null, "1");
        if (c != null) {
            if (c.moveToNext()) {
                result = c.getLong(0);
            }
            c.close();
        }
        return result;
    }

    public static void setDefaultAddToCalendar (Context context, boolean addToCalendar) {
        Prefs.getInstance(context).put(PREF_DEFAULT_ADD_TO_CALENDAR, addToCalendar);

        // Remove defaultCalendarId if we don't add to calendar anymore
        if (!addToCalendar) {
            // Turning off add-to-calendar also forgets the chosen calendar. Turning it back on
            // requires choosing a calendar again.
            Prefs.getInstance(context).remove(PREF_DEFAULT_CALENDAR_ID);
        }
    }

    /**
     * @param context
     * @return true if adding to the calendar is the default behaviour
     */
    public static Boolean getDefaultAddToCalendar (Context context) {
        Prefs prefs = Prefs.getInstance(context);
        // This returns null when the preference was never written, so callers can tell "not
        // chosen" apart from false.
        return (prefs.contains(PREF_DEFAULT_ADD_TO_CALENDAR)) ?
                Boolean.valueOf(prefs.get(PREF_DEFAULT_ADD_TO_CALENDAR, false)) :
                null;
    }

    public static void setDefaultCalendarId (Context context, int calendarId) {
        Prefs.getInstance(context).put(PREF_DEFAULT_CALENDAR_ID, calendarId);
    }

    /**
     * @param context
     * @return the calendar id if added by default and stored
     */
    private static int getDefaultCalendarId (Context context) {
        // 0 means no default calendar. addEvent adds to a calendar only when this is above 0.
        return Prefs.getInstance(context).get(PREF_DEFAULT_CALENDAR_ID, 0);
    }

    /**
     * Indicates if the database contains an event scheduled during the considered event time frame
     *
     * @param context
     * @param event The considered event
     * @return true if there is a conflict
     */
    public static boolean hasTimeConflict(Context context, Event event) {
        boolean hasConflict = false;

        // Get all favorites serials in a string comma-separated
        String favEventSerials = "(" + getActiveEventsSerialCSV(context) + ")";

        // Get all favorites with timeframe crossing the considered event timeframe
        String isActive = "SELECT serial FROM event WHERE (\n" +
                "(time_start >= (SELECT time_start FROM event WHERE serial = ?1) AND  time_start < (SELECT time_stop FROM event WHERE serial = ?1)) \n" +
                "OR \n" +
                "(time_stop <= (SELECT time_stop FROM event WHERE serial = ?1) AND  time_stop > (SELECT time_start FROM event WHERE serial = ?1))\n" +
                "OR \n" +
                "(time_start < (SELECT time_start FROM event WHERE serial = ?1) AND  time_stop > (SELECT time_stop FROM event WHERE serial = ?1))\n" +
                ")\n" +
                "AND \n" +
                "serial IS NOT ?1 \n" +
                "AND serial IN " + favEventSerials;

        // Get the database and run the query
        Cursor favoritesConflicting = Database.getDB(context).query(isActive, new String[]{String.valueOf(event.serial())});
        if (favoritesConflicting.moveToNext()) {
            hasConflict = true;
        }
        favoritesConflicting.close();

        return hasConflict;
    }

    public static Cursor getUnSynchronised(Context context) {
        return getDb(context).query(TABLE_NAME, new String[]{COL_ID,
                        COL_SERIAL, COL_TIMESTAMP, COL_ACTIVE},
                COL_PID + " = ? AND " + COL_SYNCHRONISED + "=0",
                new String[]{Model.getPid(context)}, null, null, null);

    }

    public static void setSynchronised(Context context, List<Integer> ids) {

        ContentValues values = new ContentValues();
        values.put(COL_SYNCHRONISED, 1);

        // The ids are joined into the SQL as numbers. Only rows of the current pid are marked
        // synchronised.
        getDb(context).update(TABLE_NAME, values,
                COL_ID + " IN (" + TextUtils.join(",", ids) + ") AND " + COL_PID + " = ?",
                new String[]{Model.getPid(context)});

    }
}
