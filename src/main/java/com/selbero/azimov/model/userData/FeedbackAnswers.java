package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Stores each user's answers to feedback questions, one row per pid, event serial, set id and
 * question serial. COL_SYNCHRONISED is 0 for local changes waiting to be uploaded and 1 for rows
 * that match the server.
 */
public class FeedbackAnswers extends UserDataBase {
    /**
     * Tables
     */
    public static final String TABLE_NAME = "FeedbackAnswers";
    /**
     * Tags
     */
    public static final String TAG = "FeedbackAnswers";
    /**
     * Cols
     */
    public static final String COL_PID = "pid";
    public static final String COL_SERIAL = "event_Serial";
    public static final String COL_SET_ID = "set_id";
    public static final String COL_QST_SERIAL = "question_serial";
    public static final String COL_ANSWER = "ANSWER";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_SYNCHRONISED = "synchronised";
    /**
     * Create table
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( "
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_PID + " TEXT, "
            + COL_SERIAL + " INTEGER, "
            + COL_SET_ID + " INTEGER, "
            + COL_QST_SERIAL + " INTEGER, "
            + COL_ANSWER + " TEXT, "
            + COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
            + COL_SYNCHRONISED + " INTEGER DEFAULT(0) "
            + ");";

    /**
     * Update version
     */
    public static final String UPDATE_v7a = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN timestamp TIMESTAMP DEFAULT(0)";
    /**
     * Together with UPDATE_v7a, this adds the columns to older tables. SQLite's ALTER TABLE ADD
     * COLUMN only accepts a constant default, so the added timestamp column defaults to 0 rather
     * than CURRENT_TIMESTAMP.
     */
    public static final String UPDATE_v7b = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN synchronised INTEGER DEFAULT(0)";

    /**
     * A special question serial used to store whether or not the feedback is required. The answer can take three states:
     * <ul>
     * <li>{@link com.selbero.azimov.model.userData.FeedbackAnswers#FEEDBACK_ANSWER_REQUIRED_NOT_ATTENDED}.
     * <li>{@link com.selbero.azimov.model.userData.FeedbackAnswers#FEEDBACK_ANSWER_REQUIRED_PENDING}.
     * <li>{@link com.selbero.azimov.model.userData.FeedbackAnswers#FEEDBACK_ANSWER_REQUIRED_COMPLETED}.
     * </ul>
     */
    public static final int FEEDBACK_QUESTION_ID_REQUIRED = -1;

    /**
     * These states are stored as text in COL_ANSWER under question serial
     * FEEDBACK_QUESTION_ID_REQUIRED. Queries match the string forms "-1", "0" and "1".
     */
    public static final int FEEDBACK_ANSWER_REQUIRED_NOT_ATTENDED = -1;
    public static final int FEEDBACK_ANSWER_REQUIRED_PENDING = 0;
    public static final int FEEDBACK_ANSWER_REQUIRED_COMPLETED = 1;

    /**
     * Fired when the completion of a required feedback has changed.
     */
    public static class OnRequiredFeedbackChanged {
    }

    /**
     * Fired when some feedback has changed.
     */
    public static class OnFeedbackChanged {
        public boolean softRefresh;
        public String objectSerial;
    }

    /**
     * Get all unsynced items, ordered by session serial
     */
    public static Cursor getUnSynchronizedItemsCursor(Context context) {
        // Only rows for the current pid are returned. Rows written by saveAnswerFromSync are
        // excluded because they are stored with synchronised = 1.
        return getDb(context).query(TABLE_NAME,
                new String[]{
                        "_id",
                        COL_SERIAL,
                        COL_SET_ID,
                        COL_QST_SERIAL,
                        COL_TIMESTAMP,
                        COL_ANSWER
                },
                COL_PID + " = ? AND " + COL_SYNCHRONISED + "=0",
                new String[]{Model.getPid(context)},
                null,
                null,
                COL_SERIAL
        );
    }

