package com.selbero.azimov.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selbero.azimov.R;

/**
 * Lists the answered quiz questions, each under a header with the question: the correct answer in
 * green and, when the user picked another one, that answer in red. The user's answer gets a
 * checkmark.
 */
public class QuizReviewAnswersAdapter extends RowAdapter {

	/**
	 * Question serial to the serial of the answer the user gave.
	 */
	private final SparseIntArray mUserAnswers;
	private ColorStateList mDefaultTitleColors;

	public QuizReviewAnswersAdapter(Context context, SparseIntArray userAnswers) {
		super(context, null, null);
		mUserAnswers = userAnswers;
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_1or2lines_checkable;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		// Columns: 0 answer serial, 1 answer name, 2 correct (1 or 0), 3 question serial,
		// 4 question name.
		int serial = cursor.getInt(0);
		boolean correct = cursor.getInt(2) == 1;
		boolean userAnswer = mUserAnswers.get(cursor.getInt(3), -1) == serial;

		// a header with the question above its first answer
		displayAutoHeader(context, view, cursor, new int[] { 4 }, null);

		view.findViewById(R.id.thumbnail).setVisibility(View.GONE);
		view.findViewById(R.id.subtitle).setVisibility(View.GONE);

		TextView titleTV = (TextView) view.findViewById(R.id.title);
		titleTV.setText(cursor.getString(1));
		if (mDefaultTitleColors == null) {
			mDefaultTitleColors = titleTV.getTextColors();
		}
		if (correct) {
			titleTV.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
		} else if (userAnswer) {
			titleTV.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
		} else {
			titleTV.setTextColor(mDefaultTitleColors);
		}

		ImageButton checkmark = (ImageButton) view.findViewById(R.id.checkmark);
		if (userAnswer) {
			checkmark.setVisibility(View.VISIBLE);
			checkmark.setImageResource(R.drawable.checkmark_regular);
		} else {
			checkmark.setVisibility(View.GONE);
		}
	}
}
