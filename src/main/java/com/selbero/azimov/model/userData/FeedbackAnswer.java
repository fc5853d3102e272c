/*
 * FeedbackAnswer stores one answer in the FeedbackAnswers table, keyed by the four values pid
 * (from Model.getPid), event_Serial (the object id), set_id and question_serial. Callers set the
 * text with setAnswer, then call saveToDb, which updates, deletes or inserts the row depending on
 * whether it already exists and whether the answer is empty. An update sets synchronised back to
 * 0, and setSynchronized sets it to 1. Each method runs its own query for the same four keys, so
 * no cursor or row state is kept between calls.
 */
package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.util.DateUtil;

/**
 * Keep track of answers given to questions in a certain set
 *
 */
public class FeedbackAnswer extends FeedbackAnswers {

    private static final String TAG = FeedbackAnswer.class.getSimpleName();

    /**
     * Starts empty, so calling saveToDb before setAnswer deletes an existing row or inserts
     * nothing.
     */
    private String mAnswer = "";
    private String mObjectId;
    private int mQuestionSerial;
    private int mSetId;
    private Context mContext;

    public FeedbackAnswer(Context context, String objectId, int setId, int questionSerial) {
        this.mContext = context;
        this.mObjectId = objectId;
        this.mSetId = setId;
        this.mQuestionSerial = questionSerial;
    }

    /**
     * Only the existence of a row matters here: the answer is true when at least one row matches
     * all four keys, whatever event_Serial holds.
     */
    public boolean doesDbHaveAnswer() {
        SQLiteDatabase db = UserData.getInstance(mContext).getdb();
        Cursor cursor = db.rawQuery("SELECT event_Serial"
                        + " FROM FeedbackAnswers WHERE "
                        + "pid"
                        + " = ? AND event_Serial=? AND set_id"
                        + "=? AND question_serial=?",
                new String[] { Model.getPid(mContext), mObjectId,  String.valueOf(mSetId),
                        String.valueOf(mQuestionSerial) });
        boolean currentAnswerHasBeenSubmitted = cursor.moveToFirst();
        cursor.close();
        return currentAnswerHasBeenSubmitted;
    }

    public void saveToDb() {
        SQLiteDatabase db = UserData.getInstance(mContext).getdb();
        // If a row exists, a non-empty answer overwrites it and an empty one deletes it, so
        // clearing an answer removes the row instead of storing a blank.
        if (doesDbHaveAnswer()) {
            if (!DataUtil.isStringEmpty(mAnswer)) {
                ContentValues values = new ContentValues();
                values.put("ANSWER", mAnswer);
                values.put("timestamp",
                        DateUtil.DateBuilder.withDateNow().getUtcIsoString());
                // Reset to 0 so that the changed answer counts as unsynchronised again, even if it
                // was marked synchronised before.
                values.put("synchronised",
                        0);
                db.update("FeedbackAnswers", values,
                    "pid"
                        + " = ? AND event_Serial=? AND set_id"
                        + "=? AND question_serial=?",
                    new String[]{Model.getPid(mContext), mObjectId,  String.valueOf(mSetId),
                            String.valueOf(mQuestionSerial)});
            } else {
                db.delete("FeedbackAnswers",
                    "pid = ?"
                        + " AND event_Serial=? AND set_id"
                        + "=? AND question_serial=?",
                    new String[]{Model.getPid(mContext), mObjectId,  String.valueOf(mSetId),
                            String.valueOf(mQuestionSerial)});
            }
        } else {
            // With no row, only a non-empty answer is inserted. The insert sets no timestamp or
            // synchronised value, leaving those columns to the table's defaults.
            if (!DataUtil.isStringEmpty(mAnswer)) {
                ContentValues values = new ContentValues();
                values.put("pid", Model.getPid(mContext));
                values.put("event_Serial", mObjectId);
                values.put("set_id", mSetId);
                values.put("question_serial", mQuestionSerial);
                values.put("ANSWER", mAnswer);
                db.insert("FeedbackAnswers", null, values);
            }
        }
    }

    /**
     * Returns null, not an empty string, when no row matches. When several rows match, only the
     * first one is read.
     */
    public String getAnswerFromDb() {
        String answer = null;
        SQLiteDatabase db = UserData.getInstance(mContext).getdb();
        Cursor cursor = db.rawQuery("SELECT ANSWER"
                        + " FROM FeedbackAnswers"
                        + " WHERE "
                        + "pid = ? AND "
                        + "event_Serial=? AND set_id"
                        + "=? AND question_serial=? ",
                new String[] { Model.getPid(mContext), mObjectId,  String.valueOf(mSetId),
                        String.valueOf(mQuestionSerial) });
        if (cursor.moveToFirst()) {
            answer = cursor.getString(cursor.getColumnIndexOrThrow("ANSWER"));
        }
        cursor.close();
        return answer;
    }

    /**
     * Returns false both when no row exists and when the flag holds any value other than 1, such
     * as 0.
     */
    public boolean isSynchronized() {
        boolean isSynchronized = false;
        SQLiteDatabase db = UserData.getInstance(mContext).getdb();
        Cursor cursor = db.rawQuery("SELECT synchronised"
                        + " FROM FeedbackAnswers"
                        + " WHERE "
                        + "pid = ? AND "
                        + "event_Serial=? AND set_id"
                        + "=? AND question_serial=? ",
                new String[] { Model.getPid(mContext), mObjectId,  String.valueOf(mSetId),
                        String.valueOf(mQuestionSerial) });
        if (cursor.moveToFirst()) {
            int sync_col = cursor.getInt(cursor.getColumnIndexOrThrow("synchronised"));
            if (sync_col == 1) {
                isSynchronized = true;
            } else {
                isSynchronized = false;
            }
        }
        cursor.close();
        return isSynchronized;
    }

    public void setSynchronized() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("synchronised", 1);
        // Uses the inherited getDb instead of UserData.getInstance. It changes every matching row,
        // and nothing happens if the row has not been saved yet.
        getDb(mContext).update(
                "FeedbackAnswers",
                contentValues,
                "pid"
                    + " = ? AND event_Serial = ? AND "
                    + "set_id = ? AND question_serial"
                    + " = ?",
                new String[]{Model.getPid(mContext), mObjectId, String.valueOf(mSetId),
                        String.valueOf(mQuestionSerial)});
    }

    public String getAnswer() {
        return mAnswer;
    }

    /**
     * A null answer becomes "" and whitespace is trimmed, so "  " is stored as "". saveToDb checks
     * that value with DataUtil.isStringEmpty.
     */
    public void setAnswer(String answer) {
        answer = answer==null?"":answer;
        this.mAnswer = answer.trim();
    }

    public int getQuestionSerial(){
        return mQuestionSerial;
    }

    /**
     * mObjectId is printed under the label evt_serial, the same value stored in the event_Serial
     * column.
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("[FeedbackAnswer] ").
                append("evt_serial: ")
                .append(mObjectId)
                .append(", set: ")
                .append(mSetId)
                .append(", q_serial ")
                .append(mQuestionSerial)
                .append(", answer: ")
                .append(mAnswer);
        return str.toString();
    }


}
