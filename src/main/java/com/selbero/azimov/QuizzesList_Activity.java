package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.QuizzesList_F;
import com.selbero.azimov.model.Quiz;

public class QuizzesList_Activity extends Azimov_Activity {
	
	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		
		// On recreation the fragment manager restores QuizzesList_F, so it is added only once.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentTransaction();
			Fragment fragment = new QuizzesList_F();
			ft.add(R.id.layout, fragment);
			ft.commit();
		}
	}
	
	public static void launchActivity(Context context) {
		// determine how many quizzes exist for this context. if 0, do
		// nothing, if 1, open the quiz details page, if > 1, open the list
		Cursor cursor = Quiz.getQuizzesCursor(context);
		// A null cursor opens nothing. A non-null cursor is closed after any branch.
		if (cursor != null) {
			int count = cursor.getCount();
			if (count == 1) {
				// open the only quiz details page
				cursor.moveToFirst();
				// The first column of the cursor is passed as the quiz serial.
				QuizDetails_Activity.launchActivity(context, cursor.getInt(0));
			} else if (count > 1) {
				// open the list of quizzes
				Intent intent = new Intent(context, QuizzesList_Activity.class);
				context.startActivity(intent);
			}
			cursor.close();
		}
	}
	
}
