/*
 * Renders live-stream messages through the AttendeeMessageAdapter row logic and adds a status line
 * to each row. The cursor columns are id, attendee serial, message, stream type, created-at,
 * synchronized flag and status. getMessage and getAttendee feed columns 2 and 1 to the parent
 * class. The status column decides whether the sender is shown as the moderator with the app icon.
 * With the moderation setting on, the date line shows pending, in-review or rejected text instead
 * of the timestamp.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.userData.SessionLiveStreamMessages;
import com.selbero.azimov.model.userData.SessionLiveStreamMessages.StreamStatus;

public class StreamMessageAdapter extends AttendeeMessageAdapter {

    private static final String TAG = "DirectMessageConversationAdapter";

    public StreamMessageAdapter(Fragment fragment) {
        super(fragment, null);
    }

    @Override
    protected int getLayoutResId(Cursor c) {
        return R.layout.row_session_live_stream_message;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        // id, attendeeSerialRef, message, streamType, createdAt, synchronized, status
        long id = cursor.getLong(0);
        SessionLiveStreamMessages.StreamType.fromShortName(cursor.getString(3));
        String tstamp = cursor.getString(4);
        // Only the integer 1 counts as synchronized; any other value counts as not yet sent.
        boolean synchronized_attendee = (cursor.getInt(5) == 1);

        // The status is upper-cased before valueOf so that stored lower-case values match enum
        // names. A value that matches no constant throws IllegalArgumentException.
        SessionLiveStreamMessages.StreamStatus messageStatus = SessionLiveStreamMessages.StreamStatus.valueOf(cursor.getString(6).toUpperCase());

        setViewTag(view, id);

        TextView dateTime = (TextView) view.findViewById(R.id.date_time);

        String textToDisplay;
        int textColor;
        boolean showModerationStatus = Settings.getBoolean("CONFIG_show_session_live_moderation", false);

        // The order of the checks matters: an unsynchronized message shows pending whatever its
        // status, so an unsynchronized REJECTED row still reads pending. With the setting off,
        // every row shows its timestamp in light grey.
        if (!synchronized_attendee && showModerationStatus) {
            textToDisplay = context.getString(R.string.session_live_stream_message_pending);
            textColor = context.getResources().getColor(R.color.sessionlive_stream_message_pending);            
        } else if (messageStatus == StreamStatus.UNMODERATED && showModerationStatus) {
            textToDisplay = context.getString(R.string.session_live_stream_message_in_review);
            textColor = context.getResources().getColor(R.color.sessionlive_stream_message_in_review);
        } else if (messageStatus == StreamStatus.REJECTED && showModerationStatus) {
            textToDisplay = context.getString(R.string.session_live_stream_message_rejected);
            textColor = context.getResources().getColor(R.color.sessionlive_stream_message_rejected);
        } else {
            textToDisplay = super.getDateTimeString(tstamp);
            textColor = Color.LTGRAY;
        }
        populateTextView(dateTime, textToDisplay, textColor, null);
    }

    @Override
    protected String getMessage(Cursor cursor) {
        return cursor.getString(2);
    }

    @Override
    protected Attendee getAttendee(Cursor cursor) {

        final Attendee attendee = new Attendee(cursor.getInt(1));

        return attendee;
    }

    @Override
    protected void populateAttendeeName(Attendee attendee, TextView senderNameTV) {

        // Reads the status from the adapter's own cursor rather than from a parameter. This
        // assumes that cursor is positioned on the row being bound.
        final StreamStatus status = StreamStatus.valueOf(getCursor().getString(6).toUpperCase());

        if (status == StreamStatus.MODERATOR) {
            populateTextView(senderNameTV, mContext.getString(R.string.session_live_stream_message_moderator));
        } else {
            super.populateAttendeeName(attendee, senderNameTV);
        }
    }

    @Override
    protected void populateAttendeePicture(Context context, Attendee attendee, ImageView thumbIV) {

        // Same status lookup as for the name; moderator rows get the app icon instead of an
        // attendee picture.
        final StreamStatus status = StreamStatus.valueOf(getCursor().getString(6).toUpperCase());

        if (status == StreamStatus.MODERATOR) {
            thumbIV.setImageResource(R.drawable.app_icon);
        } else {
            super.populateAttendeePicture(context, attendee, thumbIV);
        }
    }
}
