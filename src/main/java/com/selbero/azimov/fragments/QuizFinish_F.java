/*
 * Builds the end-of-quiz screen for the quiz whose serial comes in the arguments. It shows the
 * stored user score with a matching message, a submit button while submissions remain, and rows to
 * review answers or retry. Clicks never navigate here; they post OnSubmitQuiz, OnReviewAnswers or
 * OnRetryQuiz on the shared bus for the host activity to handle. initDataset creates mQuiz first
 * because every later init step reads it. Those steps also read getView(), so initDataset must run
 * after onCreateView has produced the layout.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.QuizDetails_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Quiz;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

public class QuizFinish_F extends Azimov_F {

	/**
	 * Side padding in dp for the action section header and the separator, turned into pixels by
	 * getSidePaddingPx.
	 */
	public static final int SIDE_PADDING_DP = 6;

	private Quiz mQuiz;

	/**
	 * Passed to formatScore to pick the percent rendering of the final score.
	 */
	private boolean mShowScoreInPercent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout_* attributes have no container to
		// resolve against.
		return inflater.inflate(R.layout.quiz_finish, null);
	}

	@Override
	protected void initDataset(Bundle savedInstanceState) {
		int quizSerial = getArguments().getInt(
				"EXTRA_INTENT_QUIZ_SERIAL");
		mQuiz = new Quiz(quizSerial);

		mShowScoreInPercent = getArguments().getBoolean(
				"EXTRA_INTENT_QUIZ_SHOW_SCORE_IN_PERCENT");

		// initGA reads mQuiz.name(), so it must come after mQuiz is assigned above.
		initGA();
		initHeader();
		initSubmitScoreBtn();
		initQuizActions();
	}

	private void initHeader() {
		TextView finalScoreTV = (TextView) getView().findViewById(
				R.id.final_score);
		Pair<Integer, Integer> finalScore = mQuiz.getUserScore(getActivity());
		// A null score falls back to (0, 0), so formatScore and getScoreInPercent still receive a
		// pair.
		if (finalScore == null) finalScore = Pair.create(0, 0);
		String finalScoreFormatted = mQuiz.formatScore(getActivity(),
				finalScore, mShowScoreInPercent);
		finalScoreTV.setText(finalScoreFormatted);

		TextView scoreMessageTV = (TextView) getView().findViewById(
				R.id.score_message);
		// The message is chosen from the percent score; an empty message hides its view instead of
		// leaving a blank line.
		String scoreMessage = mQuiz.getScoreMessage(mQuiz.getScoreInPercent(
				getActivity(), finalScore));
		if (!TextUtils.isEmpty(scoreMessage)) {
			scoreMessageTV.setText(scoreMessage);
		} else {
			scoreMessageTV.setVisibility(View.GONE);
		}

		// header background
		getView().findViewById(R.id.quiz_header).setBackgroundColor(
				Theme.getColor(getActivity(),
						R.color.quiz_detail_header_bgColor));
		// One header text colour is shared by the score, the message and the "you scored" label.
		int textColor = Theme.getColor(getActivity(),
				R.color.quiz_detail_header_textColor);
		finalScoreTV.setTextColor(textColor);
		scoreMessageTV.setTextColor(textColor);
		((TextView) getView().findViewById(R.id.you_scored))
				.setTextColor(textColor);
	}

	private void initSubmitScoreBtn() {
		// A limit of zero or less hides the whole submit area. With a limit of 3, two earlier
		// submissions leave the button active, and three show the disabled "submitted" label.
		int possibleSubmitNbTimes = mQuiz.submitNumberTimes();
		if (possibleSubmitNbTimes > 0) {
			int nbTimesQuizSubmitted = mQuiz
					.nbTimesQuizSubmitted(getActivity());
			Button submitScoreBtn = (Button) getView().findViewById(
					R.id.btn_submit_score);
			if (nbTimesQuizSubmitted < possibleSubmitNbTimes) {
				submitScoreBtn.setText(mQuiz.submitBtnTitle(getActivity()));
				submitScoreBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						BusProvider.getInstance().post(
								new QuizDetails_Activity.OnSubmitQuiz());
					}
				});
			} else {
				submitScoreBtn.setText(R.string.quiz_finish_submitted_btn);
				submitScoreBtn.setEnabled(false);
			}
		} else {
			getView().findViewById(R.id.btn_submit_score_bg).setVisibility(
					View.GONE);
		}
	}

	/**
	 * Converted on each call; both the header and the separator use this value.
	 */
	private int getSidePaddingPx() {
		return Util.dpToPixel(getActivity(), SIDE_PADDING_DP);
	}

	private void initQuizActions() {
		LinearLayout quizActionsLayout = (LinearLayout) getView().findViewById(
				R.id.quiz_actions_layout);
		quizActionsLayout.addView(ViewUtil.MakeSectionHeaderItem.with(
				getActivity(),
				getString(R.string.quiz_finish_action_header))
				.sidePadding(getSidePaddingPx()).getView());

		// The review row and its padded separator are added only when the quiz allows reviewing
		// correct answers.
		if (mQuiz.reviewCorrectAnswers()) {
			View reviewAnswersAction = ViewUtil.MakeRowItem
					.with(getApplicationContext(),
							R.string.quiz_finish_action_review_answers)
					.setThumbnailDefault(R.drawable.ic_quiz_review)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							BusProvider.getInstance().post(
									new QuizDetails_Activity.OnReviewAnswers());
						}
					}).getView();
			quizActionsLayout.addView(reviewAnswersAction);

			View separator = ViewUtil.makeListSeparatorItem(getActivity(), false);
			int sidePaddingPx = getSidePaddingPx();
			ViewUtil.addPadding(separator, sidePaddingPx, 0, sidePaddingPx, 0);
			quizActionsLayout.addView(separator);
		}

		// Retry appears only while the finished count is below submitNumberTimes. With a limit of
		// 2, it shows after one finish and is gone after two. A limit of 0 never shows it.
		if (mQuiz.nbTimesQuizFinished(getApplicationContext()) < mQuiz.submitNumberTimes()) {
			View retryAction = ViewUtil.MakeRowItem
					.with(getApplicationContext(),
							R.string.quiz_finish_action_retry)
					.setThumbnailDefault(R.drawable.ic_quiz_replay)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The tracking event is sent before the retry event is posted.
							GATrackEvent("Retry Quiz", "", 0);
							BusProvider.getInstance().post(
									new QuizDetails_Activity.OnRetryQuiz());
						}
					}).getView();
			quizActionsLayout.addView(retryAction);
		}
	}

	@Override
	protected void initGA() {
		// The page URI is the model pid, then "/Quiz Results/", then the quiz name. The page flag
		// is set here as in the start and review screens.
		mGAPageUri = Model.getPid(getActivity()) + "/Quiz Results/"
				+ mQuiz.name();
		mGATrackPage = true;
	}

}
