/*
 * Base class for message rows. Subclasses say where the message text and the sender are in their
 * cursor, and bindView fills the sender picture, the sender name and the message.
 * getDateTimeString turns an ISO timestamp into a short label. It shows the time alone for today
 * and adds the month and day otherwise. Tapping the sender picture opens that attendee's details
 * page.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.ViewUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AttendeeMessageAdapter extends RowAdapter {
	private static final String TAG = DirectMessageConversationAdapter.class.getSimpleName();
	private final DateFormat mTimeFormat;
	private final DateFormat mDateTimeFormat;
	private final Fragment mFragment;

	public AttendeeMessageAdapter(Fragment fragment, View.OnClickListener itemClickListener) {
		super(fragment.getActivity(), null, itemClickListener);
		
		mActivity = fragment.getActivity();
		mFragment = fragment;
	    // hh is the 12-hour clock and a is the AM/PM marker, so 14:30 on 5 March formats as "Mar
	    // 5, 02:30PM".
	    mDateTimeFormat = new SimpleDateFormat("MMM d, hh:mma");
	    mTimeFormat = new SimpleDateFormat("hh:mma");
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		
	    // One Attendee per row feeds both the picture and the name.
	    Attendee attendee = getAttendee(cursor);
	    
	    // sender picture
	    ImageView thumbIV = (ImageView)view.findViewById(R.id.thumbnail);
	    populateAttendeePicture(context, attendee, thumbIV);
	    
	    // sender name
	    TextView senderNameTV = (TextView)view.findViewById(R.id.sender_name);
	  	populateAttendeeName(attendee, senderNameTV);
	  	
	    // message
	    String message = getMessage(cursor);
	  	TextView messageTV = (TextView)view.findViewById(R.id.message);
	  	populateTextView(messageTV, message);
	}
	
	protected abstract String getMessage(Cursor cursor);
	protected abstract Attendee getAttendee(Cursor cursor);
	
	protected String getDateTimeString(String timeStamp) {
		Date date = DateUtil.datetime_from_iso(timeStamp);
		
		String dateString = null;
		// The date is compared with the current time on each call, so a row bound after midnight
		// switches from "02:30PM" to "Mar 5, 02:30PM".
		if (DateUtil.isSameDay(date, new Date())) {
			dateString = mTimeFormat.format(date);
		} else {
			dateString = mDateTimeFormat.format(date);
		}
		
		return dateString;
	}
	
	protected void populateAttendeeName(Attendee attendee, TextView senderNameTV) {
		populateTextView(senderNameTV, attendee.name());
	}
	
	/**
	 * A new listener is built on each bind and captures this row's attendee, so a recycled view
	 * always opens the sender it currently shows.
	 */
	protected void populateAttendeePicture(Context context, final Attendee attendee, ImageView thumbIV) {
				// on click listener
				View.OnClickListener attendeeOnClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Attendee.launchDetailsPageFromAttendeeSerial(mFragment, attendee.serial());
					}
				};
		
				// picture
				Drawable placeholderAttendee = ViewUtil.getPlaceholderDrawable(context,
				ViewUtil.PLACEHOLDER_TYPE.ATTENDEE);
				populateImageView(context, thumbIV, attendee.picture_url(), placeholderAttendee);

				// on click listener
				thumbIV.setOnClickListener(attendeeOnClickListener);
	}
}
