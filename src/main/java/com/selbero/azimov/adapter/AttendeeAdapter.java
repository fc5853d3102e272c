/*
 * Binds attendee rows into a two-line layout with a rounded thumbnail, an optional subtitle and a
 * favorite button. The cursor columns are read in a fixed order: serial, first name, last name,
 * picture URL, subtitle. The current attendee's id is read once at construction, and bindView
 * compares each row's serial against it to hide the favorite button on that attendee's own row.
 * The one-argument constructor supplies a click listener that opens the attendee's details page
 * from the row's tag.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.RegistrationSession;
import com.selbero.azimov.util.ViewUtil;

public class AttendeeAdapter extends RowAdapter {
	private String mHeader;
	private long mCurrentAttendeeId;
	protected Fragment mFragment;

	public AttendeeAdapter(final Fragment fragment, View.OnClickListener onItemSelectedListener) {
		super(fragment.getActivity(), null, onItemSelectedListener);
		FragmentActivity activity = fragment.getActivity();
	    // Read once here, so every later bindView compares against this same id.
	    this.mCurrentAttendeeId = AttendeeApi.getInstance().getCurrentAttendeeId(activity);
		this.mFragment = fragment;
		this.mActivity = activity;
	}
	
	public AttendeeAdapter(final Fragment fragment) {
		this(fragment, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast requires the row tag to be a Long, and longValue needs it to be
				// non-null.
				Long attendeeSerial = (Long) v.getTag();
				// The details page is launched from the parent fragment, not from the fragment
				// given to the constructor.
				Attendee.launchDetailsPageFromAttendeeSerial(fragment.getParentFragment(), attendeeSerial.longValue());
			}
		});
	}

	//=====================================
	// GENERAL METHODS
	//=====================================

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_2lines_rounded_thumb;
	}
	
	public void setHeader(String header) {
		mHeader = header;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// section header
		super.displayDefaultHeader(context, view, cursor, mHeader);

		// cursor values
		long serial = cursor.getLong(0);
		String firstName = cursor.getString(1);
		String lastName = cursor.getString(2);
		String pictureUrl = cursor.getString(3);
		String subtitle = cursor.getString(4);

		// set row view tag
		setViewTag(view, serial);

		// name
		populateTextView((TextView) view.findViewById(R.id.title), firstName + " " + lastName);

		// subtitle
		TextView subtitleTV = (TextView) view.findViewById(R.id.subtitle);
		// A null or empty subtitle hides the view, leaving a single title line.
		if (!TextUtils.isEmpty(subtitle)) {
			populateVisibleView(subtitleTV, true);
			populateTextView(subtitleTV, subtitle);
		} else {
			populateVisibleView(subtitleTV, false);
		}

		// picture
		ImageView thumbnailIV = (ImageView) view.findViewById(R.id.thumbnail);
		thumbnailIV.setVisibility(View.VISIBLE);
		populateImageView(context, thumbnailIV, pictureUrl,
				ViewUtil.getPlaceholderDrawable(mActivity, ViewUtil.PLACEHOLDER_TYPE.ATTENDEE));

		// favorite (hidden for the current attendee)
		ImageButton favoriteBtn = (ImageButton) view.findViewById(R.id.favorite);
		if (serial != mCurrentAttendeeId) {
			// A null status means no favorite state is available, and the button is then hidden.
			Integer favoriteStatus = ViewUtil.getFavoriteStatus(favoriteBtn, "attendee", (int) serial, mFragment,
					RegistrationSession.STATE.NONE);
			if (favoriteStatus != null) {
				populateFavorite(favoriteBtn, view.findViewById(R.id.favorite_separator), favoriteStatus);
				favoriteBtn.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE, not GONE, keeps the button's space, so titles line up with rows that
				// show it.
				favoriteBtn.setVisibility(View.INVISIBLE);
			}
		} else {
			favoriteBtn.setVisibility(View.INVISIBLE);
		}
	}

}
