/*
 * Binds lead rows into a two-line row with a rounded thumbnail. The full name is the title, the
 * subtitle is built from job title and company by Lead.subtitle, and the picture uses the attendee
 * placeholder. No click listener is passed to the base class, and each row's serial is stored
 * through setViewTag.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.userData.Lead;
import com.selbero.azimov.util.ViewUtil;

public class LeadAdapter extends RowAdapter {
	private static final String TAG = "LeadAdapter";

	/** The fragment associated with the adapter */
	protected Fragment mFragment;

	public LeadAdapter(Fragment fragment) {
		// Both the cursor and the click listener are passed to the base class as null.
		super(fragment.getActivity(), null, null);

		FragmentActivity activity = fragment.getActivity();
		this.mFragment = fragment;
		this.mActivity = activity;
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_2lines_rounded_thumb;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		// Read the row values from the cursor
		long serial = cursor.getLong(0);
		// Columns are read by position: 0 serial, 1 first name, 2 last name, 3 picture URL, 4 job
		// title, 5 company. The query must return them in exactly that order.
		String firstName = cursor.getString(1);
		String lastName = cursor.getString(2);
		String pictureUrl = cursor.getString(3);
		String jobTitle = cursor.getString(4);
		String company = cursor.getString(5);

		String subtitle = Lead.subtitle(jobTitle, company);

		setViewTag(view, serial);
		
		// Plain string concatenation, so a null name part shows as the text "null".
		populateTextView((TextView) view.findViewById(R.id.title), firstName + " " + lastName);
		populateTextView((TextView) view.findViewById(R.id.subtitle), subtitle);
		
		ImageView thumbnailIV = (ImageView) view.findViewById(R.id.thumbnail);
		populateVisibleView(thumbnailIV, true);
		// The placeholder is resolved against the stored activity rather than the context
		// argument.
		populateImageView(context, thumbnailIV, pictureUrl, ViewUtil.getPlaceholderDrawable(mActivity, ViewUtil.PLACEHOLDER_TYPE.ATTENDEE));

	}
}
