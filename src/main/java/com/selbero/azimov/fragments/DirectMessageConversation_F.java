/*
 * Shows one direct-message thread, with the other attendee's serial read from the fragment
 * arguments. The loader queries that attendee's messages. It is restarted when synced messages
 * involve this attendee and after any pending message is sent. Every finished load marks the
 * conversation as read and cancels its notification, so messages that arrive while the thread is
 * open are marked read on the next reload. A sent message is stored locally through DirectMessages
 * and counted as an analytics event.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.DirectMessageConversationAdapter;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.userData.DirectMessages;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.util.AnalyticsUtils;

public class DirectMessageConversation_F extends MessageList_F {
    
    @Subscribe
    public void onNewDirectMessageReceived(AttendeeMessagingApi.OnNewDirectMessagesSynced event) {
        // Reloads only when the synced set of attendees includes the one shown here.
        if (event.mOtherAttendeeIds.contains(getAttendeeSerial())) {
            launchLoader();
        }
    }
    
    @Subscribe
    public void onPendingDirectMessageSent(AttendeeMessagingApi.OnPendingDirectMessageSent event) {
        // Reloads after any pending message is sent, whichever attendee it was for.
        launchLoader();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.direct_message_conversation;
    }

    @Override
    protected RowAdapter getAdapter() {
        return new DirectMessageConversationAdapter(this);
    }

    @Override
    protected int getEmptyMessageResId() {
        return R.string.attendee_direct_message_empty;
    }

    @Override
    protected void refreshData(OnFinishListener onFinishCallback) {
        // The sync is handed the base class's completion callback.
        AttendeeMessagingApi.getInstance().syncDirectMessages(getApplicationContext(), onFinishCallback);
    }
    
    @Override
    protected void onMessageSent(String message) {
        DirectMessages.addDirectMessageSentFromUser(getApplicationContext(), getAttendeeSerial(), message);
        GATrackEvent("Send", "DirectMessageConversation_F", 0);
    }
    
    @Override
    protected int getMandatoryMessageWarningResId() {
        return R.string.attendee_direct_message_mandatory;
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        super.initDataset(savedInstanceState);

        int otherAttendeeSerial = getAttendeeSerial();        
        
        // getView must be non-null, so this can only run after the view exists.
        TextView otherAttendeeNameTV = (TextView) getView().findViewById(R.id.other_attendee_name);
        
        final Attendee otherAttendee = new Attendee(otherAttendeeSerial);
        String otherAttendeeName = otherAttendee.name();
        
        // In a dialog the name becomes the dialog title and the in-layout TextView is hidden, so
        // the name doesn't show twice.
        if(isDialog()) {
        	getDialog().setTitle(otherAttendeeName);
        	otherAttendeeNameTV.setVisibility(View.GONE);
        }else {
        	otherAttendeeNameTV.setText(otherAttendeeName);
        }
        
        AnalyticsUtils.getInstance(getApplicationContext())
                .trackPageView(Model.getPid(getApplicationContext()) + "/DirectMessageConversation_F/" + otherAttendeeName);
    }
    
    private int getAttendeeSerial() {
        // Bundle.getInt returns 0 when the key is missing; the arguments must be set, or this call
        // throws.
        return getArguments().getInt("com.selbero.azimov.model.Attendee.KEY_SERIAL");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        return DirectMessages.getDirectMessagesByAttendee(getApplicationContext(), getAttendeeSerial());
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        final int attendeeSerial = getAttendeeSerial();
        final AttendeeMessagingApi proxy = AttendeeMessagingApi.getInstance();
        // Runs on every load, including reloads caused by new messages, so the thread stays marked
        // as read while it is shown.
        proxy.flagConversationAsRead(getApplicationContext(), attendeeSerial);
        proxy.cancelNotification(getApplicationContext(), attendeeSerial);
    }
}
