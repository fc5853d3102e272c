/*
 * Builds a vertical feedback form from the question set stored for a set id, restores any stored
 * answers, and saves each edit to its per-question answer at once. The constructor picks a
 * submission delegate and adds the header. initDataSet must then run once; it adds the forms,
 * thank-you row, submit button and resubmit button, in that order. Every input listener saves its
 * answer and calls sync, which does a silent upload and posts a bus event when auto sync is on.
 * Submitting passes through the delegate's checks into sendFeedbacks, whose result comes back
 * through DefaultFeedbackResultListener and switches which views are visible.
 */
package com.selbero.azimov.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.FeedbackQuestionObj;
import com.selbero.azimov.model.FeedbackQuestionObj.FeedbackQuestionType;
import com.selbero.azimov.model.FeedbackQuestionSet;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.FeedbackAnswer;
import com.selbero.azimov.model.userData.FeedbackAnswers;
import com.selbero.azimov.model.userData.FeedbackAnswers.OnFeedbackChanged;
import com.selbero.azimov.model.userData.FeedbackAnswers.OnRequiredFeedbackChanged;
import com.selbero.azimov.services.FeedbackSyncApi;
import com.selbero.azimov.services.PostFeedbackRequest;
import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.MathUtil;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil.MakeRowItem;
import com.selbero.azimov.view.AzimovLinearLayout.OnSizeChangedListener;
import com.selbero.azimov.view.ScaleRatingBar.OnRatingChangedListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * A group view for listing feedback form. Provides text boxes, rating bars,
 * yes/no choices, sliders and multiple choices generated according to the
 * feedback question set. This view provides basic functionalities for
 * submitting feedbacks. Every forms are added in order.
 * </p>
 */
public class FeedbackViewGroup extends LinearLayout {
	private static final String TAG = FeedbackViewGroup.class.getSimpleName();
	/**
	 * Top value for both rating widget kinds, including the per-event-type ratings; each one
	 * allows whole steps from 0 to 5.
	 */
	private static int MAX_RATING = 5;
	/**
	 * Input views in question order, each tagged with its required flag, and handed to the
	 * delegate's mandatory check. A question that produced no view (an unknown or null type, or an
	 * event-type link with no rows) has no entry, so positions here need not match mAnswers.
	 */
	private ArrayList<View> mInputForms = new ArrayList<View>();
	/**
	 * One answer per question, in question order. Each listener keeps the index of its own answer
	 * in this list, so entries must never be removed or reordered after addForms.
	 */
	private ArrayList<FeedbackAnswer> mAnswers = new ArrayList<FeedbackAnswer>();
	private LinearLayout mFormsWrapper;
	private int mFeedbackSetId;
	private Activity mActivity;

	private String mObjectId;
	private FeedbackQuestionSet mQuestionSet;

	private Button mSubmitButton;
	private Button mReSubmitButton;
	private View mThankyouNotes;
	/**
	 * Set when any stored answer is already synchronized. It decides the starting state: forms and
	 * submit hidden, thank-you shown, and resubmit shown if the delegate allows reposting.
	 */
	private boolean mHasOneOfAnswersSavedinDb;
	/**
	 * Makes initDataSet build the views only once; later calls are ignored.
	 */
	private boolean mDataSetInit;
	private DefaultFeedbackResultListener mOnResultListener;
	private DataObject mDataObject;
	/**
	 * Value stored under question serial -1 for this object. When it is null or 0, sendFeedbacks
	 * writes 1 there. When it is 0, a "did not attend" button is added. When it is -1 (set by that
	 * button), the button that shows the submitting state changes.
	 */
	private Integer mRequiredFeedbackAnswer;
	private AzimovButton mDidNotAttendBtn;
	private Prefs mPrefs;
	private FeedbackDelegate mFeedbackDelegate;
	/**
	 * Added to the left and right margins of every child laid out through getChildLayoutParams.
	 */
	private final int mSideMargin;

	/**
	 * mActivity must be assigned before createFeedbackDelegate runs, because both delegate paths
	 * hand it mActivity as their context.
	 */
	public FeedbackViewGroup(Activity activity, int sideMargin) {
		super(activity);
		mActivity = activity;
		mOnResultListener = new DefaultFeedbackResultListener();
		mFeedbackDelegate = createFeedbackDelegate();
		mPrefs = Prefs.getInstance(activity);
		mSideMargin = sideMargin;
		setOrientation(VERTICAL);

		// add the header layout
		LinearLayout header = new LinearLayout(getContext());
		header.setId(R.id.header_layout);
		// Added first, so it stays above every form and button that initDataSet adds later.
		addView(header);
	}


	/**
	 * Keeps the object so event-type-link questions can test whether it is an Event, and uses its
	 * serial as the object id for every stored answer.
	 */
	public void initDataSet(final DataObject dataObject, final int feedbackSetId) {
		mDataObject = dataObject;
		initDataSet(Integer.toString(mDataObject.serial()), feedbackSetId);
	}

	/**
	 * The add calls fix the vertical order of the views. mRequiredFeedbackAnswer must be read
	 * before addSubmitButton, which uses it to decide whether the "did not attend" button is
	 * needed.
	 */
	public void initDataSet(final String objectId, final int feedbackSetId) {
		if (!mDataSetInit) {
			mObjectId = objectId;

			mRequiredFeedbackAnswer = FeedbackAnswers.getRequiredFeedbackAnswer(mActivity, mObjectId);
			mFeedbackSetId = feedbackSetId;

			addForms();
			addThankYouNotes();
			addSubmitButton();
			addReSubmitButton();

			mDataSetInit = true;
		}
	}

