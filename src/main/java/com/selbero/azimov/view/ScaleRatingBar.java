/*
 * Builds a horizontal row of maxRating radio buttons whose ids equal their rating, so the checked
 * id is the rating that getRating, setRating and the change listener work with. Stretchable stroke
 * images separate the buttons, and three grey labels sit under the row at its left, centre and
 * right.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.util.Util;

public class ScaleRatingBar extends RelativeLayout {

	public interface OnRatingChangedListener {
		void onRatingChanged(int rating);
	}

	private final RadioGroup mRadioGroup;

	public ScaleRatingBar(Context context, int maxRating) {
		super(context, null);

		mRadioGroup = new RadioGroup(context);
		// A fixed id lets the labels below anchor to the group with RelativeLayout.BELOW; it has
		// to match the number used in those rules.
		mRadioGroup.setId(6326732);

		mRadioGroup.setOrientation(RadioGroup.HORIZONTAL);
		mRadioGroup.setGravity(Gravity.CENTER_VERTICAL);

		int horizontalPadding = Util.dpToPixel(context, 12);
		mRadioGroup.setPadding(horizontalPadding, 0, horizontalPadding, 0);

		// With maxRating 5 the children are button 1, stroke, button 2, stroke, and so on up to
		// button 5: nine views, four of them strokes. Ids start at 1, so a rating of 0 matches no
		// button.
		for (int i = 1; i <= maxRating; i++) {
			RadioButton scaleBtn = new RadioButton(context);
			// Each button's drawable is looked up by the name rating_scale_ followed by its
			// rating.
			Drawable resourceDrawable = Reflect.getResourceDrawable(context, "rating_scale_" + i);
			scaleBtn.setButtonDrawable(resourceDrawable);
			scaleBtn.setId(i);

			mRadioGroup.addView(scaleBtn, new RadioGroup.LayoutParams(
					RadioGroup.LayoutParams.WRAP_CONTENT,
					Util.dpToPixel(context, 40)));

			// No stroke follows the last button; zero width with weight 1 makes the strokes share
			// the space left by the buttons equally.
			if (i != maxRating) {
				ImageView stroke = new ImageView(context);
				stroke.setBackgroundResource(R.drawable.rating_scale_stroke);
				mRadioGroup.addView(stroke, new RadioGroup.LayoutParams(
						0, RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f));
			}
		}
		addView(mRadioGroup, new RelativeLayout.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));

		// labels below the radio group
		AzimovTextView scale1TV = new AzimovTextView(context);
		scale1TV.setText(R.string.feedback_rating_scale_1);
		scale1TV.setTextColor(Color.GRAY);
		scale1TV.setGravity(Gravity.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Labels are pinned to the left, centre and right edges whatever maxRating is.
		params.addRule(RelativeLayout.BELOW, 6326732);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addView(scale1TV, params);

		AzimovTextView scale3TV = new AzimovTextView(context);
		scale3TV.setText(R.string.feedback_rating_scale_3);
		scale3TV.setTextColor(Color.GRAY);
		scale3TV.setGravity(Gravity.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.BELOW, 6326732);
		params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(scale3TV, params2);

		AzimovTextView scale5TV = new AzimovTextView(context);
		scale5TV.setText(R.string.feedback_rating_scale_5);
		scale5TV.setTextColor(Color.GRAY);
		scale5TV.setGravity(Gravity.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params3.addRule(RelativeLayout.BELOW, 6326732);
		params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(scale5TV, params3);
	}

	/**
	 * Replaces any earlier listener; it also fires when setRating checks a button, and receives -1
	 * if the check is cleared.
	 */
	public void setOnRatingChangeListener(final OnRatingChangedListener onRatingChangeListener) {
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onRatingChangeListener.onRatingChanged(checkedId);
			}
		});
	}

	/**
	 * Checks the button whose id equals rating; passing -1 clears the selection, as
	 * RadioGroup.check does.
	 */
	public void setRating(int rating) {
		mRadioGroup.check(rating);
	}

	/**
	 * @return The rating set within this rating bar.
	 */
	public int getRating() {
		// Returns -1 while no button is checked.
		return mRadioGroup.getCheckedRadioButtonId();
	}
}
