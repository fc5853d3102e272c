/*
 * Shows a direct-message conversation as bubbles. A message is sent by the current attendee when
 * column 2 is 1; those rows use the right-hand layout and the current attendee as sender. Other
 * rows use the left-hand layout and an Attendee built from the serial in column 1. Column 3 holds
 * the message and column 4 its timestamp. A message is shown as synchronised when column 5 is 1;
 * only then does it show its time, and otherwise it shows a pending label in the pending colour.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.services.AttendeeApi;

public class DirectMessageConversationAdapter extends AttendeeMessageAdapter {
	private static final String TAG = DirectMessageConversationAdapter.class.getSimpleName();
	private final Attendee mCurrentAttendee;
	
	public DirectMessageConversationAdapter(Fragment fragment) {
		// No click listener is given, so rows have no adapter-level tap action.
		super(fragment, null);
		
		AttendeeApi attendeeApi = AttendeeApi.getInstance();
	    // Fetched once and reused as the sender of every message the current attendee sent.
	    mCurrentAttendee = attendeeApi.getCurrentAttendee(fragment.getActivity());
	}

	//=====================================
	// GENERAL METHODS
	//=====================================

	@Override
	protected int getLayoutResId(Cursor cursor) {
		boolean isSentByCurrentAttendee = isSentByCurrentAttendee(getCursor());
		
		return isSentByCurrentAttendee ?
				R.layout.row_direct_message_conversation_right
				: R.layout.row_direct_message_conversation_left;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	    super.bindView(view, context, cursor);
	    
	    // cursor values
	    long serial = cursor.getLong(0);
	    String timeStamp = cursor.getString(4);
	    // Only the value 1 counts as synchronised, and any other value shows the pending label.
	    boolean isSynchronised = cursor.getInt(5) == 1;
	    
	    // set row view tag
		setViewTag(view, serial);
	    
	    // set sent by current attendee view tag
	    view.setTag(R.id.tag_attendee_message_sent, isSentByCurrentAttendee(cursor));
	    
	    // date & time
	    TextView dateTimeTextView = (TextView)view.findViewById(R.id.date_time);
	 
	  	String text = null;
	  	// The -1 is always replaced by one of the two branches below.
	  	int textColor = -1;
	    
	    if (isSynchronised) {
	    	text = super.getDateTimeString(timeStamp);
	    	textColor = context.getResources().getColor(R.color.row_subtitle_textColor);
	    } else {
	    	text = context.getString(R.string.attendee_direct_message_pending);
	    	textColor = context.getResources().getColor(R.color.attendee_direct_message_pending);
	    }
	    
	    populateTextView(dateTimeTextView, text, Integer.valueOf(textColor), null);	
	}
	
	@Override
	protected String getMessage(Cursor cursor) {
		return cursor.getString(3);
	}
	
	@Override
	protected Attendee getAttendee(Cursor cursor) {
		boolean sent = isSentByCurrentAttendee(cursor);
		
		Attendee attendee;
		
		if (sent) {
	    	attendee = mCurrentAttendee;
	    } else {
	    	// Received messages carry only the other attendee's serial, so the Attendee is built
	    	// from that alone.
	    	attendee = new Attendee(cursor.getInt(1));
	    }
		
		return attendee;
	}
	
	private boolean isSentByCurrentAttendee(Cursor cursor) {
	    return cursor.getInt(2) == 1;
	}
	
}
