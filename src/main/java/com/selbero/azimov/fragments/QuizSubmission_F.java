/*
 * Builds the last quiz screen, where the player enters contact details and sends the quiz. initUI
 * sets up the header and progression, shows only the fields named in the quiz's comma-separated
 * submission field list, and prepares the submit button. The same list string, kept in
 * mFieldsString, later drives validateForm, where a trailing asterisk marks a field as required.
 * Submitting needs both a connection and a valid form. The entered values then go to the quiz with
 * a listener that reports the result and, on success, posts a submitted event on the bus.
 */
package com.selbero.azimov.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.selbero.azimov.QuizDetails_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Quiz;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ViewUtil;

public class QuizSubmission_F extends QuizQuestion_F {

	/**
	 * Comma-separated field list from the quiz, e.g. "email*,phone,name". initFields stores it and
	 * validateForm reuses it, reloading it if it is still null.
	 */
	private String mFieldsString;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.quiz_submission, null);
	}

	@Override
	protected void initUI() {

		initHeader();
		initProgression();
		// initFields must run before initSubmitButton, because the button's starting state depends
		// on whether the terms checkbox was made visible.
		initFields();
		initSubmitButton();
	}

	@Override
	protected void initHeader() {
		Quiz quiz = new Quiz(mQuizSerial);
		String headerTitle = quiz.getSubmissionMessageTitle();

		if (!TextUtils.isEmpty(headerTitle)) {
			((TextView) getView().findViewById(R.id.submission_title)).setText(headerTitle);
		}
		String headerSubtitle = quiz.getSubmissionMessageSubtitle();

		if (!TextUtils.isEmpty(headerSubtitle)) {
			((TextView) getView().findViewById(R.id.submission_subtitle)).setText(headerSubtitle);
		}
	}

	@Override
	protected String getProgression() {

		return getString(R.string.quiz_submission_completed_questions, mQuizQuestionTotalCount);
	}

	@Override
	protected String getScoreWithLabel(String currentScore) {

		return getString(R.string.quiz_submission_final_score, currentScore);
	}

	private void initFields() {

		Quiz quiz = new Quiz(mQuizSerial);
		mFieldsString = quiz.getSubmissionFields();

		// Entries are matched by prefix, so "email*" still shows the email field. Entries are not
		// trimmed, so " phone" with a leading space shows nothing.
		String[] fields = mFieldsString.split(",");
		// show only the fields listed in the quiz configuration
		for (String field : fields) {
			if (field.toLowerCase().startsWith("email")) {
				getView().findViewById(R.id.email).setVisibility(View.VISIBLE);
			} else if (field.toLowerCase().startsWith("phone")) {
				getView().findViewById(R.id.phone).setVisibility(View.VISIBLE);
				TextView phoneWarningTV = (TextView) getView().findViewById(R.id.phone_warning);
				String phoneWarning = quiz.getSubmissionPhoneSubtitle();

				if (!TextUtils.isEmpty(phoneWarning)) {
					phoneWarningTV.setText(phoneWarning);
					phoneWarningTV.setVisibility(View.VISIBLE);
				}
			} else if (field.toLowerCase().startsWith("name")) {
				getView().findViewById(R.id.name).setVisibility(View.VISIBLE);
			}
		}

		CheckBox emailSub = (CheckBox) getView().findViewById(R.id.email_subscription);
		String emailSubText = quiz.getEmailSubscriptionMsg();

		if (!TextUtils.isEmpty(emailSubText)) {
			emailSub.setVisibility(View.VISIBLE);
			ViewUtil.setDescriptionText(emailSubText, emailSub);
		}

		CheckBox termsAndCondCB = (CheckBox) getView().findViewById(R.id.terms_and_cond);
		String termsAndConditions = quiz.getSubmissionTermsAndConditions();

		if (!TextUtils.isEmpty(termsAndConditions)) {
			ViewUtil.setDescriptionText(termsAndConditions, termsAndCondCB);
			termsAndCondCB.setVisibility(View.VISIBLE);
			// While the terms box is shown, the submit button follows its checked state, so
			// unchecking disables submitting again.
			termsAndCondCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
					getView().findViewById(R.id.btn_next).setEnabled(checked);
				}
			});
		}
	}

	private void initSubmitButton() {

		Button nextBtn = (Button) getView().findViewById(R.id.btn_next);
		nextBtn.setText(R.string.quiz_submission_submit_btn);
		// The button starts enabled only when no terms checkbox is shown. Otherwise it waits for
		// the listener set in initFields.
		nextBtn.setEnabled(!getView().findViewById(R.id.terms_and_cond).isShown());
		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Short-circuit order: the form is validated only after the network check passes.
				if (NetworkUtil.internetConnectedOrCrouton(getActivity()) && validateForm()) {
					Quiz quiz = new Quiz(mQuizSerial);
					final ProgressDialog loadingSpinner = new ProgressDialog(getActivity());
					loadingSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					loadingSpinner.setMessage(getString(R.string.quiz_submission_submitting));
					loadingSpinner.show();
					// The user may dismiss the spinner early; onFinish still calls dismiss when
					// the result arrives.
					loadingSpinner.setCancelable(true);
					OnFinishListener onFinishListener = new OnFinishListener() {

						@Override
						public void onFinish(Boolean success) {

							loadingSpinner.dismiss();

							if (success) {
								ViewUtil.displayInfoMsgOnUI(getActivity(), R.string.quiz_submission_success);
								GATrackEvent("Quiz Submitted", "", 0);
								// The bus event lets subscribers react to a successful submission.
								BusProvider.getInstance().post(new QuizDetails_Activity.OnQuizSubmitted());
							} else {
								ViewUtil.displayAlertMsgOnUI(getActivity(), R.string.quiz_submission_failed);
							}
						}
					};
					// Fields hidden by initFields are read as well, and their current text is sent
					// with the rest.
					String userName = ((TextView) getView().findViewById(R.id.name)).getText().toString();
					String email = ((TextView) getView().findViewById(R.id.email)).getText().toString();
					String phone = ((TextView) getView().findViewById(R.id.phone)).getText().toString();
					CheckBox emailSub = (CheckBox) getView().findViewById(R.id.email_subscription);
					quiz.submitQuiz(getActivity(), onFinishListener, userName, email, phone, emailSub.isChecked());
				}
			}
		});

	}

	private boolean validateForm() {

		boolean isFormValid = true;
		if (mFieldsString == null) {
			mFieldsString = new Quiz(mQuizSerial).getSubmissionFields();
		}
		// contains is used here instead of a prefix test. "email" alone only checks format when
		// something was typed, while "email*" also rejects an empty entry. For example, list
		// "phone" with input "abc" fails Patterns.PHONE and sets the valid-phone error.
		if (mFieldsString.contains("email")) {
			EditText emailET = (EditText) getView().findViewById(R.id.email);
			String enteredEmail = emailET.getText().toString();

			if (mFieldsString.contains("email*") && TextUtils.isEmpty(enteredEmail)) {
				emailET.setError(getString(R.string.quiz_submission_mandatory_email));
				isFormValid = false;
			} else if (!TextUtils.isEmpty(enteredEmail) && !Patterns.EMAIL_ADDRESS.matcher(enteredEmail).matches()) {
				emailET.setError(getString(R.string.quiz_submission_valid_email));
				isFormValid = false;
			}
		}

		if (mFieldsString.contains("phone")) {
			EditText phoneET = (EditText) getView().findViewById(R.id.phone);
			String enteredPhone = phoneET.getText().toString();

			if (mFieldsString.contains("phone*") && TextUtils.isEmpty(enteredPhone)) {
				phoneET.setError(getString(R.string.quiz_submission_mandatory_phone));
				isFormValid = false;
			} else if (!TextUtils.isEmpty(enteredPhone) && !Patterns.PHONE.matcher(enteredPhone).matches()) {
				phoneET.setError(getString(R.string.quiz_submission_valid_phone));
				isFormValid = false;
			}
		}

		// The name gets no format check and is validated only when marked required.
		if (mFieldsString.contains("name*")) {
			EditText nameET = (EditText) getView().findViewById(R.id.name);
			String enteredName = nameET.getText().toString();

			if (TextUtils.isEmpty(enteredName)) {
				nameET.setError(getString(R.string.quiz_submission_mandatory_name));
				isFormValid = false;
			}
		}

		// No check returns early, so every invalid field shows its error in the same pass.
		return isFormValid;
	}

	/**
	 * Empty override without a super call, so nothing is written to the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void initGA() {

		// The page URI is the pid, then "/Quiz Submission/", then the quiz name.
		mGAPageUri = Model.getPid(getActivity()) + "/Quiz Submission/" + new Quiz(mQuizSerial).name();
		mGATrackPage = true;
	}

}
