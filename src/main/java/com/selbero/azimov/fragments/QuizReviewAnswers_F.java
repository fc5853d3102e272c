/*
 * Lists a quiz's questions together with the user's saved answers. The stored answers are read
 * once into a SparseIntArray and handed to both the adapter and the cursor loader. The list stays
 * hidden until onLoadFinished swaps in the loaded cursor.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.SparseIntArray;

import com.selbero.azimov.adapter.QuizReviewAnswersAdapter;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Quiz;

public class QuizReviewAnswers_F extends AzimovList_F {

	private QuizReviewAnswersAdapter mAdapter;

	private Quiz mQuiz;

	private SparseIntArray mUserAnswers;

	@Override
	protected void initDataset() {
		int quizSerial = getArguments().getInt(
				"EXTRA_INTENT_QUIZ_SERIAL");
		mQuiz = new Quiz(quizSerial);
		mUserAnswers = mQuiz.loadUserAnswers(getActivity());

		mAdapter = new QuizReviewAnswersAdapter(getActivity(), mUserAnswers);
		setListAdapter(mAdapter);
		// Keeps the list hidden until the loader delivers its cursor.
		setListShown(false);

		initGA();
		launchLoader();
	}

	private void launchLoader() {
		// restartLoader drops any existing loader with id 0 and builds a new one through
		// onCreateLoader, with this fragment as the callbacks.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return mQuiz.getReviewAnswersCursorLoader(getActivity(), mUserAnswers);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		super.onLoadFinished(cursorLoader, cursor);
		mAdapter.swapCursor(cursor);
		// The list should now be shown.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
	}

	@Override
	protected void initGA() {
		mGAPageUri = Model.getPid(getActivity()) + "/Quiz Review/"
				+ mQuiz.name();
		mGATrackPage = true;
	}

}
