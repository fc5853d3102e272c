/*
 * Reads the question serials of one feedback set in sort_order and wraps each in a
 * FeedbackQuestionObj. The join drops set entries that have no matching feedback_question row.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class FeedbackQuestionSet {
	private static final String TABLE_NAME = "feedback_set";
	private static final String QST_QUERY = "SELECT s.feedback_question_ref as question_serial FROM feedback_set as s JOIN feedback_question as q WHERE s.feedback_question_ref = q.serial AND s.set_id = ? ORDER BY s.sort_order";

	private ArrayList<FeedbackQuestionObj> mFeedbackQuestionObjs = new ArrayList<FeedbackQuestionObj>();
	private int mSetId;

	public FeedbackQuestionSet(Context context, int set_id) {
		mSetId = set_id;

		Cursor c = Database.getDB(context).query(QST_QUERY,
				new String[] { String.valueOf(mSetId) });

		while (c.moveToNext()) {

			int question_serial = c.getInt(c
					.getColumnIndexOrThrow("question_serial"));

			FeedbackQuestionObj fObj = new FeedbackQuestionObj(question_serial);
			mFeedbackQuestionObjs.add(fObj);
		}

		c.close();
	}

	/**
	 * Returns the stored list itself, so changes made by callers affect this set.
	 */
	public ArrayList<FeedbackQuestionObj> getAllQuestions() {
		return mFeedbackQuestionObjs;
	}

	public int getSetId() {
		return mSetId;
	}
}
