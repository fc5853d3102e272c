/*
 * Keeps a local copy of each session's live polls in SQLite, per pid, together with the user's
 * answers and a flag for whether they were sent. Server data is written with addOrUpdatePoll,
 * which inserts or updates by poll id. The UI reads open, active polls through
 * getPollsBySessionId. Answers are stored with updateAnswers; unsent ones are read with
 * getUnSentPollAnswersBySessionId and flagged once delivered with setAnswersSent, or directly by
 * updateAnswers when answer_sent is true.
 */
package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqlCursorLoader;

import java.util.List;

import org.json.JSONArray;

public class SessionLivePolls extends UserDataBase {

    public static final String TABLE_NAME = "SessionLivePolls";

    public static final String COL_ID = "_id";
    public static final String COL_SESSION_ID = "session_id";
    public static final String COL_PID = "pid";
    public static final String COL_QUESTION = "question";
    public static final String COL_TYPE = "type";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_OPTIONS = "options";
    public static final String COL_RESULTS = "results";
    public static final String COL_NUM_USERS = "num_users";
    public static final String COL_ANSWERS = "answers";
    public static final String COL_ANSWERS_SENT = "answers_sent";
    public static final String COL_TIME_OPEN = "time_open";
    public static final String COL_TIME_CLOSE = "time_close";
    public static final String COL_ACTIVE = "active";

    /**
     * Earlier schema without time_open, time_close and active; running the three UPDATE_v8
     * statements on it gives the same columns as CREATE_TABLE.
     */
    public static final String CREATE_v7 = "CREATE TABLE " + TABLE_NAME
            + " ( "
            + COL_ID + " INTEGER PRIMARY KEY, "
            + COL_SESSION_ID + " TEXT, "
            + COL_PID + " TEXT, "
            + COL_QUESTION + " TEXT, "
            + COL_TYPE + " TEXT, "
            + COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
            + COL_OPTIONS + " TEXT, "
            + COL_RESULTS + " TEXT, "
            + COL_NUM_USERS + " INTEGER, "
            + COL_ANSWERS + " TEXT, "
            + COL_ANSWERS_SENT + " INTEGER DEFAULT(0)"
            + " );";

    /**
     * _id is a plain INTEGER PRIMARY KEY that holds the poll id passed to addOrUpdatePoll, not a
     * generated one.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
            + " ( "
            + COL_ID + " INTEGER PRIMARY KEY, "
            + COL_SESSION_ID + " TEXT, "
            + COL_PID + " TEXT, "
            + COL_QUESTION + " TEXT, "
            + COL_TYPE + " TEXT, "
            + COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
            + COL_OPTIONS + " TEXT, "
            + COL_RESULTS + " TEXT, "
            + COL_NUM_USERS + " INTEGER, "
            + COL_ANSWERS + " TEXT, "
            + COL_ANSWERS_SENT + " INTEGER DEFAULT(0), "
            + COL_TIME_OPEN + " TIMESTAMP, "
            + COL_TIME_CLOSE + " TIMESTAMP, "
            + COL_ACTIVE + " INTEGER DEFAULT(1)"
            + " );";

    /**
     * Rows that already exist get null open and close times and active=1, so getPollsBySessionId
     * still lists them.
     */
    public static final String UPDATE_v8a = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_TIME_OPEN + " TIMESTAMP";
    public static final String UPDATE_v8b = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_TIME_CLOSE + " TIMESTAMP";
    public static final String UPDATE_v8c = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_ACTIVE + " INTEGER DEFAULT(1)";


    /**
     * Stored in the type column as the lowercase name, "single" or "multi".
     */
    public enum PollType {
        SINGLE,
        MULTI
    }

    /**
     * Loader for one session's polls for the current pid that are active and already open:
     * time_open is unset or at or before SQLite's current UTC time.
     */
    public static SqlCursorLoader getPollsBySessionId(Context context, String session_id) {
        final String[] projection = new String[]{
                COL_ID,
                COL_QUESTION,
                COL_TYPE,
                COL_OPTIONS,
                COL_RESULTS,
                COL_NUM_USERS,
                COL_ANSWERS,
                COL_ANSWERS_SENT,
                COL_TIME_CLOSE
        };

        final String select = SessionLivePolls.COL_PID + " = ? AND " + SessionLivePolls.COL_SESSION_ID + "=? AND " + SessionLivePolls.COL_ACTIVE + "=1" + " AND (" + SessionLivePolls.COL_TIME_OPEN + " <= datetime('now')" + " OR " + SessionLivePolls.COL_TIME_OPEN + " IS NULL)";
        final String[] selectionArgs = {Model.getPid(context), session_id};
        // Sorted by opening time, then timestamp, then id; SQLite puts a null time_open first in
        // ascending order.
        final String sortType = COL_TIME_OPEN + " ASC, " + COL_TIMESTAMP + " ASC, "+ COL_ID+ " ASC";
        return new SqlCursorLoader(context, UserDataBase.getDb(context), SessionLivePolls.TABLE_NAME, projection, select, selectionArgs, sortType);
    }