	/**
	 * Add forms based on the set ID specified. Reads from the DB.
	 */
	protected void addForms() {
		mFormsWrapper = new LinearLayout(mActivity);
		mFormsWrapper.setOrientation(VERTICAL);

		// Loads the questions for this set id. Every question gets an answer object, even when no
		// input view is built for it.
		mQuestionSet = new FeedbackQuestionSet(getContext(), mFeedbackSetId);
		for (FeedbackQuestionObj questionObj : mQuestionSet.getAllQuestions()) {
			// Answers are keyed by object id, set id and question serial, so the same object and
			// set bring back earlier answers.
			FeedbackAnswer answer = new FeedbackAnswer(mActivity.getApplicationContext(), mObjectId,
					mQuestionSet.getSetId(), questionObj.serial());
			mAnswers.add(answer);
			// The index the listeners below use to reach this answer in mAnswers.
			final int answerIdx = mAnswers.indexOf(answer);

			String dbAnswer = null;
			if (answer.doesDbHaveAnswer()) {
				dbAnswer = answer.getAnswerFromDb();
				// OR-ing means one synchronized answer is enough. Answers that are stored but not
				// synchronized do not set the flag.
				mHasOneOfAnswersSavedinDb |= answer.isSynchronized();
			}

			FeedbackQuestionType type = questionObj.getQstType();
			boolean showQuestionTitle = true;
			Cursor indexesCursor = null;
			// The title of an event-type-link question appears only when the object is an Event
			// and its event-type query returns rows. That query runs synchronously on this thread
			// through loadInBackground.
			if (type != null && type == FeedbackQuestionType.EVENT_TYPE_LINK) {
				// user can only access links if opened through an event.
				if (!(mDataObject instanceof Event)) {
					showQuestionTitle = false;
				} else {
					// query the event type links from the data object
					// if this is an event
					indexesCursor = ((Event) mDataObject).eventTypesCursorLoader(mActivity).loadInBackground();

					// iff cursor is not empty
					if (indexesCursor.getCount() > 0) {
						showQuestionTitle = true;
					} else {
						showQuestionTitle = false;
					}
				}
			}

			// show the question title
			if (showQuestionTitle) {
				addQuestionTitle(questionObj.getTitle());
			}

			// The type picks the widget. A null or unknown type adds a title but no input, and no
			// entry in mInputForms.
			View inputForm = null;
			if (type != null && type == FeedbackQuestionType.NUMBER) {
				// The configuration flag chooses the custom scale widget over the platform
				// RatingBar for number questions.
				if (Settings.getBoolean("CONFIG_feedback_use_scale_rating", false)) {
					inputForm = addScaleRatingBar(answerIdx, dbAnswer);
				} else {
					inputForm = addRatingBar(answerIdx, dbAnswer);
				}
			} else if (type != null && type == FeedbackQuestionType.DESCRIPTION) {
				inputForm = addTextBox(answerIdx, questionObj.getHint(), dbAnswer);
			} else if (type != null && type == FeedbackQuestionType.YESNO) {
				inputForm = addYesNo(answerIdx, dbAnswer);
			} else if (type != null && type == FeedbackQuestionType.SLIDER) {
				inputForm = addSlider(answerIdx, questionObj.getOptions(), dbAnswer);
			} else if (type != null && type == FeedbackQuestionType.MULTI) {
				inputForm = addMulti(answerIdx, questionObj.getOptions(), dbAnswer);
			} else if (type != null && type == FeedbackQuestionType.EVENT_TYPE_LINK) {
				inputForm = addIndexRatingRating(answerIdx, dbAnswer, indexesCursor);
			}

			if (inputForm != null) {
				// The required flag rides on the view as a tag, so the delegate can check required
				// questions with only the view list.
				inputForm.setTag(R.id.tag_feedback_question_required, questionObj.isRequired());
				mInputForms.add(inputForm);
			}

			/*
			 * add a separator after the question input form
			 */
			addQuestionSeparator(mFormsWrapper);
		}

		// The wrapper is attached only after all questions are built, with side margins from
		// getChildLayoutParams.
		addView(mFormsWrapper, getChildLayoutParams());

		// Forms start hidden when a synchronized answer exists and the feedback sync endpoint is
		// off. The resubmit button's click shows them again.
		if (hasOneOfAnswersSavedInDb() && !APIEndpoint.feedback_sync.isEnabled()) {
			mFormsWrapper.setVisibility(GONE);
		}
	}

	protected boolean hasOneOfAnswersSavedInDb() {
		return mHasOneOfAnswersSavedinDb;
	}

	/**
	 * Returns new params on every call. Default margins are zero, so a side margin of 16 gives
	 * margins of 16, 0, 16, 0.
	 */
	protected LayoutParams getChildLayoutParams() {
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(layoutParams.leftMargin + mSideMargin, layoutParams.topMargin, layoutParams.rightMargin
				+ mSideMargin, layoutParams.bottomMargin);
		return layoutParams;
	}

	/**
	 * Add a question title if it is not empty
	 */
	private void addQuestionTitle(String title) {
		// A null or empty title adds nothing.
		if (!TextUtils.isEmpty(title)) {
			View titleView = View.inflate(mActivity, R.layout.feedback_title_row, null);
			TextView instruction = (TextView) titleView.findViewById(R.id.feedback_title);
			instruction.setText(title);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			mFormsWrapper.addView(titleView, params);
		}
	}

