/*
 * Shows session-live messages, building each row from a SessionLiveMessage read at the current
 * cursor position. The public static createMessageView fills the row. It reads the fragment, the
 * reply flag and the reply callback from static fields that the latest constructor call sets, so
 * an adapter must be constructed before that method runs. Each row shows the sender name and
 * picture (moderator posts get the moderator label and the app icon), a relative date and the
 * text. When replies are on, it also shows a reply control and a reply count loaded for the
 * message UUID.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.builders.DateFormatter;
import com.selbero.azimov.fragments.SessionLiveStream_F;
import com.selbero.azimov.message.SessionLiveMessage;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.userData.SessionLiveStreamMessages;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.worker.SessionLiveWorker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ThreadMessageAdapter extends CursorAdapter {
    private SessionLiveWorker mSessionLiveWorker;
    /**
     * Static, so it is shared by all instances: constructing another adapter changes the reply
     * behaviour of rows bound by every existing one.
     */
    private static boolean mHasReply;
    private static Fragment mFragment;
    private static SessionLiveStream_F.ReplyCallback mReplyCallback;
    /**
     * Fixed format used as the timestamp format given to DateFormatter for every row.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("MMMM dd 'at' h:mm a");

    public ThreadMessageAdapter(Context context, Cursor c, boolean hasReply, Fragment fragment, SessionLiveWorker sessionLiveWorker, SessionLiveStream_F.ReplyCallback replyCallback) {
        super(context, c);
        mHasReply = hasReply;
        mFragment = fragment;
        mSessionLiveWorker = sessionLiveWorker;
        mReplyCallback = replyCallback;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null root means the layout_* attributes on the row's root element are
        // not applied.
        return inflater.inflate(R.layout.session_live_message, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        SessionLiveMessage newMessage = new SessionLiveMessage(cursor);
        // The cursor position travels into the row so the reply click can report which message it
        // belongs to.
        createMessageView(newMessage, view, context, mSessionLiveWorker, cursor.getPosition());
    }

    public static View createMessageView(final SessionLiveMessage message, final View view, final Context context, final SessionLiveWorker sessionLiveWorker, final int position) {
        // With a null context the view is returned untouched.
        if(context != null){
            final Attendee attendee = new Attendee(message.getAttendeeSerial());
            // The view tag holds the attendee serial, not the message.
            view.setTag(attendee.serial());
            
            TextView txtName = (TextView) view.findViewById(R.id.txt_name);
            if (message.getStatus() == SessionLiveStreamMessages.StreamStatus.MODERATOR) {
                txtName.setText(context.getString(R.string.session_live_stream_message_moderator));
            } else {
                txtName.setText(attendee.name());
            }
            
            TextView txtDate = (TextView) view.findViewById(R.id.txt_time);
            Date date = DateUtil.datetime_from_iso(message.getTimestamp());
            DateFormatter dateFormatter = new DateFormatter.Builder()
                    .setTimeStampFormat(dateFormat)
                    .setLimitDateInterval(DateFormatter.DateInterval.DAYS)
                    .setStartTimeOfSpan(date.getTime())
                    .build();
            // Measured against the current clock at bind time, so the same message can read
            // differently each time the row is rebound.
            String dateString = dateFormatter.formatTimeSpan(System.currentTimeMillis());
            txtDate.setText(dateString);

            ImageView imgProfile = (ImageView) view.findViewById(R.id.img_profile);
            if (message.getStatus() == SessionLiveStreamMessages.StreamStatus.MODERATOR) {
                imgProfile.setImageResource(R.drawable.app_icon);
            } else {
                ImageUtil.PopulateImageView.with(context, imgProfile, attendee.picture_url())
                    .placeholder(ViewUtil.PLACEHOLDER_TYPE.ATTENDEE)
                    .run();

                // On click action.
                imgProfile.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Uses the static fragment, so the details page opens from whichever
                        // fragment was passed to the latest adapter.
                        Attendee.launchDetailsPageFromAttendeeSerial(mFragment, attendee.serial());
                    }

                });
            }
            TextView txtMessage = (TextView) view.findViewById(R.id.txt_message);
            txtMessage.setText(message.getMessage());

            if(!mHasReply){
                // Hide button
                View ll = view.findViewById(R.id.ll_reply);
                // GONE rather than INVISIBLE, so the reply area takes no space in the row.
                ll.setVisibility(View.GONE);
            } else {
                // Set on click to reply to message.
                View ll = view.findViewById(R.id.ll_reply);
                ll.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // On click of button.
                        mReplyCallback.onReplyClick(position + 1);
                    }
                });

                // Update number of messages.
                TextView txtNumMsgs = (TextView) view.findViewById(R.id.txt_num_replies);
                // Calling loadInBackground() directly runs the query synchronously, on the same
                // thread as this bind. The cursor is closed as soon as its count has been read.
                Cursor subMessageCursor = sessionLiveWorker.getMessagesCursor(context, message.getUUID()).loadInBackground();
                txtNumMsgs.setText("" + subMessageCursor.getCount());
                subMessageCursor.close();
            }
        }
        return view;
    }


}
