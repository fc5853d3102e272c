/*
 * Shows quizzes as rows with an image and a title. Clicking a row reads the quiz serial from the
 * row's tag and opens QuizDetails_Activity for it.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.QuizDetails_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.ImageUtil;

public class QuizAdapter extends RowAdapter {

	public QuizAdapter(final Context context) {
		// The listener casts the tag to Integer, which matches the int serial autoboxed by
		// view.setTag in bindView.
		super(context, null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer quizSerial = (Integer) v.getTag();
				
				QuizDetails_Activity.launchActivity(context, quizSerial);
			}
		});
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_quiz;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		
		// Columns are read by position: 0 serial, 1 name, 2 picture URL.
		int serial = cursor.getInt(0);
		String name = cursor.getString(1);
		String pictureUrl = cursor.getString(2);
						
		// set serial as tag to read within click listener when the row is actually clicked
		view.setTag(serial);
		
		// set image
		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		// The themed quiz placeholder drawable is passed as the placeholder for the image load.
		Drawable placeholder = Theme.DrawableBuilder.with(context)
				.res(R.drawable.quiz_place_holder)
				.build();
		ImageUtil.PopulateImageView.with(context, imageView, pictureUrl).placeholder(placeholder).run();

		// set title
		TextView nameTV = (TextView) view.findViewById(R.id.title);
		nameTV.setText(name);
	}
}
