/*
 * Shows one quiz question: a header with an optional picture, the answers list backed by a cursor,
 * a progress line, an optional running score and a Next/Finish button. Picking an answer marks it
 * in the adapter. When mShowAnswer is set, the pick is saved at once and the correct answer and
 * explanation are revealed; otherwise saving waits for Next. The chosen answer serial and its
 * correctness survive recreation through the saved-instance bundle. They are restored before
 * initUI so the adapter, explanation and Next button reflect them. Moving on is done by posting
 * OnNextQuizQuestion or OnFinishQuiz on the bus.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.QuizDetails_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.QuizAnswerAdapter;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Quiz;
import com.selbero.azimov.model.QuizQuestion;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

public class QuizQuestion_F extends Azimov_F {

	public static final String EXTRA_INTENT_QUIZ_SHOW_ANSWER = "EXTRA_INTENT_QUIZ_SHOW_ANSWER";

	public static final String EXTRA_INTENT_QUIZ_SHOW_CURRENT_SCORE = "EXTRA_INTENT_QUIZ_SHOW_CURRENT_SCORE";

	/**
	 * Serial of the quiz this question belongs to, used for saving answers, reading scores and
	 * counting finishes.
	 */
	protected int mQuizSerial;

	/**
	 * Zero-based position in the quiz; getProgression shows it plus one.
	 */
	protected int mQuizQuestionIndex;

	protected int mQuizQuestionTotalCount;

	protected QuizQuestion mQuizQuestion;

	protected QuizAnswerAdapter mAnswerAdapter;

	/**
	 * Null until an answer is picked or restored; this null check gates the Next button, the
	 * explanation and state saving.
	 */
	protected Integer mUserAnswerSerial;

	/**
	 * Only meaningful while mUserAnswerSerial is non-null; both are saved and restored together.
	 */
	protected boolean mIsUserAnswerCorrect;

	protected boolean mShowAnswer;

	protected boolean mShowCurrentScore;

	protected boolean mShowScoreInPercent;

	/**
	 * Stays null when the question has no explanation, so uses of it are null-checked.
	 */
	protected View mExplanationView;

	/**
	 * Cursor owned by this fragment; closed when replaced in initAnswers and when the view is
	 * destroyed.
	 */
	private Cursor mAnswersCursor;

	private static final String SAVED_STATE_USER_ANSWER_SERIAL = "SAVED_STATE_USER_ANSWER_SERIAL";

	private static final String SAVED_STATE_IS_USER_ANSWER_CORRECT = "SAVED_STATE_IS_USER_ANSWER_CORRECT";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.quiz_question, null);
	}

	@Override
	protected void initDataset(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		mQuizSerial = arguments
				.getInt("EXTRA_INTENT_QUIZ_SERIAL");

		int quizQuestionSerial = arguments
				.getInt("EXTRA_INTENT_QUIZ_QUESTION_SERIAL");
		mQuizQuestion = new QuizQuestion(quizQuestionSerial);

		mQuizQuestionIndex = arguments
				.getInt("EXTRA_INTENT_QUIZ_QUESTION_INDEX");
		mQuizQuestionTotalCount = arguments
				.getInt("EXTRA_INTENT_QUIZ_QUESTION_TOTAL_COUNT");

		mShowAnswer = arguments.getBoolean(EXTRA_INTENT_QUIZ_SHOW_ANSWER);
		mShowCurrentScore = arguments
				.getBoolean(EXTRA_INTENT_QUIZ_SHOW_CURRENT_SCORE);
		mShowScoreInPercent = arguments
				.getBoolean("EXTRA_INTENT_QUIZ_SHOW_SCORE_IN_PERCENT");

		// Both keys are written only when an answer exists, so with no earlier pick
		// mUserAnswerSerial stays null.
		if (savedInstanceState != null) {
			if (savedInstanceState
					.containsKey(SAVED_STATE_USER_ANSWER_SERIAL)) {
				mUserAnswerSerial = savedInstanceState
						.getInt(SAVED_STATE_USER_ANSWER_SERIAL);
			}

			if (savedInstanceState
					.containsKey(SAVED_STATE_IS_USER_ANSWER_CORRECT)) {
				mIsUserAnswerCorrect = savedInstanceState
						.getBoolean(SAVED_STATE_IS_USER_ANSWER_CORRECT);
			}
		}

		initGA();
		initUI();
	}

	/**
	 * Runs after the restore above, so initAnswers and initNextButton see any restored answer.
	 */
	protected void initUI() {
		initHeader();
		initAnswers();
		initProgression();
		initNextButton();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// With no answer picked nothing is stored, and a recreated fragment starts with Next
		// disabled.
		if (mUserAnswerSerial != null) {
			outState.putInt(SAVED_STATE_USER_ANSWER_SERIAL, mUserAnswerSerial);
			outState.putBoolean(SAVED_STATE_IS_USER_ANSWER_CORRECT,
					mIsUserAnswerCorrect);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulling the field keeps initAnswers from closing the same cursor a second time.
		if (mAnswersCursor != null) {
			mAnswersCursor.close();
			mAnswersCursor = null;
		}
	}

	protected void initHeader() {
		ImageView thumb = (ImageView) getView().findViewById(R.id.thumb);
		String pictureUrl = mQuizQuestion.picture_url();
		// Without a picture URL the whole thumbnail container is hidden rather than showing the
		// placeholder.
		if (!TextUtils.isEmpty(pictureUrl)) {
			Drawable placeHolder = Theme.DrawableBuilder
					.with(getApplicationContext())
					.res(R.drawable.quiz_question_place_holder).build();
			ImageUtil.PopulateImageView.with(getActivity(), thumb, pictureUrl)
					.placeholder(placeHolder).run();
		} else {
			getView().findViewById(R.id.detail_thumb_bg).setVisibility(
					View.GONE);
		}

		TextView nameTV = (TextView) getView().findViewById(R.id.header_name);
		nameTV.setText(mQuizQuestion.name());

		getView().findViewById(R.id.subtitle).setVisibility(View.GONE);

		ViewUtil.applyThemingOnHeaderView(getActivity(), getView()
				.findViewById(R.id.quiz_question_header), "quiz_question_",
				"", R.color.quiz_detail_header_bgColor,
				R.color.quiz_detail_header_textColor);
	}

	protected void initProgression() {
		TextView progressionTV = (TextView) getView().findViewById(
				R.id.progression);
		progressionTV.setText(getProgression());
		
		// The running score appears only when requested and a stored score exists; a null score
		// leaves current_score untouched.
		if (mShowCurrentScore) {
			Pair<Integer, Integer> userScore = Quiz.getUserScore(getActivity(),
					mQuizSerial);
			if (userScore != null) {
				displayScore(userScore);
			}
		}
	}

	protected String getProgression() {
		// Index 0 of 10 questions formats quiz_progression with 1 and 10.
		return getString(R.string.quiz_progression, mQuizQuestionIndex + 1,
				mQuizQuestionTotalCount);
	}

	private void initAnswers() {
		ListView answerListView = (ListView) getView().findViewById(
				R.id.answers_list_view);

		// Any earlier cursor is closed before the new one is kept, so rerunning initAnswers does
		// not leak it.
		Cursor answersCursor = QuizQuestion.getAnswersCursor(getActivity(),
				mQuizQuestion.serial());
		if (mAnswersCursor != null) {
			mAnswersCursor.close();
		}
		mAnswersCursor = answersCursor;
		mAnswerAdapter = new QuizAnswerAdapter(getActivity(), answersCursor,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The adapter must tag each clickable answer view with its serial and a
						// Boolean under tag_quiz_correct. The Boolean is unboxed here.
						Integer answerSerial = (Integer) v.getTag();
						boolean correct = (Boolean) v
								.getTag(R.id.tag_quiz_correct);

						onAnswerClick(answerSerial, correct);
					}
				});
		// Restores the highlighted choice after recreation.
		if (mUserAnswerSerial != null) {
			mAnswerAdapter.setUserAnswerSerial(mUserAnswerSerial);
		}

		String answerExplanation = mQuizQuestion.getAnswerExplanation();
		if (!TextUtils.isEmpty(answerExplanation)) {
			mExplanationView = ViewUtil.makeDescriptionShowMoreView(
					getActivity(), answerExplanation);
			// Adds 20dp above the explanation so it sits apart from the last answer.
			ViewUtil.addPadding(mExplanationView, 0,
					Util.dpToPixel(getActivity(), 20), 0, 0);
			// The explanation stays hidden until the answer is revealed in onAnswerClick or an
			// answer is restored. It is added before setAdapter, which older ListView versions
			// require for footers.
			mExplanationView.setVisibility(mShowAnswer && mUserAnswerSerial != null
					? View.VISIBLE : View.GONE);
			answerListView.addFooterView(mExplanationView);
			// No divider is drawn between the answers and the explanation footer.
			answerListView.setFooterDividersEnabled(false);
		}

		answerListView.setAdapter(mAnswerAdapter);
	}

	private void onAnswerClick(int answerSerial, boolean correct) {

		// Next stays disabled from initNextButton until an answer is picked or restored.
		getView().findViewById(R.id.btn_next).setEnabled(true);

		// Each click replaces the previous choice, so only the latest pick is kept in these
		// fields.
		mUserAnswerSerial = answerSerial;
		mIsUserAnswerCorrect = correct;

		// The correct answer is marked only in show-answer mode. notifyDataSetChanged redraws the
		// rows with the new state.
		mAnswerAdapter.setUserAnswerSerial(mUserAnswerSerial);
		mAnswerAdapter.setShowCorrectAnswer(mShowAnswer);
		mAnswerAdapter.notifyDataSetChanged();

		// In show-answer mode the pick is saved at once. The returned score pair feeds the running
		// score display.
		if (mShowAnswer) {
			// we record the user answer here
			Pair<Integer, Integer> newScore = Quiz.saveUserAnswer(
					getActivity(), mQuizSerial, mQuizQuestion.serial(),
					mUserAnswerSerial, mIsUserAnswerCorrect);
			
			if (mExplanationView != null) {
				mExplanationView.setVisibility(View.VISIBLE);
			}
			
			if (mShowCurrentScore) {
				displayScore(newScore);
			}	
		}
	}

	/**
	 * Formats through a fresh Quiz built from the serial, using the same percent flag as the final
	 * screen.
	 */
	private void displayScore(Pair<Integer, Integer> score) {
		TextView currentScoreTV = (TextView) getView().findViewById(
				R.id.current_score);
		String currentScore = new Quiz(mQuizSerial).formatScore(getActivity(),
				score, mShowScoreInPercent);
		currentScoreTV.setText(getScoreWithLabel(currentScore));
		currentScoreTV.setVisibility(View.VISIBLE);
	}

	/**
	 * Kept overridable so the label around the formatted score can be changed.
	 */
	protected String getScoreWithLabel(String currentScore) {
		return getString(R.string.quiz_current_score, currentScore);
	}

	private void initNextButton() {
		Button nextBtn = (Button) getView().findViewById(R.id.btn_next);

		// The last question is the one at index total − 1; with 5 questions that is index 4, which
		// gets the finish label.
		final boolean lastQuestion = mQuizQuestionIndex == mQuizQuestionTotalCount - 1;
		if (lastQuestion) {
			nextBtn.setText(getString(R.string.quiz_finish_btn));
		}

		// Enabled at start only when an answer was restored; onAnswerClick enables it otherwise.
		nextBtn.setEnabled(mUserAnswerSerial != null);

		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Without show-answer mode the answer is saved only here, so a changed choice
				// before Next saves just the final pick.
				if (!mShowAnswer) {
					Quiz.saveUserAnswer(getActivity(), mQuizSerial,
							mQuizQuestion.serial(), mUserAnswerSerial,
							mIsUserAnswerCorrect);
				}

				Object event;
				// Finishing increments the finished count, which QuizFinish_F compares with
				// submitNumberTimes to decide whether to offer a retry. Otherwise the current
				// index is posted for the host to advance from.
				if (lastQuestion) {
					new Quiz(mQuizSerial)
							.increNbTimesQuizFinished(getApplicationContext());
					event = new QuizDetails_Activity.OnFinishQuiz();
					
					GATrackEvent("Quiz Finished", "", 0);
				} else {
					event = new QuizDetails_Activity.OnNextQuizQuestion(mQuizQuestionIndex);
				}

				BusProvider.getInstance().post(event);
			}
		});
	}

	@Override
	protected void initGA() {
		// Only the page URI is set here; mGATrackPage is left as the base class has it.
		mGAPageUri = Model.getPid(getActivity()) + "/Quiz Question/"
				+ new Quiz(mQuizSerial).name();
	}

}
