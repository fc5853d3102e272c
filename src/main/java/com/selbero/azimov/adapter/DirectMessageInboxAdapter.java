/*
 * Lists one row per direct-message conversation with the other attendee's picture, name and last
 * message, plus an unread badge. Column 1 is the other attendee's serial. It is the row tag, and
 * the click listener reads it to open that conversation. The conversation opens as a dialog when
 * this fragment or one of its ancestors is shown as one.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.fragments.DirectMessageConversation_Activity_Fragment;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.util.Util;

public class DirectMessageInboxAdapter extends AttendeeMessageAdapter {
	private static final String TAG = "DirectMessageInboxAdapter";

	public DirectMessageInboxAdapter(final Fragment fragment) {
		super(fragment, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The cast requires the tag set in bindView, an int from column 1 boxed as an
				// Integer.
				int attendeeSerial = (Integer)view.getTag();
				
				DirectMessageConversation_Activity_Fragment.launch(fragment.getActivity(), attendeeSerial, Util.isFragmentOrAncestorShownAsDialog(fragment));
			}

		});
	}

	//=====================================
	// GENERAL METHODS
	//=====================================

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_direct_message_inbox;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	    super.bindView(view, context, cursor);
	    int unreadTotalCount = cursor.getInt(3);
	    int unreadReadCount = cursor.getInt(4);
	    // For example, 5 in column 3 and 2 in column 4 give a badge of "3". A result of zero or
	    // less hides the badge.
	    int unreadCount = unreadTotalCount - unreadReadCount;
	    
	    // set row view tag
		setViewTag(view, cursor.getInt(1));
	    
	    // unread count
	  	TextView unreadCountTV = (TextView)view.findViewById(R.id.unread_count);
	  	if (unreadCount > 0) {
	  		populateVisibleView(unreadCountTV, true);
	  		populateTextView(unreadCountTV, Integer.toString(unreadCount));
	  	} else {
	  		populateVisibleView(unreadCountTV, false);
	  	}
	}
	
	@Override
	protected String getMessage(Cursor cursor) {
		return cursor.getString(2);
	}
	
	@Override
	protected Attendee getAttendee(Cursor cursor) {
		// Only the serial is known here, so the Attendee is built from column 1 alone.
		return new Attendee(cursor.getInt(1));
	}

}
