package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;

import java.util.List;
import java.util.UUID;

/**
 * Direct messages for the current pid. sent marks messages this user sent versus received ones,
 * and the unique uuid stops one message from being stored twice by sync.
 */
public class DirectMessages extends UserDataBase {

    private static final String TAG = DirectMessages.class.getSimpleName();

    public final static String TABLE_NAME = "DirectMessages";

    public static final String COL_ID = "_id";
    public static final String COL_OTHER_ATTENDEE_SERIAL = "other_attendee_serial"; // integer
    public static final String COL_SENT = "sent"; // int: boolean flag for was it sent or received
    public static final String COL_PID = "pid";
    public static final String COL_MESSAGE = "message";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_SYNCHRONISED = "synchronised"; // int: boolean flag if sent to service (synchronized)
    public static final String COL_READ = "read";
    public static final String COL_UUID = "uuid";

    // create for database version 7
    public final static String CREATE_v7 = "CREATE TABLE " + TABLE_NAME
            + " ( " + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_OTHER_ATTENDEE_SERIAL + " INTEGER, "
            + COL_SENT + " INTEGER, "
            + COL_PID + " TEXT, "
            + COL_MESSAGE + " TEXT, "
            + COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
            + COL_SYNCHRONISED + " INTEGER DEFAULT(0), "
            + COL_READ + " INTEGER DEFAULT(0), "
            + COL_UUID + " TEXT UNIQUE "
            + " );";

    /** Table creation SQL statement */
    public final static String CREATE_TABLE = CREATE_v7;

    // create the query for direct messages by attendee (pid and other_attendee)
    public static SqlCursorLoader getDirectMessagesByAttendee(Context context, long attendeeSerial) {

        // projection for query
        final String[] projection = {
                COL_ID, COL_OTHER_ATTENDEE_SERIAL, COL_SENT, COL_MESSAGE, COL_TIMESTAMP, COL_SYNCHRONISED
        };

        // select statement and parameters including pid
        final String selection = COL_OTHER_ATTENDEE_SERIAL + "=? AND " + COL_PID + "=?";
        final String[] selectionArgs = {Long.toString(attendeeSerial), Model.getPid(context)};

        // order datetime ascending
        final String order = DirectMessages.COL_TIMESTAMP + " ASC";

        // return a cursor loader of messages filtered by attendee with no limit added
        return new SqlCursorLoader(context, getDb(context), DirectMessages.TABLE_NAME, projection, selection, selectionArgs, order);
    }

    // gets a list of all messages grouped by attendee (one entry per attendee)
    public static SqlCursorLoader getDirectMessagesInbox(Context context) {

        SqlQuery query = new SqlQuery();

        // pid is bound twice: once in the sub query, once in the outer query
        String sub_query = "SELECT " + COL_MESSAGE + " FROM " + TABLE_NAME +
                " last_message  WHERE last_message." + COL_OTHER_ATTENDEE_SERIAL +
                " = inbox." + COL_OTHER_ATTENDEE_SERIAL +
                " AND " + COL_PID + "=? ORDER BY " + COL_TIMESTAMP +
                " DESC";

        // One row per other attendee: the subquery returns the newest message text, count(*) is
        // the total and sum(read) the number read, so unread = count - sum. Example: 5 messages, 3
        // read, gives 2 unread.
        query.sqlAppend("SELECT " + COL_ID + "," + COL_OTHER_ATTENDEE_SERIAL +
                ",(" + sub_query + "), count(*), sum(" + COL_READ + ") FROM "  +
                TABLE_NAME + " inbox " +
                "WHERE "+ COL_PID  + "=? GROUP BY " +
                COL_OTHER_ATTENDEE_SERIAL + " ORDER BY " + COL_TIMESTAMP + " DESC");

        // The query has two placeholders, the first in the subquery and the second in the outer
        // WHERE; both take the pid, so exactly two arguments are needed.
        SqlCursorLoader mLoader = new SqlCursorLoader(context, getDb(context), query.getSql(), // query
                new String[]{Model.getPid(context), Model.getPid(context)}); // params (multiple bindings)


        return mLoader;
    }

    /**
     * Retrieve all the un-synchronised entries from the model table
     * @return Cursor to database.
     */
    public static Cursor getUnSynchronisedDirectMessages(Context context) {

        // COL_UUID is included so the service can identify each message. The caller must close the
        // cursor.
        return getDb(context).query(
                TABLE_NAME,
                new String[] { COL_ID, COL_OTHER_ATTENDEE_SERIAL, COL_SENT, COL_MESSAGE, COL_TIMESTAMP, COL_UUID },
                COL_PID + " = ? AND " + COL_SYNCHRONISED + "=0",
                new String[] { Model.getPid(context) },
                null,
                null,
                null);
    }