    /**
     * Insert or update an answer, marked as synchronised.
     *
     * @param answer         an empty value stores a null answer
     * @param timestamp      ISO 8601 date/time string
     * @return whether a row was updated or inserted
     */
    public static boolean saveAnswerFromSync(
            Context context, String objectSerial, long questionSerial, String answer, String timestamp) {
        // prepare queries
        boolean updated = false;
        // An empty answer is stored as NULL, so getAnswer returns null for it and
        // isFeedbackSetAllAnswered treats it as unanswered.
        ContentValues values = new ContentValues();
        if (TextUtils.isEmpty(answer)) {
            values.putNull(COL_ANSWER);
        }
        else {
            values.put(COL_ANSWER, answer);
        }
        // The server timestamp is rewritten with getUtcIsoString, the same form updateAnswer uses
        // for local edits.
        values.put(
                COL_TIMESTAMP,
                DateUtil.DateBuilder.withDateIso8601(timestamp).getUtcIsoString());
        // Marked synchronised so the value received from the server is not uploaded back by
        // getUnSynchronizedItemsCursor.
        values.put(COL_SYNCHRONISED, 1);
        // The sync data carries no set id. It is taken from the question's first feedback set, or
        // 1 if there is none.
        long setId = getFirstFeedbackSetIdFromFeedbackQuestionId(
                context,
                questionSerial);
        // Update first and insert only when nothing matched, so receiving the same answer twice
        // does not create a second row.
        updated = getDb(context).update(
                TABLE_NAME,
                values,
                COL_PID + " = ? AND " + COL_SERIAL + " = ? AND " + COL_SET_ID + " = ? AND " + COL_QST_SERIAL + " = ?",
                new String[]{Model.getPid(context), String.valueOf(objectSerial), String.valueOf(setId),
                        String.valueOf(questionSerial)}
        ) > 0;
        if (!updated) {
            // insert data
            values.put(COL_PID, Model.getPid(context));
            values.put(COL_SERIAL, objectSerial);
            values.put(COL_SET_ID, setId);
            values.put(COL_QST_SERIAL, questionSerial);
            // insert returns -1 on failure; successful AUTOINCREMENT row ids start at 1.
            updated = getDb(context).insert(TABLE_NAME, null, values) > 0;
        }
        return updated;
    }

    /**
     * Returns the first feedback set_id for a feedback question ref, or 1 if there is none
     */
    public static long getFirstFeedbackSetIdFromFeedbackQuestionId(Context context, long feedbackQuestionId) {
        // Fallback used when the question appears in no feedback_set row.
        long feedbackSetId = 1;

        Cursor cursor = Database.getDB(context)
                .select(
                        "feedback_set",
                        new String[]{"set_id"},
                        "feedback_question_ref = ?",
                        new String[]{String.valueOf(feedbackQuestionId)},
                        null,
                        null,
                        null);
        // Only the first row is used. There is no ORDER BY, so when a question belongs to several
        // sets, SQLite decides which set id is returned.
        if (cursor.moveToFirst()) {
            feedbackSetId = cursor.getLong(0);
        }
        cursor.close();

        return feedbackSetId;
    }

    /**
     * Update the uploaded feedback items as being fully synchronised.
     *
     * @param sentAnswers each row's _id, timestamp and answer ("" for none) as uploaded; a row
     *                    changed since, and the rows of other pids, stay unsynchronised
     */
    public static void setAllSynchronized(Context context, List<String[]> sentAnswers) {
        ContentValues values = new ContentValues();
        values.put(COL_SYNCHRONISED, 1);
        for (String[] sentAnswer : sentAnswers) {
            getDb(context).update(TABLE_NAME, values,
                    "_id = ? AND " + COL_TIMESTAMP + " = ? AND IFNULL(" + COL_ANSWER + ", '') = ?", sentAnswer);
        }
    }

    /**
     * Return a user's answer
     *
     * @return the answer or <code>null</code> if there is none
     */
    public static String getAnswer(Context context, String objectSerial, long setId, long questionId) {
        String answer = null;
        // prepare query
        Cursor cursor = UserDataBase.Query.with(context, TABLE_NAME, new String[]{
                COL_ANSWER, COL_SET_ID})
                .where(COL_PID + " = ? AND " + COL_SERIAL + " = ? AND " + COL_SET_ID + " = ? AND " + COL_QST_SERIAL + " = ?")
                .whereArgs(new String[]{Model.getPid(context), objectSerial, String.valueOf(setId),
                        String.valueOf(questionId)})
                .getCursor();
        // fetch
        if (cursor.moveToFirst()) {
            // Null is returned both when there is no row and when the stored answer is NULL
            // (cleared or empty).
            answer = cursor.getString(0);
        }
        cursor.close();
        return answer;
    }

    /**
     * Clear an answer.
     */
    public static void disableAnswer(Context context, long objectSerial, long setId, long questionId) {
        // The row is kept. Its answer becomes NULL and it is marked unsynchronised so that the
        // clearing is uploaded.
        updateAnswer(context, objectSerial, setId, questionId, null);
    }

    /**
     * Update an existing answer.
     * If null or empty, then the answer is cleared
     *
     * @param answer       null stores a null answer
     */
    public static void updateAnswer(Context context, long objectSerial, long setId, long questionId, String answer) {
        // prepare queries
        ContentValues values = new ContentValues();
        // Both null and "" are stored as NULL.
        if (TextUtils.isEmpty(answer)) {
            values.putNull(COL_ANSWER);
        }
        else {
            values.put(COL_ANSWER, answer);
        }
        values.put(COL_TIMESTAMP, DateUtil.DateBuilder.withDateNow().getUtcIsoString());
        // Reset to 0 so the local change is picked up by getUnSynchronizedItemsCursor.
        values.put(COL_SYNCHRONISED, 0);
        // Update only: if no row exists for this key, nothing is written.
        getDb(context).update(
                TABLE_NAME,
                values,
                COL_PID + " = ? AND " + COL_SERIAL + " = ? AND " + COL_SET_ID + " = ? AND " + COL_QST_SERIAL + " = ?",
                new String[]{Model.getPid(context), String.valueOf(objectSerial), String.valueOf(setId),
                        String.valueOf(questionId)}
        );
    }

