package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.selbero.azimov.util.SqliteDB;

/**
 * Model class for a quiz question
 */
public class QuizQuestion extends DataObject {

    /** Table */
    public static final String TABLE_NAME = "quiz_question";

    /** Ref to quiz**/
    public static final String COL_NAME_QUIZ_REF = "quiz_ref";

    /** Explanation of the answer */
    String mAnswerExplanation;
    /** Optional media link */
    String mMediaLink;

    /**
     * Default constructor
     * 
     * @param serial
     */
    public QuizQuestion(int serial) {
        super(serial);
    }

    /**
     * @return The media link
     */
    public String getMediaLink() {
        hydrate();
        return mMediaLink;
    }

    /**
     * @return The Answer Explanation
     */
    public String getAnswerExplanation() {
        hydrate();
        return mAnswerExplanation;
    }

    /**
     * The columns are read by position in onRow, so their order must match the four reads below.
     */
    private static DataObject.RowQuery HYDRATE_QUERY = new DataObject.RowQuery(
            "SELECT qq.name, qq.picture_url, qq.media_link, qq.answer_explanation FROM quiz_question qq WHERE qq.serial = ?1") {
        @Override
        protected String signature(DataObject obj) {
            return "hydrate( " + obj.serial() + " )";
        }

        @Override
        protected void onRow(DataObject obj, Cursor c) throws SQLException {
            QuizQuestion o = (QuizQuestion) obj;
            int i = 0;
            // Reads follow the SELECT column order: name, picture_url, media_link,
            // answer_explanation.
            o.mName = SqliteDB.string(c, i++, null);
            o.mPicture_url = SqliteDB.string(c, i++, null);
            o.mMediaLink = SqliteDB.string(c, i++, null);
            o.mAnswerExplanation = SqliteDB.string(c, i++, null);

            reset();
        }
    };

    /** {@inheritDoc} */
    @Override
    protected void do_hydrate() {
        HYDRATE_QUERY.run(this);
    }

    /** {@inheritDoc} */
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Get an array of all questions for a quiz
     * 
     * @param context
     * @param quizSerial
     * @return
     */
    public static int[] getQuizQuestionSerials(Context context, int quizSerial) {
        int[] quizQuestionSerials;
        // Questions come back in sort_order, the same order used by the quiz review.
        String sql = "SELECT serial FROM " + TABLE_NAME + " WHERE " + COL_NAME_QUIZ_REF
                + " = ? ORDER BY sort_order";
        String[] params = new String[] {
            Integer.toString(quizSerial)
        };
        Cursor c = Database.getDB(context).query(sql, params);

        // The array is sized from the row count so that each row fills one slot; the cursor is
        // closed before returning.
        quizQuestionSerials = new int[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            quizQuestionSerials[i] = c.getInt(0);
            i++;
        }
        c.close();

        return quizQuestionSerials;
    }

    /**
     * Returns the total number of questions in a quiz
     * 
     * @param context
     * @param quizSerial
     * @return
     */
    public static int getNbTotalQuestions(Context context, int quizSerial) {
        // COUNT always yields one row, so moveToFirst succeeds and an unknown quiz gives 0. This
        // value is the denominator in Quiz.getScoreInPercent.
        String sql = "SELECT count(serial) FROM " + TABLE_NAME + " WHERE " + COL_NAME_QUIZ_REF + " = ?";
        String[] params = new String[] {
            Integer.toString(quizSerial)
        };
        Cursor c = Database.getDB(context).query(sql, params);
        c.moveToFirst();
        int nbTotal = c.getInt(0);
        c.close();

        return nbTotal;
    }

    /**
     * Get the answers for a quiz question
     * 
     * @param context
     * @param quizQuestionSerial
     * @return The cursor of answers
     */
    public static Cursor getAnswersCursor(Context context, int quizQuestionSerial) {
        // The _id alias suits cursor adapters. The cursor is returned open, so the caller must
        // close it.
        String sql = "SELECT serial AS _id, name, correct FROM quiz_answer"
                + " WHERE quiz_question_ref = ? ORDER BY sort_order";
        String[] params = new String[] {
            Integer.toString(quizQuestionSerial)
        };
        Cursor c = Database.getDB(context).query(sql, params);

        return c;
    }
}