    /**
     * Saves incoming message
     *
     * @return True if the message was inserted
     */
    public static boolean addDirectMessageFromSync(Context context, final int other_attendee_serial, final boolean sent, final String message, final String timestamp, final String uuid) {
        boolean ret = false;

        ContentValues values = new ContentValues();
        values.put(DirectMessages.COL_OTHER_ATTENDEE_SERIAL, other_attendee_serial);
        values.put(DirectMessages.COL_SENT, sent);
        // Messages this user sent are marked read, so only received messages can count as unread.
        if (sent == true) {
          values.put(DirectMessages.COL_READ, 1);
        }
        values.put(DirectMessages.COL_MESSAGE, message);
        // The incoming ISO 8601 time is parsed and rewritten as UTC, so every synced row uses one
        // format for the text ORDER BY on timestamp.
        String time_stamp_utc = DateUtil.getDatetimeAsUtcIsoString(DateUtil.datetimeFromIso8601(timestamp));
        values.put(DirectMessages.COL_TIMESTAMP, time_stamp_utc);
        // Marked synchronised because it came from the service, so getUnSynchronisedDirectMessages
        // will not send it back.
        values.put(DirectMessages.COL_SYNCHRONISED, 1);
        values.put(DirectMessages.COL_PID, Model.getPid(context));
        values.put(DirectMessages.COL_UUID, uuid);
        try{
            // CONFLICT_FAIL makes a duplicate uuid throw SQLiteConstraintException instead of
            // replacing the stored row; -1 also means nothing was inserted.
            long rowId = getDb(context).insertWithOnConflict(
                TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_FAIL);
            if (rowId != -1) {
                ret = true;
            }
        } catch (SQLiteConstraintException e){
            // A message with the same uuid is already stored; not an error
            ret = false;
        }
    	return ret;
    }

    /**
     * Saves an outgoing message
     */
    public static void addDirectMessageSentFromUser(Context context, final int other_attendee_serial, final String message) {
        // No timestamp is put, so the column default CURRENT_TIMESTAMP sets it.
        ContentValues values = new ContentValues();
        values.put(DirectMessages.COL_OTHER_ATTENDEE_SERIAL, other_attendee_serial);
        values.put(DirectMessages.COL_SENT, 1);
        values.put(DirectMessages.COL_MESSAGE, message);
        // Left unsynchronised so getUnSynchronisedDirectMessages picks it up for sending.
        values.put(DirectMessages.COL_SYNCHRONISED, 0);
        values.put(DirectMessages.COL_READ, 1);
        values.put(DirectMessages.COL_PID, Model.getPid(context));
        // Generate unique id (uuid) for new messages that will be sent from Android to service
        values.put(DirectMessages.COL_UUID, UUID.randomUUID().toString());

        getDb(context).insert(TABLE_NAME, null, values);
    }

    public static void setSynchronised(Context context, List<Integer> ids) {

        ContentValues values = new ContentValues();
        values.put(COL_SYNCHRONISED, 1);

        getDb(context).update(TABLE_NAME, values,
                COL_ID + " IN (" + TextUtils.join(",", ids) + ") AND " + COL_PID + " = ?",
                new String[]{ Model.getPid(context) });
    }
    
    /**
     * Marks every message in the conversation read, in both directions.
     */
    public static void flagAsRead(Context context, int other_attendee_id) {

        ContentValues values = new ContentValues();
        values.put(COL_READ, 1);

        getDb(context).update(TABLE_NAME, values,
        		COL_OTHER_ATTENDEE_SERIAL  + " =? AND " + COL_PID + " = ?",
                new String[]{ Integer.toString(other_attendee_id), Model.getPid(context) });
    }
    
    public static int getUnreadDirectMessagesCount(Context context) {    	
        // Counts only received (sent = 0) unread messages; ids are fetched only to count rows.
        Cursor cursor = getDb(context).query(TABLE_NAME,
    		new String[] { COL_ID },
    		COL_PID + " = ? AND " + COL_READ  + "=0 AND " + COL_SENT  + "=0",
        	new String[] { Model.getPid(context) },
        	null,
        	null,
        	null);
    	
        int count = cursor.getCount();
        cursor.close();
    	return count;
    }
    
}