    /**
     * Save the synced answers listed under the given type in the feedback object
     */
    public static void insertFeedbackByType(JSONObject feedback, Context context, String type) throws JSONException {
        // insert into db
        JSONArray questions = feedback.optJSONArray(type);
        // A missing type key is skipped. A missing field inside an entry makes getString throw,
        // which stops the loop; entries saved before it stay saved.
        if (questions != null) {
            for (int i = 0; i < questions.length(); i++) {
                JSONObject question = questions.getJSONObject(i);
                // get data
                String objectId = question.getString("object_id");
                // getInt limits the question id to int range before it is widened to long.
                long questionId = question.getInt("question_id");
                String value = question.getString("value");
                String timestamp = question.getString("timestamp");
                // save
                saveAnswerFromSync(
                        context,
                        objectId,
                        questionId,
                        value,
                        timestamp);
            }
        }
    }

    /**
     * Returns true only if the set has at least one required question linked to the object through
     * data_extensions with the given key, and every such question has a non-null answer. A set
     * with no matching required question returns false.
     */
    public static boolean isFeedbackSetAllAnswered(Context context, String objectId, long setId, String key) {
        boolean status = false;

        // The object id and key are escaped with sqlEscapeString; setId is a long and is
        // concatenated directly.
        String query = "SELECT feedback_set.feedback_question_ref FROM feedback_set " +
                "JOIN feedback_question ON feedback_question.serial=feedback_set.feedback_question_ref AND feedback_question.required=1 " +
                "JOIN data_extensions ON data_extensions.value = feedback_set.set_id AND data_extensions.serial_ref = " + DatabaseUtils.sqlEscapeString(objectId) + " AND data_extensions.key = " + DatabaseUtils.sqlEscapeString(key) + " " +
                "WHERE feedback_set.set_id = " + setId;
        Cursor cursor = Database.getDB(context).query(query);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                status = true;
                int feedbackQuestionId = cursor.getInt(0);
                // Runs one query per required question and stops at the first one without an
                // answer.
                if (getAnswer(context, objectId, setId, feedbackQuestionId) == null) {
                    status = false;
                    break;
                }
            }
            cursor.close();
        }

        return status;
    }

    /**
     * Return the sessions serial where the user must complete the feedback
     *
     * @param completed the return status, if <code>true</code> returns the list of
     *                  completed serial, otherwise the pending.
     */
    public static Integer[] getEventSerialsWithRequiredFeedback(Context context, boolean completed) {
        // Stays null only if the query returns no cursor; otherwise the array is sized to the row
        // count and may be empty.
        Integer[] ret = null;
        // The question serial and state are bound as text. INTEGER affinity converts "-1" for the
        // question column, but the TEXT answer column must hold exactly "1" or "0" to match.
        Cursor cursor = getDb(context).query(
                TABLE_NAME,
                new String[]{COL_SERIAL},
                COL_PID + " = ? AND " + COL_QST_SERIAL + "=? AND " + COL_ANSWER + "=?",
                new String[]{Model.getPid(context), Integer.toString(FEEDBACK_QUESTION_ID_REQUIRED),
                        Integer.toString(completed ? FEEDBACK_ANSWER_REQUIRED_COMPLETED : FEEDBACK_ANSWER_REQUIRED_PENDING)},
                null,
                null,
                null
        );
        if (cursor != null) {
            ret = new Integer[cursor.getCount()];

            int i = 0;
            while (cursor.moveToNext()) {
                ret[i] = cursor.getInt(0);
                i++;
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Return the feedback required status for a session
     *
     * @return the status or <code>null</code> if there is none
     * @see FeedbackAnswers#FEEDBACK_ANSWER_REQUIRED_COMPLETED
     * @see FeedbackAnswers#FEEDBACK_ANSWER_REQUIRED_PENDING
     */
    public static Integer getRequiredFeedbackAnswer(Context context, String objectSerial) {
        Integer ret = null;
        Cursor cursor = getDb(context).query(
                TABLE_NAME,
                new String[]{COL_ANSWER},
                COL_PID + " = ? AND " + COL_QST_SERIAL + "=? AND " + COL_SERIAL + "=?",
                new String[]{Model.getPid(context), Integer.toString(FEEDBACK_QUESTION_ID_REQUIRED), objectSerial},
                null,
                null,
                null
        );
        if (cursor != null) {
            // Only the first matching row is read; NOT_ATTENDED (-1) can also be returned.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                ret = cursor.getInt(0);
            }
            cursor.close();
        }

        return ret;
    }

}