    /**
     * Cursor of _id and answers for polls that have answers but answers_sent=0; the caller must
     * close it.
     */
    public static Cursor getUnSentPollAnswersBySessionId(Context context, String session_id) {
        final String selection = SessionLivePolls.COL_PID + " = ? AND " + SessionLivePolls.COL_SESSION_ID + " = ? AND " + SessionLivePolls.COL_ANSWERS_SENT + "=0 AND " + SessionLivePolls.COL_ANSWERS + " IS NOT NULL";
        final String[] selectionArgs = {Model.getPid(context), session_id};
        return UserDataBase.getDb(context).query(
                SessionLivePolls.TABLE_NAME,
                new String[]{SessionLivePolls.COL_ID, SessionLivePolls.COL_ANSWERS},
                selection,
                selectionArgs,
                null,
                null,
                null
        );
    }


    /**
     * Writes only the fields supplied: null arguments, and num_res below 0, are left out, so an
     * update keeps the stored values; num_res -1 keeps num_users. Time strings that are null or
     * the text "null" are skipped; the rest are parsed as ISO 8601 and stored as UTC strings.
     */
    public static void addOrUpdatePoll(Context context, String session_id, Integer id, String question, PollType type,
                                       String options, String timestamp, String results, int num_res, String time_open,
                                       String time_close, Boolean active) {
        final ContentValues values = new ContentValues();
        if (question != null) {
            values.put(SessionLivePolls.COL_QUESTION, question);
        }
        if (type != null) {
            values.put(SessionLivePolls.COL_TYPE, type.name().toLowerCase());
        }
        if (options != null) {
            values.put(SessionLivePolls.COL_OPTIONS, options);
        }
        if (results != null) {
            values.put(SessionLivePolls.COL_RESULTS, results);
        }
        if (num_res > -1) {
            values.put(SessionLivePolls.COL_NUM_USERS, num_res);
        }
        if(active != null) {
            values.put(SessionLivePolls.COL_ACTIVE, active);
        }
        if (timestamp != null) {
            final String date = DateUtil.getDatetimeAsUtcIsoString(DateUtil.datetimeFromIso8601(timestamp));
            values.put(SessionLivePolls.COL_TIMESTAMP, date);
        }
        if(time_open != null && !time_open.equals("null")) {
            final String open = DateUtil.getDatetimeAsUtcIsoString(DateUtil.datetimeFromIso8601(time_open));
            values.put(SessionLivePolls.COL_TIME_OPEN, open);
        }
        if(time_close != null && !time_close.equals("null")) {
            String close = DateUtil.getDatetimeAsUtcIsoString(DateUtil.datetimeFromIso8601(time_close));
            values.put(SessionLivePolls.COL_TIME_CLOSE, close);
        }

        // Existence is checked by id alone, while the update below also requires a matching pid
        // and session_id.
        final Cursor existing = UserDataBase.getDb(context).query(
                SessionLivePolls.TABLE_NAME,
                new String[]{SessionLivePolls.COL_ID},
                SessionLivePolls.COL_ID + "=?",
                new String[]{Integer.toString(id)},
                null,
                null,
                null
        );
        boolean pollAlreadyExists;
        // The cursor is closed in finally, so it is released even if getCount throws.
        try {
            pollAlreadyExists = existing.getCount() > 0;
        } finally {
            existing.close();
        }
        if (pollAlreadyExists) {
            //poll already exists in database, so we update it
            UserDataBase.getDb(context).update(
                    SessionLivePolls.TABLE_NAME,
                    values,
                    SessionLivePolls.COL_PID + " = ? AND " + SessionLivePolls.COL_SESSION_ID + " = ? AND " + SessionLivePolls.COL_ID + "=?",
                    new String[]{Model.getPid(context), session_id, Integer.toString(id)}
            );
        } else {
            // Id, session and pid are set only on insert; an update never changes them.
            values.put(SessionLivePolls.COL_ID, id);
            values.put(SessionLivePolls.COL_SESSION_ID, session_id);
            values.put(SessionLivePolls.COL_PID, Model.getPid(context));
            UserDataBase.getDb(context).insert(SessionLivePolls.TABLE_NAME, null, values);
        }
    }

    /**
     * Stores the answers as JSON array text. answers_sent is set to 1 only when answer_sent is
     * true and is never reset to 0 here, so a later unsent save keeps an earlier sent flag.
     */
    public static void updateAnswers(Context context, String session_id, int pollID, JSONArray answers, boolean answer_sent) {
        final ContentValues val = new ContentValues();
        val.put(SessionLivePolls.COL_ANSWERS, answers.toString());
        if (answer_sent) {
            val.put(SessionLivePolls.COL_ANSWERS_SENT, 1);
        }
        final String selection = SessionLivePolls.COL_PID + " = ? AND " + SessionLivePolls.COL_SESSION_ID + " = ? AND " + SessionLivePolls.COL_ID + "=?";
        final String[] selectionArgs = {Model.getPid(context), session_id, Integer.toString(pollID)};
        UserDataBase.getDb(context).update(SessionLivePolls.TABLE_NAME, val, selection, selectionArgs);
    }

    /**
     * Sets answers_sent=1 for the listed poll ids of the current pid; the ids are joined into the
     * IN list, so [2, 6] gives IN (2,6).
     */
    public static void setAnswersSent(Context context, List<Integer> ids) {
        final ContentValues val = new ContentValues();
        val.put(SessionLivePolls.COL_ANSWERS_SENT, 1);
        UserDataBase.getDb(context).update(
                SessionLivePolls.TABLE_NAME,
                val,
                SessionLivePolls.COL_ID + " IN (" + TextUtils.join(",", ids) + ") AND " + SessionLivePolls.COL_PID + " = ? ",
                new String[]{Model.getPid(context)}
        );
    }
}
