/*
 * Renders one live poll per row: a question header, and a check box (multi) or a radio button for
 * each option. Once answers have been sent or the poll has closed, the options are disabled and
 * followed by result bars and a total vote count. Otherwise a submit button gathers the positions
 * of the checked options and hands them, with the poll id, to the OnPollSubmitted callback. After
 * that, or when answers are stored but not yet sent, the row shows a pending label in place of the
 * button.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.userData.SessionLivePolls;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovCheckBox;
import com.selbero.azimov.view.AzimovRadioButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PollAdapter extends RowAdapter {
	private static final String TAG = "PollAdapter";

	/**
	 * Receives the poll id and the zero-based positions of the chosen options.
	 */
	public static interface OnPollSubmitted {
		public void onPollSubmitted(int questionId, List<Integer> userAnswers);
	}

	private final OnPollSubmitted mOnPollSubmitted;

	public PollAdapter(Context context, final OnPollSubmitted onPollSubmitted) {
		super(context, null, null);
		mOnPollSubmitted = onPollSubmitted;
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_session_live_poll;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		
		// Columns are read by position: 0 id, 1 question, 2 type, 3 options JSON, 4 results JSON,
		// 5 user count, 6 answers JSON, 7 sent flag, 8 close time.
		final int pollId = cursor.getInt(0);
		String question = cursor.getString(1);
		// The type is upper-cased with Locale.ROOT before valueOf, so "multi" matches MULTI
		// whatever the device locale. A name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		SessionLivePolls.PollType type = SessionLivePolls.PollType.valueOf(cursor.getString(2).toUpperCase(Locale.ROOT));
		final boolean isMulti = type == SessionLivePolls.PollType.MULTI;
		List<String> options = Util.jsonArrayToStringList(cursor.getString(3));
		List<Integer> results = Util.jsonArrayToIntegerList(cursor.getString(4));
		int nbUsers = cursor.getInt(5);
		final List<Integer> answers = Util.jsonArrayToIntegerList(cursor.getString(6));
		boolean answersSent = cursor.getInt(7) == 1;
		String timeCloseString = cursor.getString(8);
		boolean pollClosed = false;
		// An empty close time leaves the poll open. Otherwise the poll counts as closed once that
		// time is before now.
		if (!TextUtils.isEmpty(timeCloseString)) {
			Date timeClose = DateUtil.datetime_from_iso(timeCloseString);
			pollClosed = timeClose.before(new Date());
		}

		// populate the question
		final LinearLayout questionLayout = (LinearLayout) getViewHolder(view).getView(R.id.question);
		// Row views are reused, so the old question and options are removed before new ones are
		// added.
		questionLayout.removeAllViews();
		questionLayout.addView(ViewUtil.MakeSectionHeaderItem.with(context, question).getView());

		// add the options
		final RadioGroup optionsLayout = (RadioGroup) getViewHolder(view).getView(R.id.options);
		optionsLayout.removeAllViews();
		optionsLayout.clearCheck();
		
		final int margin = Util.dpToPixel(context, 10);
		// The loop index i is at once the option's position, the index into results and the value
		// looked for in answers.
		for (int i = 0; i < options.size(); i++) {
			String option = options.get(i);
			CompoundButton optionCompoundBtn;
			if (isMulti) {
				optionCompoundBtn = new AzimovCheckBox(context);
			} else {
				optionCompoundBtn = new AzimovRadioButton(context);
			}
			optionCompoundBtn.setText(option);
			RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(margin, margin, margin, 0);
			optionsLayout.addView(optionCompoundBtn, params);
			
			TextView totalVotesTV = (TextView) view.findViewById(R.id.total_votes);
			
			// if the results mode is not available, then just display the normal options
			if (!answersSent && !pollClosed) {
				totalVotesTV.setVisibility(View.GONE);
			} else {
				optionCompoundBtn.setEnabled(false);	
				// check if there has been a previous answer stored
				if (answers.contains(i)) {
					optionCompoundBtn.setChecked(true);
				} 
				
				// add the result bar
				LinearLayout resultLayout = (LinearLayout) View.inflate(context, R.layout.session_live_poll_result, null);
				
				// get the widgets
				View resultBar = resultLayout.findViewById(R.id.result_bar);
				TextView resultPercent = (TextView) resultLayout.findViewById(R.id.result_percent);
				
				// compute the results
				Integer result = results.get(i);
				// For example, result 3 with nbUsers 12 gives 3 / 12 * 100 = 25.0, which rounds to
				// 25.
				int percentage = Math.round((float) result / nbUsers * 100);
				
				// populate the result bar
				// A zero percentage still gets a minimal bar of weight 1.
				((LinearLayout.LayoutParams) resultBar.getLayoutParams()).weight = percentage > 0 ? percentage : 1;
				// Multi polls show the raw vote count and single polls the percentage. The label's
				// weight of 120 minus the percentage leaves room for the label even at 100%; at
				// 25%, for example, the bar gets weight 25 and the label 95.
				resultPercent.setText(isMulti ? Integer.toString(result) : percentage + "%");
				((LinearLayout.LayoutParams) resultPercent.getLayoutParams()).weight = 120 - percentage;
				
				 // Add a margin on the left for checkboxes
				RadioGroup.LayoutParams paramsResult = new RadioGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The doubled left margin indents the result bar under its option.
                paramsResult.setMargins(margin * 2, margin / 2, margin, 0);
				optionsLayout.addView(resultLayout, paramsResult);
				
				// set the total votes
				totalVotesTV.setText(context.getResources().getQuantityString(R.plurals.session_live_poll_total_votes, 
						nbUsers, nbUsers));
				totalVotesTV.setVisibility(View.VISIBLE);
			}

		}
		
		// add the submit button
		final Button submitBtn = (Button) view.findViewById(R.id.btn_submit);
		final TextView submittedPendingTV = (TextView) view.findViewById(R.id.submitted_pending);
		
		// Three states: results shown with no controls, answers pending with only the label, or
		// open for input with only the button.
		if (answersSent || pollClosed) {
			submitBtn.setVisibility(View.GONE);
			submittedPendingTV.setVisibility(View.GONE);
		} else if (!answers.isEmpty()) {
			submitBtn.setVisibility(View.GONE);
			submittedPendingTV.setVisibility(View.VISIBLE);
		} else {
			submittedPendingTV.setVisibility(View.GONE);
			submitBtn.setEnabled(true);
			submitBtn.setVisibility(View.VISIBLE);
			
			final boolean multi = isMulti;
			submitBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// collect the checked check boxes / radio buttons
					List<Integer> answers = new ArrayList<Integer>(optionsLayout.getChildCount());
					// Result bars are added only in results mode, so here every child of
					// optionsLayout is an option button and the child index equals the option
					// position.
					for (int i = 0; i < optionsLayout.getChildCount(); i++) {
						CompoundButton optionButton = (CompoundButton) optionsLayout.getChildAt(i);
						if (optionButton.isChecked()) {
							answers.add(i);
							// single choice polls take only one answer
							if (!multi) break;
						}
					}
					
					// we have been clicked. Change the submittedPending
					if (!answers.isEmpty()) {
						// When nothing is checked, the click does nothing and the button stays
						// visible.
						submitBtn.setVisibility(View.GONE);
						submittedPendingTV.setVisibility(View.VISIBLE);

						// report the user answers
						mOnPollSubmitted.onPollSubmitted(pollId, answers);
					}
				}
			});
		}
	}
}
