/*
 * Intro screen for a quiz: a wide header picture at a fixed ratio, the quiz name, its description
 * and a Start button. The button reads Resume when a question index is stored. The button posts
 * OnNextQuizQuestion with the stored index, or OnFinishQuiz when that index is already the last
 * question. The host activity reacts to these events.
 */
package com.selbero.azimov.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selbero.azimov.QuizDetails_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Quiz;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.ResizableImageView;

public class QuizStart_F extends Azimov_F {

	private Quiz mQuiz;

	/**
	 * −1 is treated as not started. Other values go straight into OnNextQuizQuestion, as
	 * QuizQuestion_F does with the index of the question just answered.
	 */
	private int mQuizQuestionIndex;

	private int mQuizQuestionTotalCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.quiz_start, null);
	}

	@Override
	protected void initDataset(Bundle savedInstanceState) {

		Bundle arguments = getArguments();
		final int quizSerial = arguments
				.getInt("EXTRA_INTENT_QUIZ_SERIAL");
		mQuiz = new Quiz(quizSerial);

		mQuizQuestionTotalCount = arguments
				.getInt("EXTRA_INTENT_QUIZ_QUESTION_TOTAL_COUNT");
		mQuizQuestionIndex = arguments
				.getInt("EXTRA_INTENT_QUIZ_QUESTION_INDEX");

		initGA();
		initHeader();
		initDescription();
		initStartButton();
	}

	private void initHeader() {

		ResizableImageView headerImage = (ResizableImageView) getView()
				.findViewById(R.id.detail_wide_picture);
		// The picture keeps the ratio read from a string resource, so the header height follows
		// its width.
		headerImage.setFixedRatioFromString(getString(R.string.quiz_details_picture_fixed_ratio));
		Drawable placeHolder = Theme.DrawableBuilder
				.with(getApplicationContext())
				.res(R.drawable.quiz_place_holder).build();

		ImageUtil.PopulateImageView.with(getActivity(), headerImage, mQuiz.picture_url())
				.placeholder(placeHolder).run();

		TextView nameTV = (TextView) getView().findViewById(R.id.header_name);
		nameTV.setText(mQuiz.name());

		getView().findViewById(R.id.subtitle).setVisibility(View.GONE);

		ViewUtil.applyThemingOnHeaderView(getActivity(), getView()
				.findViewById(R.id.quiz_header), "quiz_", "",
				R.color.quiz_detail_header_bgColor,
				R.color.quiz_detail_header_textColor);
	}

	private void initDescription() {
		TextView descriptionTV = (TextView) getView().findViewById(
				R.id.description);
		ViewUtil.setDescriptionText(mQuiz.getDescription(), descriptionTV);
	}

	private void initStartButton() {
		Button startBtn = (Button) getView().findViewById(R.id.btn_start);
		// Any index of 0 or more means progress exists, so the label becomes Resume.
		if (mQuizQuestionIndex > -1) {
			startBtn.setText(R.string.quiz_resume_btn);
		}
		startBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With 10 questions, index 9 posts OnFinishQuiz, index 3 resumes with 3, and −1
				// starts fresh. With 0 questions, −1 equals total − 1 and goes straight to finish.
				if (mQuizQuestionIndex != mQuizQuestionTotalCount - 1) {
					if (mQuizQuestionIndex > -1) {
						GATrackEvent("Quiz Resumed", "", 0);
					} else {
						GATrackEvent("Quiz Started", "", 0);
					}
					BusProvider.getInstance().post(
							new QuizDetails_Activity.OnNextQuizQuestion(mQuizQuestionIndex));
				} else {
					// we finished the quiz
					BusProvider.getInstance().post(new QuizDetails_Activity.OnFinishQuiz());
				}
			}
		});
	}

	@Override
	protected void initGA() {
		// The page URI is the model pid, then "/Quiz Detail/", then the quiz name. The page flag
		// is set as on the results screen.
		mGAPageUri = Model.getPid(getActivity()) + "/Quiz Detail/"
				+ mQuiz.name();
		mGATrackPage = true;
	}

}
