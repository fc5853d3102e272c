/*
 * Keeps session live-stream messages in a local SQLite table and carries them between the user and
 * a sync process. A message the user sends is inserted with synchronised set to 0 and a new random
 * UUID. getUnSynchronisedStreamMessagesByStreamId returns those rows for the current pid, and
 * setSynchronised flags them by _id once they are sent. A message that arrives from sync is stored
 * as already synchronised and replaces any row with the same UUID. The two loader methods read
 * top-level messages newest first, or the replies to one parent oldest first.
 */
package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqlCursorLoader;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Model object for storing user session tweets and photos
 *
 */


public class SessionLiveStreamMessages extends UserDataBase {

	public static final String TABLE_NAME ="SessionLiveStreamMessages";

	// Define the fields
	public static final String COL_ID="_id";
    public static final String COL_ATTENDEE_SERIAL="attendee_serial";
    public static final String COL_STREAM_ID="stream_id";
    public static final String COL_MESSAGE ="message";
    public static final String COL_STREAM_TYPE ="stream_type";
    public static final String COL_TIMESTAMP ="timestamp";
    public static final String COL_SYNCHRONISED="synchronised";
    public static final String COL_PID = "pid";
    public static final String COL_UUID = "uuid";
    public static final String COL_ORIG_UUID = "orig_uuid";
    public static final String COL_STATUS = "status";
    public static final String COL_VISIBLE = "visible";

    /**
     * Saved in the status column as the lowercased constant name, so UNMODERATED becomes
     * "unmoderated", which is also the column default in both create statements.
     */
    public enum StreamStatus {ALLOWED, UNMODERATED, REJECTED, MODERATOR};

    /**
     * CREATE_v7 has no orig_uuid column, which UPDATE_v11a adds, while CREATE_TABLE already holds
     * every column.
     */
    public static final String CREATE_v7="CREATE TABLE SessionLiveStreamMessages ( _id INTEGER PRIMARY KEY AUTOINCREMENT, attendee_serial INTEGER, stream_id TEXT, pid TEXT, message TEXT, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, synchronised INTEGER DEFAULT(0), stream_type TEXT, uuid TEXT UNIQUE, status TEXT DEFAULT('"
            +StreamStatus.UNMODERATED.name().toLowerCase()+"'),visible INTEGER DEFAULT(1));";

    public static final String UPDATE_v10a= "ALTER TABLE SessionLiveStreamMessages ADD COLUMN visible INTEGER DEFAULT(1)";

    public static final String UPDATE_v11a= "ALTER TABLE SessionLiveStreamMessages ADD COLUMN orig_uuid TEXT";

    /**
     * The UNIQUE constraint on uuid is what lets addStreamMessageFromSync replace an existing row
     * by UUID instead of adding a duplicate.
     */
    public static final String CREATE_TABLE="CREATE TABLE SessionLiveStreamMessages ( _id INTEGER PRIMARY KEY AUTOINCREMENT, attendee_serial INTEGER, stream_id TEXT, pid TEXT, message TEXT, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, synchronised INTEGER DEFAULT(0), stream_type TEXT, uuid TEXT UNIQUE, orig_uuid TEXT, status TEXT DEFAULT('"
            +StreamStatus.UNMODERATED.name().toLowerCase()+"'),visible INTEGER DEFAULT(1));";

    public static SqlCursorLoader getStreamMessagesBySessionIdAndUUID(Context context, String sessionId, String parentUUID) {
        String[] fields = new String[]{COL_ID, COL_ATTENDEE_SERIAL,COL_MESSAGE, COL_STREAM_TYPE,
                COL_TIMESTAMP, COL_SYNCHRONISED, COL_STATUS, COL_UUID, COL_ORIG_UUID};

        // Returns the replies whose orig_uuid equals parentUUID, oldest first. A row is shown if
        // visible is 1 or if attendee_serial matches the current attendee, so the user still sees
        // their own hidden messages.
        SqlCursorLoader loader = new SqlCursorLoader(context, getDb(context), TABLE_NAME, fields,
                COL_STREAM_ID+"=? AND ("+COL_VISIBLE + "=? OR "+COL_ATTENDEE_SERIAL+"=?) AND "+COL_ORIG_UUID + "=?",
                new String[]{sessionId,"1",Long.toString(AttendeeApi.getInstance().getCurrentAttendeeId(context)), parentUUID}, COL_TIMESTAMP+" ASC");



        return loader;
    }

    public static SqlCursorLoader getStreamMessagesBySessionId(Context context, String sessionId) {
        String[] fields = new String[]{COL_ID, COL_ATTENDEE_SERIAL,COL_MESSAGE, COL_STREAM_TYPE,
                COL_TIMESTAMP, COL_SYNCHRONISED, COL_STATUS, COL_UUID, COL_ORIG_UUID};

        // Top-level messages are rows whose orig_uuid is SQL NULL or the literal text 'null',
        // which covers a parent stored as the string "null". They are sorted newest first, with
        // the same visibility rule as the reply query.
        SqlCursorLoader loader = new SqlCursorLoader(context, getDb(context), TABLE_NAME, fields,
                COL_STREAM_ID+"=? AND ("+COL_VISIBLE + "=? OR "+COL_ATTENDEE_SERIAL+"=?) AND (" + COL_ORIG_UUID + " IS NULL OR " + COL_ORIG_UUID + " = 'null') ",
                new String[]{sessionId,"1",Long.toString(AttendeeApi.getInstance().getCurrentAttendeeId(context))}, COL_TIMESTAMP+" DESC");

        return loader;
    }