	private RatingBar addRatingBar(final int answerIdx, String dbRating) {
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View barWrapper = inflater.inflate(R.layout.generic_ratingbar, null, false);
		RatingBar ratingBar = (RatingBar) barWrapper.findViewById(R.id.genericRatingBar);
		// A maximum of 5 with a step of 1 allows whole ratings only, so the int cast in the
		// listener loses nothing.
		ratingBar.setMax(MAX_RATING);
		ratingBar.setStepSize(1);

		if (!DataUtil.isStringEmpty(dbRating)) {
			// A stored value that is not numeric makes Float.valueOf throw here, while the form is
			// being built.
			ratingBar.setRating(Float.valueOf(dbRating));
		}

		ratingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Changes made from code are ignored; only user input is saved. A user rating of
				// 3.0 is stored as "3".
				if (fromUser) {
					FeedbackAnswer feedbackAnswer = mAnswers.get(answerIdx);
					String answer = String.valueOf((int) rating);
					feedbackAnswer.setAnswer(answer);
					feedbackAnswer.saveToDb();
					sync();
				}
			}
		});
		mFormsWrapper.addView(barWrapper, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return ratingBar;
	}

	private ScaleRatingBar addScaleRatingBar(final int answerIdx, String dbRating) {
		final ScaleRatingBar scaleRatingBar = new ScaleRatingBar(mActivity, MAX_RATING);
		if (!DataUtil.isStringEmpty(dbRating)) {
			// The stored value is restored before the listener is attached, so restoring neither
			// saves nor syncs.
			scaleRatingBar.setRating(Integer.parseInt(dbRating));
		}

		scaleRatingBar.setOnRatingChangeListener(new OnRatingChangedListener() {

			@Override
			public void onRatingChanged(int newRating) {
				FeedbackAnswer feedbackAnswer = mAnswers.get(answerIdx);
				String answer = String.valueOf(newRating);
				feedbackAnswer.setAnswer(answer);
				feedbackAnswer.saveToDb();
				sync();
			}
		});

		mFormsWrapper.addView(scaleRatingBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return scaleRatingBar;
	}

	private RadioGroup addYesNo(final int answerIdx, String yesOrNo) {
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View barWrapper = inflater.inflate(R.layout.feedback_yesno, null, false);
		RadioGroup radioGroup = (RadioGroup) barWrapper.findViewById(R.id.yes_no);

		// "0" checks No and "1" checks Yes; any other stored value leaves both unchecked. This
		// runs before the listeners are attached, so restoring saves nothing.
		if (!DataUtil.isStringEmpty(yesOrNo)) {
			if (yesOrNo.equals("0")) {
				radioGroup.check(R.id.feedback_no);
			} else if (yesOrNo.equals("1")) {
				radioGroup.check(R.id.feedback_yes);
			}
		}

		RadioButton noButton = (RadioButton) radioGroup.findViewById(R.id.feedback_no);
		noButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// Only the newly checked button acts. The button that gets unchecked is ignored,
				// so each switch saves and syncs once.
				if (isChecked) {
					FeedbackAnswer feedbackAnswer = mAnswers.get(answerIdx);
					feedbackAnswer.setAnswer("0");
					feedbackAnswer.saveToDb();
					sync();
				}
			}
		});

		RadioButton yesButton = (RadioButton) radioGroup.findViewById(R.id.feedback_yes);
		yesButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					FeedbackAnswer feedbackAnswer = mAnswers.get(answerIdx);
					feedbackAnswer.setAnswer("1");
					feedbackAnswer.saveToDb();
					sync();
				}
			}
		});

		mFormsWrapper.addView(barWrapper, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return radioGroup;
	}

	/**
	 * Add a text box
	 * 
	 * @param hint
	 *            hint message.
	 */
	private EditText addTextBox(final int answerIdx, String hint, String dbText) {
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		// Inflating against mFormsWrapper without attaching gives the row the wrapper's layout
		// params before the explicit addView.
		View editTextWrapper = inflater.inflate(R.layout.feedback_textbox, mFormsWrapper, false);
		EditText textBox = (EditText) editTextWrapper.findViewById(R.id.feedbackEditText);
		textBox.setHint(hint);

		if (!DataUtil.isStringEmpty(dbText)) {
			textBox.setText(dbText);
		}

		// Text is saved when the box loses focus, not on each keystroke. The submit click clears
		// focus to force that save.
		textBox.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// check if the two answers are matched. If so, no need to
					// save it to db and sync
					FeedbackAnswer feedbackAnswer = mAnswers.get(answerIdx);
					// Compares against the stored answer, not the in-memory one. Text that is
					// empty after trimming becomes null, so clearing the box stores null. A stored
					// "ok" and typed "  ok " match, so nothing is saved.
					String dbAnswer = FeedbackAnswers.getAnswer(getContext(), mObjectId, mFeedbackSetId,
							feedbackAnswer.getQuestionSerial());
					String newAnswer = ((EditText) v).getText().toString().trim();
					if (newAnswer.length() == 0) {
						newAnswer = null;
					}

					if (!TextUtils.equals(dbAnswer, newAnswer)) {
						feedbackAnswer.setAnswer(newAnswer);
						feedbackAnswer.saveToDb();
						sync();
					}
				}
			}
		});

		mFormsWrapper.addView(editTextWrapper);
		return textBox;
	}

	/**
	 * Called after each question's input. It does nothing here and can be overridden to add a
	 * divider to the wrapper.
	 */
	protected void addQuestionSeparator(ViewGroup wrapper) {

	}

	private void addSubmitButton() {
		// With no questions, no submit button is created and mSubmitButton stays null.
		if (mQuestionSet.getAllQuestions().size() > 0) {
			mSubmitButton = new AzimovButton(mActivity, Typeface.DEFAULT_BOLD);
			mSubmitButton.setBackgroundResource(R.drawable.btn_default);
			mSubmitButton.setTextColor(getResources().getColor(R.color.default_btn_text_color));
			mSubmitButton.setTextSize(16);

			// An overridable hook sets the button text.
			setSubmitButton(mSubmitButton);

			LayoutParams params = getChildLayoutParams();
			params.gravity = Gravity.CENTER_HORIZONTAL;
			mSubmitButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// Clearing focus on every text box fires its focus listener, so typed text is
					// saved before the mandatory check reads the views.
					for (int i = 0; i < mFormsWrapper.getChildCount(); i++) {
						View editText = mFormsWrapper.getChildAt(i).findViewById(R.id.feedbackEditText);
						if (editText != null) {
							editText.clearFocus();
						}
					}

					// The checks run in order: mandatory answers, connectivity, login,
					// confirmation. The first failing check shows a message or a dialog. The login
					// and confirmation dialogs lead on to sendFeedbacks themselves.
					Util.hideKeyboard(mActivity, view.getWindowToken());

					// only submit if the mandatory questions are answered.
					if (!mFeedbackDelegate.hasAnsweredMandatoryQuestions(mInputForms)) {
						Crouton.showText(mActivity, R.string.feedback_answer_missing, Style.INFO, R.id.crouton_place);
					} else if (!NetworkUtil.isInternetConnected(mActivity)) {
						Crouton.showText(mActivity, R.string.feedback_internet_connection_required, Style.INFO,
								R.id.crouton_place);
					} else if (mFeedbackDelegate.requiresLogin()) {
						showLoginDialog();
					} else if (mFeedbackDelegate.shouldShowConfirmation()) {
						showConfirmationDialog();
					} else {
						sendFeedbacks();
					}
				}
			});

			// if the required feedback answer is 0, add a 'did not attend'
			// button next to the submit button.
			if (mRequiredFeedbackAnswer != null && mRequiredFeedbackAnswer == 0) {
				// Both buttons get zero width and a weight of 1, so they split the row equally.
				LinearLayout didNotAttendSubmitLayout = new LinearLayout(mActivity);
				didNotAttendSubmitLayout.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams paramsWithWeight = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,
						1);

				mDidNotAttendBtn = new AzimovButton(mActivity, Typeface.DEFAULT_BOLD);
				mDidNotAttendBtn.setText(R.string.feedbacks_did_not_attend);
				mDidNotAttendBtn.setBackgroundResource(R.drawable.btn_default);
				mDidNotAttendBtn.setTextColor(getResources().getColor(R.color.default_btn_text_color));
				mDidNotAttendBtn.setTextSize(16);
				mDidNotAttendBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Writes -1 into the same question-serial -1 slot that sendFeedbacks would
						// fill with 1. Setting the field to -1 first makes sendFeedbacks skip
						// writing 1 and show progress on this button.
						FeedbackAnswer feedbackAnswer = new FeedbackAnswer(mActivity, mObjectId, mFeedbackSetId, -1);
						mRequiredFeedbackAnswer = -1;
						feedbackAnswer.setAnswer(Integer.toString(mRequiredFeedbackAnswer));
						feedbackAnswer.saveToDb();

						sendFeedbacks();

						// notify any components listening to feedback change
						final OnRequiredFeedbackChanged onChange = new FeedbackAnswers.OnRequiredFeedbackChanged();
						BusProvider.getInstance().post(onChange);
					}
				});

				didNotAttendSubmitLayout.addView(mDidNotAttendBtn, paramsWithWeight);
				didNotAttendSubmitLayout.addView(mSubmitButton, paramsWithWeight);
				addView(didNotAttendSubmitLayout, params);
			} else {
				addView(mSubmitButton, params);
			}

			if (hasOneOfAnswersSavedInDb()) {
				// Hidden when a synchronized answer exists; the resubmit click shows it again.
				mSubmitButton.setVisibility(GONE);
			}
		}
	}

	private SeekBar addSlider(final int answerId, final String options, String dbAnswerString) {
		@SuppressLint("InflateParams")
		final LinearLayout sliderLayout = (LinearLayout) View.inflate(getContext(), R.layout.feedback_slider, null);

		double defaultValue = 0d;
		int maxValue = 0;
		// Progress on the seek bar counts steps of 0.05, and this resolution (0.25 by default) is
		// the step that released values snap to. It is held in a one-element array so the
		// listeners below can read the value parsed here.
		final double[] validResolution = new double[] { 0.25 };
		final TextView counterView = (TextView) sliderLayout.findViewById(R.id.feedback_slider_counterTV);
		setSeekBarCounterText(counterView, defaultValue);

		final SeekBar seekBar = (SeekBar) sliderLayout.findViewById(R.id.feedback_slider);
		JSONObject jsonOptions;
		try {
			jsonOptions = new JSONObject(options);

			// set resolution
			if (!Double.isNaN(jsonOptions.optDouble("resolution"))) {
				// optDouble returns NaN when the key is missing or not numeric, so the default
				// resolution is kept.
				validResolution[0] = jsonOptions.optDouble("resolution");
			}

			// set max
			Integer timeRange = Integer.valueOf(jsonOptions.optInt("time_range"));
			// With time_range 1, the top follows the event duration, rounded down to a whole
			// resolution step, in hours. For 100 minutes and 0.25: 100 / 15 = 6, 6 × 5 = 30, and
			// max(5, 30) = 30 steps, which is 1.5.
			if (timeRange == 1) {
				Integer objectId = MathUtil.parseInteger(mObjectId, null);
				if (objectId != null) {
					int minutes = (int) DateUtil
							.getMinutesFromMilliseconds(new Event((long) objectId).timeDurationMs());
					double minNbValues = 1.0 * validResolution[0] / 0.05;
					int maxCalculatedValue = minutes / (int) (60.0 * validResolution[0])
							* (int) (validResolution[0] / 0.05);
					int nbValues = (int) Math.max(minNbValues, maxCalculatedValue);
					maxValue = nbValues;
				}
			}

			int max = jsonOptions.optInt("max");
			if (max > 0) {
				// A positive "max" option overrides any duration-based top. It counts 0.05 steps,
				// so 40 means a top value of 2.0.
				maxValue = max;
			}
		} catch (JSONException e) {
			// On malformed options the top stays 0, or whatever was set before the error.
			e.printStackTrace();
		}

		// input values are integers (1/20)
		seekBar.setMax(maxValue);

		// Holds the value loaded when the form was built. It is never updated afterwards, so the
		// soft-refresh test always compares against that value.
		final double[] dbAnswer = new double[] { 0.0 };
		if (!TextUtils.isEmpty(dbAnswerString)) {
			// set existing value
			dbAnswer[0] = MathUtil.parseDouble(dbAnswerString, 0d);
			// Progress is the value divided by 0.05, so "1.25" gives 25.
			setSeekBarValue(seekBar, counterView, dbAnswerString, 0.05);
		}

		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				boolean softRefresh = false;
				int progress = seekBar.getProgress();
				// Snaps the released position to the resolution grid, then writes the snapped
				// value back to the bar and the label before saving.
				double validValue = getValidValue(progress);

				String validValueString = String.valueOf(validValue);
				setSeekBarValue(seekBar, counterView, validValueString, 0.05);
				FeedbackAnswer feedbackAnswer = mAnswers.get(answerId);
				feedbackAnswer.setAnswer(validValueString);
				feedbackAnswer.saveToDb();

				// if we switch from a nil value to a non nil value or reverse
				// then suggest it's not a soft synchronization. We need more
				// checks here. If we previously had value and now user set no
				// value for it.
				if (dbAnswer[0] == validValue || (dbAnswer[0] != 0 && validValue != 0)) {
					// A soft refresh is requested unless the value moved between zero and nonzero
					// relative to the value loaded at build time. A stored 0 changed to 0.5 sends
					// false.
					softRefresh = true;
				}

				sync(softRefresh);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Runs for changes from code too, so the label always shows the raw 0.05-step
				// value while dragging.
				setCounterView(progress);
			}

			private void setCounterView(int progress) {
				BigDecimal bigDecimalResolution = BigDecimal.valueOf(0.05d);
				BigDecimal bigDecimalProgress = BigDecimal.valueOf(progress);
				// The BigDecimal product is exact: 3 × 0.05 gives 0.15, where double
				// multiplication gives 0.15000000000000002.
				BigDecimal value = bigDecimalProgress.multiply(bigDecimalResolution);
				setSeekBarCounterText(counterView, value.doubleValue());
			}

			private double getValidValue(int progress) {
				// Finds the grid points on each side and picks the nearer one, with ties going up.
				// Progress 7 at 0.25 gives 0.35, with neighbours 0.25 and 0.5 at distances 0.1 and
				// 0.15, so 0.25 is chosen.
				double realValue = progress * 0.05;

				// find immediate left and right
				double nearestCeil = 0d;
				while (nearestCeil < realValue) {
					nearestCeil += validResolution[0];
				}

				// don't allow to exceed max.
				double finalValue;
				if (nearestCeil > seekBar.getMax() * 0.05) {
					// If the upper grid point is past the top, the value falls back one step. A
					// top of 1.5 at resolution 0.4 and progress 30 gives a ceiling of 1.6, so 1.2
					// is used.
					finalValue = nearestCeil - validResolution[0];
				} else {
					// Clamped at zero, so progress 0 gives a ceiling of 0 and a result of 0.
					double leftNearest = Math.max(0, nearestCeil - validResolution[0]);
					double leftMargin = realValue - leftNearest;
					double rightMargin = nearestCeil - realValue;

					if (leftMargin >= rightMargin) {
						finalValue = nearestCeil;
					} else {
						finalValue = leftNearest;
					}
				}

				return finalValue;
			}
		});

		// notches
		final AzimovLinearLayout seekBarLayout = (AzimovLinearLayout) sliderLayout
				.findViewById(R.id.feedback_slider_layout);
		seekBarLayout.setOnSizeChangedListener(new OnSizeChangedListener() {

			@Override
			public void onSizeChanged() {

				final RelativeLayout seekBarNotchesLayout = (RelativeLayout) sliderLayout
						.findViewById(R.id.feedback_slider_notches);
				final RelativeLayout seekBarNotchesTextLayout = (RelativeLayout) sliderLayout
						.findViewById(R.id.feedback_slider_notches_text);

				// Size changes can happen more than once, but the notches are built only while the
				// layout is still empty.
				if (seekBarNotchesLayout.getChildCount() == 0) {
					seekBarNotchesLayout.post(new Runnable() {

						@Override
						public void run() {
							// calculate the size of the thumbs. This is here to
							// make sure layout measurement are properly applied
							// first.
							int thumbWidth = Reflect.getSeekBarThumbSize(getContext(), seekBar);
							int sidePadding = (int) (thumbWidth / 2);
							// Half a thumb of padding on each side lines position 0 and the top up
							// with the thumb centre.
							seekBarNotchesLayout.setPadding(sidePadding, 0, sidePadding - 1, 0);

							int seekBarWidth = seekBar.getMeasuredWidth() - thumbWidth;
							int nbValues = seekBar.getMax();
							// Pixels per 0.05 step: a measured width of 330, a thumb of 30 and 30
							// steps give 10 pixels each.
							double increment = (double) seekBarWidth / nbValues;
							double validInterval = validResolution[0] / 0.05;

							// create a tiny square for each possible values of
							// the seek bar values (each 0.05)
							for (int j = 0; j <= nbValues; j++) {
								View notch = new View(getContext());
								notch.setBackgroundResource(R.color.white);

								int notchHeight;
								// Steps that fall on the resolution grid (every fifth step for
								// 0.25) get a 5 dp notch; all others get a 1 px notch.
								if (j % validInterval == 0) {
									notchHeight = Util.dpToPixel(getContext(), 5);
								} else {
									notchHeight = 1;
								}

								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, notchHeight);
								params.setMargins((int) (j * increment), 0, 0, 0);
								params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
								seekBarNotchesLayout.addView(notch, params);
							}

							// add text for valid values only
							int previousTVend = 0;
							for (int k = 0; k <= nbValues; k++) {

								// Labels go only at grid values. A label whose left edge would not
								// be past the end of the previous label is skipped, including a
								// first label that would start at or left of zero.
								if (k % validInterval == 0) {
									TextView textView = new AzimovTextView(getContext());
									textView.setTextColor(0xFFFFFFFF);
									String text = String.valueOf(k * 0.05);
									textView.setText(text);

									float textWidth = textView.getPaint().measureText(text);
									RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
											LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

									int leftMargin = (int) (sidePadding + k * increment - textWidth / 2 + 1);
									if (leftMargin > previousTVend) {
										params.setMargins(leftMargin, 0, 0, 0);
										seekBarNotchesTextLayout.addView(textView, params);
										previousTVend = (int) (leftMargin + textWidth);
									}
								}
							}
						}
					});
				}
			}
		});

		mFormsWrapper.addView(sliderLayout, getChildLayoutParams());

		return seekBar;
	}

	private void setSeekBarValue(SeekBar seekBar, TextView counterView, String valueString, double resolution) {
		// A string that does not parse leaves both the bar and the label unchanged. The division
		// truncates toward zero when setting progress.
		Double dbValue = MathUtil.parseDouble(valueString, null);
		if (dbValue != null) {
			setSeekBarCounterText(counterView, dbValue);
			seekBar.setProgress((int) (dbValue.doubleValue() / resolution));
		}
	}

	private void setSeekBarCounterText(TextView counterView, double value) {
		// Always two decimals, formatted with the default locale, so the decimal separator can
		// differ by device.
		String valueString = String.format("%.2f", Double.valueOf(value));
		counterView.setText(valueString);
	}

	/**
	 * The options hold a "choices" array of strings. The stored answer is the chosen text, so
	 * restoring matches by text.
	 */
	private RadioGroup addMulti(final int answerId, String options, String dbAnswer) {
		RadioGroup radioGroup = new RadioGroup(mActivity);
		radioGroup.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		radioGroup.setOrientation(RadioGroup.VERTICAL);

		try {
			JSONObject jsonOptions = new JSONObject(options);
			JSONArray jsonArray = jsonOptions.getJSONArray("choices");

			final int choicesCount = jsonArray.length();

			RadioButton checkedRadioButton = null;
			for (int j = 0; j < choicesCount; j++) {

				final String choice = jsonArray.getString(j);
				RadioButton radioButton = new RadioButton(mActivity);
				radioButton.setText(choice);

				if (TextUtils.equals(choice, dbAnswer)) {
					checkedRadioButton = radioButton;
				}

				radioButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							FeedbackAnswer feedbackAnswer = mAnswers.get(answerId);
							feedbackAnswer.setAnswer(choice);
							feedbackAnswer.saveToDb();
							sync();
						}
					}
				});
				radioGroup.addView(radioButton);
			}

			if (checkedRadioButton != null) {
				// The choice is checked after its listener is attached, so restoring a stored
				// choice also saves it again and calls sync.
				checkedRadioButton.setChecked(true);
			}
		} catch (JSONException e) {
			// On malformed options the group is still added, holding any buttons created before
			// the error.
			e.printStackTrace();
		}

		mFormsWrapper.addView(radioGroup, getChildLayoutParams());

		return radioGroup;
	}

	/**
	 * Returns null, so no input view is registered, when there is no cursor or it has no rows. The
	 * answer is one JSON object that maps each event-type serial to its rating, for example
	 * {"12":"4"}. Every change rewrites the whole object.
	 */
	private LinearLayout addIndexRatingRating(final int answerIdx, String dbAnswer, Cursor indexesCursor) {
		LinearLayout indexRatingLayout = null;
		if (indexesCursor != null && indexesCursor.getCount() != 0) {

			LayoutInflater inflater = LayoutInflater.from(mActivity);
			indexRatingLayout = new LinearLayout(mActivity);
			indexRatingLayout.setOrientation(LinearLayout.VERTICAL);

			JSONObject jsonObject = null;
			if (!TextUtils.isEmpty(dbAnswer)) {
				try {
					jsonObject = new JSONObject(dbAnswer);
				} catch (JSONException e) {
					Logger.e(TAG, e);
				}
			}

			final JSONObject object;
			if (jsonObject == null) {
				object = new JSONObject();
			} else {
				object = jsonObject;
			}

			// Each row is followed by its rating widget, so the children alternate between row and
			// bar. The mandatory check walks these children to find a rating.
			while (indexesCursor.moveToNext()) {
				final String indexSerial = Long
						.toString(indexesCursor.getLong(Index.PROJECTION_INDEX.index("_id")));
				final String indexName = indexesCursor.getString(Index.PROJECTION_INDEX.index("event_type.name"));
				final String indexSubtitle = indexesCursor
						.getString(Index.PROJECTION_INDEX.index("event_type.subtitle"));
				final String indexPictureUrl = indexesCursor
						.getString(Index.PROJECTION_INDEX.index("event_type.picture_url"));

				View indexRow = MakeRowItem.with(mActivity, indexName).setSubtitle(indexSubtitle)
						.setThumbnailUrl(indexPictureUrl)
						.setThumbnailDefault(R.drawable.placeholder_generic_index).getView();

				// remove divider to prevent confusion between index ratings
				indexRow.findViewById(R.id.divider).setVisibility(View.GONE);
				indexRatingLayout.addView(indexRow);

				View barWrapper;
				if (Settings.getBoolean("CONFIG_feedback_use_scale_rating", false)) {
					barWrapper = new ScaleRatingBar(mActivity, MAX_RATING);
					if (object.has(indexSerial)) {
						((ScaleRatingBar) barWrapper).setRating(object.optInt(indexSerial, -1));
					}

					((ScaleRatingBar) barWrapper).setOnRatingChangeListener(new OnRatingChangedListener() {
						@Override
						public void onRatingChanged(int newRating) {
							FeedbackAnswer feedbackAnswer = mAnswers.get(answerIdx);
							try {
								// The scale widget stores ratings as integer strings, such as "4".
								object.put(indexSerial, Integer.toString(newRating));
								feedbackAnswer.setAnswer(object.toString());
								feedbackAnswer.saveToDb();
								sync();
							} catch (JSONException e) {
								Logger.e(TAG, e);
							}
						}
					});
				} else {
					barWrapper = inflater.inflate(R.layout.generic_ratingbar, null, false);
					final RatingBar ratingBar = (RatingBar) barWrapper.findViewById(R.id.genericRatingBar);
					ratingBar.setMax(MAX_RATING);
					ratingBar.setStepSize(1);

					if (object.has(indexSerial)) {
						ratingBar.setRating(Double.valueOf(object.optDouble(indexSerial, -1)).floatValue());
					}

					ratingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {

						@Override
						public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
							if (fromUser) {
								FeedbackAnswer feedbackAnswer = mAnswers.get(answerIdx);
								try {
									// RatingBar values are stored as float strings, such as "4.0".
									// optDouble and optInt read either form back.
									object.put(indexSerial, Float.toString(rating));
									feedbackAnswer.setAnswer(object.toString());
									feedbackAnswer.saveToDb();
									sync();
								} catch (JSONException e) {
									Logger.e(TAG, e);
								}
							}
						}
					});
				}
				indexRatingLayout.addView(barWrapper);
			}
			// The cursor is closed on both branches after its rows are read.
			indexesCursor.close();

			mFormsWrapper.addView(indexRatingLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
		} else if (indexesCursor != null) {
			indexesCursor.close();
		}
		return indexRatingLayout;
	}

	private void sync() {
		// Editing a single answer always asks for a soft refresh.
		sync(true);
	}

	private void sync(boolean softRefresh) {
		// Does nothing unless auto sync is on. If login is required, the login dialog opens
		// instead, and confirming it runs the full sendFeedbacks path rather than a silent sync.
		if (isLiveSync()) {
			if (mFeedbackDelegate.requiresLogin()) {
				showLoginDialog();
			} else {
				// silent sync, no callback
				FeedbackSyncApi.getInstance().sync(mActivity, null);

				// notify any components listening to feedback change
				final OnFeedbackChanged onChange = new FeedbackAnswers.OnFeedbackChanged();
				// Listeners learn which object changed and whether a soft refresh is enough.
				onChange.objectSerial = mObjectId;
				onChange.softRefresh = softRefresh;
				BusProvider.getInstance().post(onChange);
			}
		}
	}

	/**
	 * @return true if auto sync is enabled. False otherwise
	 */
	private boolean isLiveSync() {
		return FeedbackSyncApi.getInstance().isAutoSyncEnabled();
	}

	/**
	 * This method is intended to be overriden to customize button's display.
	 */
	protected void setSubmitButton(Button button) {
		// Overridable hook for the submit button's text; the resubmit click and a failed submit
		// reset the text to the same string.
		button.setText(getResources().getString(R.string.submit_feedback));
	}

	private void addReSubmitButton() {
		// Created only when the set has questions. It is visible at start only when the delegate
		// allows reposting and a synchronized answer exists.
		if (mQuestionSet.getAllQuestions().size() > 0) {
			mReSubmitButton = new AzimovButton(mActivity);
			mReSubmitButton.setBackgroundResource(R.drawable.btn_default);
			mReSubmitButton.setTextColor(getResources().getColor(R.color.default_btn_text_color));
			mReSubmitButton.setTextSize(16);

			setReSubmitButton(mReSubmitButton);

			LayoutParams params = getChildLayoutParams();
			params.gravity = Gravity.CENTER_HORIZONTAL;

			mReSubmitButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Returns to the editable state: forms and an enabled submit button are shown,
					// while the thank-you row and this button are hidden.
					mFormsWrapper.setVisibility(View.VISIBLE);
					mReSubmitButton.setVisibility(View.GONE);
					mSubmitButton.setVisibility(View.VISIBLE);
					mSubmitButton.setEnabled(true);
					mSubmitButton.setText(R.string.submit_feedback);
					mThankyouNotes.setVisibility(View.GONE);
				}
			});

			addView(mReSubmitButton, params);
			if (!mFeedbackDelegate.allowsRepost()) {
				mReSubmitButton.setVisibility(View.GONE);
			} else if (!hasOneOfAnswersSavedInDb()) {
				mReSubmitButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * This method is intended to be overriden to customize button's display.
	 */
	protected void setReSubmitButton(Button button) {
		button.setText(getResources().getString(R.string.resubmit));
	}

	/**
	 * Show a dialog asking for user credentials
	 */
	private void showLoginDialog() {
		AlertDialog loginDialog = new AlertDialog.Builder(mActivity).setTitle(R.string.login_to_your_account)
				.setView(getLoginDialogView())
				.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The fields are found in the dialog through the sync_login layout ids. An
						// empty user name or password shows an alert and sends nothing.
						String username = ((EditText) ((Dialog) dialog).findViewById(R.id.sync_userId)).getText()
								.toString();
						String password = ((EditText) ((Dialog) dialog).findViewById(R.id.sync_password)).getText()
								.toString();

						if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
							// After saving credentials, the flow continues exactly as the submit
							// path would after its login check.
							mFeedbackDelegate.saveCredentials(username, password);

							if (mFeedbackDelegate.shouldShowConfirmation()) {
								showConfirmationDialog();
							} else {
								sendFeedbacks();
							}
						} else {
							Crouton.showText(mActivity, R.string.login_password_error, Style.ALERT,
									R.id.crouton_place);
						}
					}
				}).setNegativeButton(R.string.cancel, null).create();

		loginDialog.show();
	}

	private void showConfirmationDialog() {
		// Title and message come from the delegate; Cancel closes the dialog and sends nothing.
		AlertDialog confimDialog = new AlertDialog.Builder(mActivity).setTitle(mFeedbackDelegate.getDialogTitle())
				.setMessage(mFeedbackDelegate.getDialogConfirmation())
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						sendFeedbacks();
					}
				})
				.create();

		confimDialog.show();
	}

	private void sendFeedbacks() {
		// if required feedback was not set yet
		if (mRequiredFeedbackAnswer == null || mRequiredFeedbackAnswer == 0) {
			// set the object as answered
			FeedbackAnswer feedbackAnswer = new FeedbackAnswer(mActivity, mObjectId, mFeedbackSetId, -1);
			// Marks the object as answered under question serial -1. The field keeps its old
			// value, so a second submit writes 1 again.
			feedbackAnswer.setAnswer(Integer.toString(1));
			feedbackAnswer.saveToDb();

			// notify any components listening to feedback change
			final OnRequiredFeedbackChanged onChange = new FeedbackAnswers.OnRequiredFeedbackChanged();
			BusProvider.getInstance().post(onChange);
		}

		// update the user that we have started saving feedbacks on the server
		final Button button;
		// Progress is shown on the "did not attend" button only after that button set the field to
		// -1; in every other case it goes on the submit button.
		if (mRequiredFeedbackAnswer != null && mRequiredFeedbackAnswer == -1 && mDidNotAttendBtn != null) {
			button = mDidNotAttendBtn;
		} else {
			button = mSubmitButton;
		}
		button.setEnabled(false);
		button.setText(R.string.submiting);

		// With the sync API on, its callback reports the result. Otherwise the delegate's handler
		// runs on a new thread and must call the listener itself. The activity must be an
		// Azimov_Activity, or the cast that shows the indicator throws.
		if (FeedbackSyncApi.getInstance().isEnabled()) {
			FeedbackSyncApi.getInstance().sync(mActivity, new OnFinishListener() {

				@Override
				public void onFinish(Boolean success) {
					if (success) {
						mOnResultListener.onSuccess();
					} else {
						// The sync callback gives no status or body, so the delegate receives 0
						// and null.
						mOnResultListener.onFailure(0, null);
					}
				}
			});
		} else {
			Runnable handler = mFeedbackDelegate.createSubmissionHandler(mActivity, mObjectId, mAnswers,
					mOnResultListener);
			new Thread(handler).start();
		}

		// show the activity indicator
		((Azimov_Activity) mActivity).showActivityIndicator();
	}

	private View getLoginDialogView() {
		LayoutInflater factory = LayoutInflater.from(mActivity);
		View loginLayout = factory.inflate(R.layout.sync_login, null);
		return loginLayout;
	}

	private void addThankYouNotes() {
		// Always added below the forms, and hidden unless a synchronized answer exists.
		mThankyouNotes = MakeRowItem.with(mActivity, R.string.feedback_thank_you).getView();
		addView(mThankyouNotes, getChildLayoutParams());
		if (!hasOneOfAnswersSavedInDb()) {

			mThankyouNotes.setVisibility(GONE);
		}
	}

	/**
	 * Result callbacks can arrive from a background thread, so all view changes are posted to the
	 * UI thread. Both paths hide the activity indicator that sendFeedbacks showed.
	 */
	private class DefaultFeedbackResultListener implements FeedbackResultListener {

		@Override
		public void onSuccess() {
			Util.runOnUiThread(mActivity, new Runnable() {

				@Override
				public void run() {
					Crouton.showText(mActivity, R.string.feedback_submit_successful, Style.INFO, R.id.crouton_place);
					// The delegate is notified before the form collapses into the thank-you state.
					mFeedbackDelegate.handleSuccess();
					mThankyouNotes.setVisibility(VISIBLE);
					mSubmitButton.setVisibility(GONE);

					if (mDidNotAttendBtn != null) {
						mDidNotAttendBtn.setVisibility(GONE);
					}

					mFormsWrapper.setVisibility(GONE);

					if (mFeedbackDelegate.allowsRepost()) {
						mReSubmitButton.setVisibility(VISIBLE);
					}
					((Azimov_Activity) mActivity).hideActivityIndicator();
				}
			});
		}

		@Override
		public void onFailure(final int statusCode, final String results) {
			Util.runOnUiThread(mActivity, new Runnable() {

				@Override
				public void run() {
					mFeedbackDelegate.handleFailure(statusCode, results);

					String errorMessage = mFeedbackDelegate.interpretErrorMsg(statusCode, results);
					Toast.makeText(mActivity, errorMessage, Toast.LENGTH_LONG).show();

					final Button button;
					// Re-enables whichever button sendFeedbacks disabled, chosen by the same test,
					// and restores its text.
					if (mRequiredFeedbackAnswer != null && mRequiredFeedbackAnswer == -1
							&& mDidNotAttendBtn != null) {
						button = mDidNotAttendBtn;
						button.setText(R.string.feedbacks_did_not_attend);
					} else {
						button = mSubmitButton;
						button.setText(R.string.submit_feedback);
					}
					button.setEnabled(true);

					((Azimov_Activity) mActivity).hideActivityIndicator();
				}
			});
		}
	}

	public interface FeedbackResultListener {
		/**
		 * called upon success.
		 */
		public void onSuccess();

		/**
		 * called upon failure.
		 */
		public void onFailure(int statusCode, String results);
	}

	private FeedbackDelegate createFeedbackDelegate() {
		// The setting holds a fully qualified class name. The class needs a public no-argument
		// constructor, and its context is supplied afterwards through setContext.
		String delegate = Settings.getString("feedback_submissions_delegate");
		FeedbackDelegate result;

		// by default create a normal feedback delegate
		if (delegate == null) {
			result = new DefaultFeedbackDelegate(mActivity);
		} else {
			try {
				Class<?> classType = Class.forName(delegate);
				result = (FeedbackDelegate) classType.newInstance();
				result.setContext(mActivity);
			} catch (Exception e) {
				// Any failure, such as an unknown class, a missing constructor or a type that is
				// not a delegate, is logged and falls back to the default delegate.
				Log.e(TAG, e.toString());
				result = new DefaultFeedbackDelegate(mActivity);
			}
		}

		return result;
	}

	/**
	 * Hooks used by the submit flow: the mandatory check and requiresLogin come first, then
	 * shouldShowConfirmation, then createSubmissionHandler; handleSuccess or handleFailure runs on
	 * the UI thread afterwards.
	 */
	public interface FeedbackDelegate {
		/**
		 * sets the delegate's context
		 */
		public void setContext(Context context);

		/**
		 * 
		 * @return true if the user has to be logged in to a remote account to
		 *         send feedbacks.
		 */
		public boolean requiresLogin();

		/**
		 * called when credentials of a remote account are provided by end user.
		 */
		public void saveCredentials(String userName, String psw);

		/**
		 * called in case of connection failure
		 */
		public void handleFailure(int statusCode, String results);

		/**
		 * called in case of connection success
		 */
		public void handleSuccess();

		/**
		 * 
		 * @return user readable error expected.
		 */
		public String interpretErrorMsg(int statusCode, String results);

		/**
		 * 
		 * @return true if the feedback server allows to send more than once
		 *         feedbacks. In this case 'Resubmit' button will be shown.
		 */
		public boolean allowsRepost();

		/**
		 * 
		 * @return return confirmation dialog title
		 */
		public int getDialogTitle();

		/**
		 * 
		 * @return return confirmation dialog string
		 */
		public int getDialogConfirmation();

		/**
		 * 
		 * @return true if a confirmation dialog should be displayed just before
		 *         sending feedbacks
		 */
		public boolean shouldShowConfirmation();

		/**
		 * this method is called to determine whether one can go ahead with
		 * submitting feedbacks.
		 * 
		 * @param forms
		 *            inflated forms
		 */
		public boolean hasAnsweredMandatoryQuestions(ArrayList<View> forms);

		/**
		 * Create a custom feedback submission handler.
		 */
		public Runnable createSubmissionHandler(Context context, String objectSerial, ArrayList<FeedbackAnswer> answers,
				FeedbackResultListener listener);
	}

	/**
	 * Needs no login, never allows reposting, always asks for confirmation, and submits through
	 * PostFeedbackRequest. The empty constructor supports reflective creation and leaves the
	 * context unset until setContext.
	 */
	public static class DefaultFeedbackDelegate implements FeedbackDelegate {
		protected Context mContext;

		public DefaultFeedbackDelegate() {
		}

		public DefaultFeedbackDelegate(Context context) {
			setContext(context);
		}

		@Override
		public void setContext(Context context) {
			mContext = context;
		}

		@Override
		public boolean requiresLogin() {
			return false;
		}

		@Override
		public void saveCredentials(String userName, String psw) {
		}

		@Override
		public void handleFailure(int statusCode, String results) {
		}

		@Override
		public void handleSuccess() {
		}

		@Override
		public String interpretErrorMsg(int statusCode, String results) {
			// Ignores the status and body and always returns the generic failure text, which needs
			// a context to be set.
			return mContext.getResources().getString(R.string.feedback_submit_failed);
		}

		@Override
		public boolean allowsRepost() {
			return false;
		}

		@Override
		public int getDialogTitle() {
			return R.string.feedback_dialog_title;
		}

		@Override
		public int getDialogConfirmation() {
			return R.string.feedback_confirmation;
		}

		@Override
		public boolean shouldShowConfirmation() {
			return true;
		}

		@Override
		public boolean hasAnsweredMandatoryQuestions(ArrayList<View> forms) {
			// True only if no required form is unanswered and at least one form is answered; an
			// empty list gives false. Text counts untrimmed, and a slider at 0 counts as
			// unanswered. RadioGroup is tested before LinearLayout because it is a subclass of
			// LinearLayout.
			boolean isAnswered = false;

			for (View view : forms) {
				boolean answeredBefore = isAnswered;
				isAnswered = false;
				Boolean isRequired = (Boolean) view.getTag(R.id.tag_feedback_question_required);

				if (view instanceof EditText) {
					if (!TextUtils.isEmpty((((EditText) view)).getText().toString())) {
						isAnswered = true;
					}
				} else if (view instanceof RatingBar) {
					if ((((RatingBar) view)).getRating() > 0) {
						isAnswered = true;
					}
				} else if (view instanceof ScaleRatingBar) {
					if ((((ScaleRatingBar) view)).getRating() > 0) {
						isAnswered = true;
					}
				} else if (view instanceof RadioGroup) {
					if ((((RadioGroup) view)).getCheckedRadioButtonId() >= 0) {
						isAnswered = true;
					}
				} else if (view instanceof SeekBar) {
					if ((((SeekBar) view)).getProgress() > 0) {
						isAnswered = true;
					}
				} else if (view instanceof LinearLayout) {
					// in this case a layout holding several index ratings is
					// tagged.
					for (int i = 0; i < ((LinearLayout) view).getChildCount(); i++) {
						View childAt = ((LinearLayout) view).getChildAt(i);
						if (childAt instanceof ScaleRatingBar) {
							if (((ScaleRatingBar) childAt).getRating() > 0) {
								isAnswered = true;
							}
						} else {
							View ratingView = childAt.findViewById(R.id.genericRatingBar);
							if (ratingView instanceof RatingBar && ((RatingBar) ratingView).getRating() > 0) {
								isAnswered = true;
								break;
							}
						}
					}
				}

				// One unanswered required form ends the check with false.
				if (isRequired != null && isRequired && !isAnswered) {
					isAnswered = false;
					break;
				}
				// Carries earlier answers forward. For an answered required form followed by an
				// unanswered optional one, the result stays true.
				isAnswered = isAnswered || answeredBefore;
			}

			return isAnswered;
		}

		@Override
		public Runnable createSubmissionHandler(Context context, String objectSerial,
				ArrayList<FeedbackAnswer> answers, FeedbackResultListener listener) {
			// PostFeedbackRequest is returned as the Runnable that sendFeedbacks starts on a new
			// thread.
			return new PostFeedbackRequest(context, objectSerial, answers, listener);
		}
	}
}
