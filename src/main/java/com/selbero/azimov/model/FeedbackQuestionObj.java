/*
 * Loads one feedback_question row by serial into the title, options, hint, type and required
 * fields. A shared RowQuery's onRow copies the columns into the object passed to run, and each
 * getter calls hydrate() before returning its field.
 */
package com.selbero.azimov.model;

import android.database.Cursor;
import android.database.SQLException;

import com.selbero.azimov.util.Logger;

import java.util.Locale;

public class FeedbackQuestionObj extends DataObject {
	private String mTitle;
	private String mOptions;
	private String mHint;
	private FeedbackQuestionType mQstType;
	private boolean mIsRequired;

	public enum FeedbackQuestionType {
		NUMBER, DESCRIPTION, YESNO, SLIDER, MULTI, EVENT_TYPE_LINK
	}

	private static RowQuery HYDRATE_QUERY = new RowQuery(
			"SELECT * FROM feedback_question WHERE serial = ?1") {
		@Override
		protected void onRow(DataObject obj, Cursor c) throws SQLException {

			FeedbackQuestionObj fObj = (FeedbackQuestionObj) obj;

			fObj.mTitle = c
					.getString(c.getColumnIndexOrThrow("title"));

			fObj.mOptions = c.getString(c
					.getColumnIndexOrThrow("options"));

			fObj.mHint = c
					.getString(c.getColumnIndexOrThrow("hint"));

			// The type text is upper-cased with Locale.ROOT and trimmed before valueOf, so "
			// yesno" maps to YESNO. An unknown name makes valueOf throw, and a null type leaves
			// the field null.
			String qstTypeStr = c
					.getString(c.getColumnIndexOrThrow("type"));

			if (qstTypeStr != null) {
				fObj.mQstType = FeedbackQuestionType.valueOf(qstTypeStr
						.toUpperCase(Locale.ROOT).trim());
			}

			// If the required column is absent, the error is only logged and mIsRequired keeps its
			// current value, which is false on a new object.
			try {
				fObj.mIsRequired = c.getInt(c
						.getColumnIndexOrThrow("required")) > 0;
			} catch (SQLException | IllegalArgumentException e) {
				Logger.e(
						"FeedbackQuestionObj",
						"required column doesn't exist in the table feedback_question",
						e);
			}

			reset();
		}

		@Override
		protected String signature(DataObject obj) {
			return new StringBuffer("hydrate( ").append(obj.serial())
					.append(" )").toString();
		}
	};

	public FeedbackQuestionObj(int serial) {
		super(serial);
	}

	@Override
	public String getTableName() {
		return "feedback_question";
	}

	@Override
	protected void do_hydrate() {
		HYDRATE_QUERY.run(this);
	}

	public String getTitle() {
		hydrate();

		return mTitle;
	}

	public FeedbackQuestionType getQstType() {
		hydrate();

		return mQstType;
	}

	public String getOptions() {
		hydrate();

		return mOptions;
	}

	public String getHint() {
		hydrate();

		return mHint;
	}

	public boolean isRequired() {
		hydrate();

		return mIsRequired;
	}
}