    public static Cursor getUnSynchronisedStreamMessagesByStreamId(final Context context, String streamId) {
        SQLiteDatabase db = UserDataBase.getDb(context);
        // The column order is fixed so that callers can read values by index, as the inline
        // numbers show.
        String[] fields=new String[]{
                /*0*/COL_ID,
                /*1*/COL_UUID,
                /*2*/COL_STREAM_TYPE,
                /*3*/COL_MESSAGE,
                /*4*/COL_TIMESTAMP,
                /*5*/COL_ORIG_UUID
        };
        // Only unsent rows (synchronised=0) of the current pid and the given stream are returned.
        return db.query(TABLE_NAME,fields,COL_PID+" = ? AND "+COL_STREAM_ID+" = ? AND "+COL_SYNCHRONISED+"=0", new String[]{Model.getPid(context), streamId}, null, null, null);
    }

    public static void addStreamMessageFromSync(Context context, String uuid, int attendeeSerial, String sessionId, String message, StreamType streamType, String timestamp, StreamStatus streamStatus, int visible, String originalUuid) {

        ContentValues values = new ContentValues();
        values.put(COL_UUID, uuid);
        values.put(COL_ATTENDEE_SERIAL, attendeeSerial);
        values.put(COL_STREAM_ID, sessionId);
        values.put(COL_STREAM_TYPE, streamType.shortName);
        values.put(COL_STATUS, streamStatus.name().toLowerCase());
        values.put(COL_MESSAGE, message);
        // store the timestamp normalised to UTC
        Date dateval = DateUtil.datetimeFromIso8601(timestamp);
        String utcTimestamp = DateUtil.getDatetimeAsUtcIsoString(dateval);
        values.put(COL_TIMESTAMP, utcTimestamp);
        // Rows from sync are marked synchronised, so getUnSynchronisedStreamMessagesByStreamId
        // never returns them to be sent again.
        values.put(COL_SYNCHRONISED,1);
        values.put(COL_PID, Model.getPid(context));
        values.put(COL_VISIBLE, visible);
        values.put(COL_ORIG_UUID, originalUuid);


        // CONFLICT_REPLACE on the unique uuid deletes the old row and inserts a new one, so a
        // re-synced message gets a new _id.
        getDb(context).insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);


    }

    /**
     * No timestamp, status or visible value is set here, so the column defaults apply:
     * CURRENT_TIMESTAMP, 'unmoderated' and 1.
     */
    public static void addStreamMessageSentFromUser(Context context, String sessionId, String message, StreamType streamType, String parentUUID) {
            ContentValues values=new ContentValues();
            values.put(COL_ATTENDEE_SERIAL, AttendeeApi.getInstance().getCurrentAttendeeId(context));
            values.put(COL_STREAM_ID,sessionId);
            values.put(COL_STREAM_TYPE, streamType.shortName);
            values.put(COL_MESSAGE,message);
            values.put(COL_SYNCHRONISED,0);
            values.put(COL_PID, Model.getPid(context));
            UUID uuid =  UUID.randomUUID();
            values.put(COL_UUID, uuid.toString());
            values.put(COL_ORIG_UUID, parentUUID);

            SQLiteDatabase db=getDb(context);
            // insert returns the new row id, or -1 on failure, and that value is only logged.
            long l=db.insert(TABLE_NAME,null,values);

            Log.d(TAG,"Added " + l);

    }

	public enum StreamType {
		MESSAGE("m"),
		TWEET("t"),
		PHOTO("p");
			
		public final String shortName;
		StreamType(String shortName)
		{
			this.shortName=shortName;
		}

        /**
         * An unknown short name falls back to MESSAGE. For example, "x" matches no constant, and
         * null also gives MESSAGE because equals(null) is false.
         */
        public static StreamType fromShortName(String shortName) {
            for(StreamType type:StreamType.values()) {
                if (type.shortName.equals(shortName)) {
                    return type;
                }
            }
            return MESSAGE;
        }
	}
	private static final String TAG = SessionLiveStreamMessages.class.getSimpleName();

    public static void setSynchronised(Context context, List<Integer> ids) {
        SQLiteDatabase db = getDb(context);
        ContentValues cv = new ContentValues();
        cv.put(COL_SYNCHRONISED,1);

        // The ids are joined into a literal IN list, so [3, 7] gives "_id IN (3,7)". The pid
        // condition leaves rows of other pids unchanged.
        db.update(TABLE_NAME, cv, COL_ID + " IN (" + TextUtils.join(",", ids) + ") AND "+COL_PID+" = ?", new String[]{Model.getPid(context)} );
    }
}
