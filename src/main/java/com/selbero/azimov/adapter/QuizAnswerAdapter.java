package com.selbero.azimov.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selbero.azimov.R;

/**
 * Lists the answers of a quiz question. The user's answer gets a checkmark; once the correct
 * answer is to be shown, the correct answer's title turns green and a wrong pick's title red.
 * Each row's tag is the answer serial (Integer) and its R.id.tag_quiz_correct tag whether the
 * answer is correct (Boolean), for the click listener.
 */
public class QuizAnswerAdapter extends RowAdapter {

	private Integer mUserAnswerSerial;
	private boolean mShowCorrectAnswer;
	private ColorStateList mDefaultTitleColors;

	public QuizAnswerAdapter(Context context, Cursor cursor, View.OnClickListener onItemClickListener) {
		super(context, cursor, onItemClickListener);
	}

	public void setUserAnswerSerial(Integer userAnswerSerial) {
		mUserAnswerSerial = userAnswerSerial;
	}

	public void setShowCorrectAnswer(boolean showCorrectAnswer) {
		mShowCorrectAnswer = showCorrectAnswer;
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_1or2lines_checkable;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		// Columns: 0 answer serial, 1 name, 2 correct (1 or 0).
		int serial = cursor.getInt(0);
		boolean correct = cursor.getInt(2) == 1;
		boolean userAnswer = mUserAnswerSerial != null && mUserAnswerSerial == serial;

		setViewTag(view, serial);
		view.setTag(R.id.tag_quiz_correct, correct);
		getContentLayout(view).setTag(R.id.tag_quiz_correct, correct);

		view.findViewById(R.id.thumbnail).setVisibility(View.GONE);
		view.findViewById(R.id.subtitle).setVisibility(View.GONE);

		TextView titleTV = (TextView) view.findViewById(R.id.title);
		titleTV.setText(cursor.getString(1));
		if (mDefaultTitleColors == null) {
			mDefaultTitleColors = titleTV.getTextColors();
		}
		if (mShowCorrectAnswer && correct) {
			titleTV.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
		} else if (mShowCorrectAnswer && userAnswer) {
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
