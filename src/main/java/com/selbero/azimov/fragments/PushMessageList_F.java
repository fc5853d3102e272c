/*
 * Shows an inbox of locally stored push messages followed by Urban Airship rich push messages,
 * merged into one list. Tapping a rich message marks it read and opens a detail fragment by
 * message id. Tapping a local message marks it READ in storage and cancels its system notification
 * under the same id. It then rebuilds the list and shows PushDialog with the row's title text and
 * the stored URL. PushDialog builds an AlertDialog from its arguments, and RichPushMessageAdapter
 * draws the rich rows.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushMessage;
import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.PushMessageAdapter;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.Util;

import java.util.List;

/**
 * The InBox message list
 */
public class PushMessageList_F extends AzimovList_F {

    @Override
    protected void initDataset() {
        // Builds a fresh adapter set on each call, which is how a click refreshes read states.
        MergeAdapter mergeAdapter = new MergeAdapter();

        PersistentStorage persistentStorage = new PersistentStorage();
        persistentStorage.open(getActivity());
        Cursor cursor = persistentStorage.pushMessagesCursor(true);

        PushMessageAdapter simplePushAdapter = new PushMessageAdapter(getActivity(), cursor);
        mergeAdapter.addAdapter(simplePushAdapter);

        // The rich messages are taken once here. Messages that arrive later appear only after the
        // next initDataset.
        List<RichPushMessage> messages = RichPushInbox.shared().getMessages();
        RichPushMessageAdapter richPushMessageAdapter = new RichPushMessageAdapter(getActivity(), messages);
        mergeAdapter.addAdapter(richPushMessageAdapter);

        setListAdapter(mergeAdapter);
        // Select a Push Message / UA Rich Message item
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Object message = adapterView.getItemAtPosition(position);
                // Items from the rich adapter are RichPushMessage. Anything else is treated as a
                // local row whose view tag must hold its Integer notification id.
                if (message instanceof RichPushMessage) {
                    RichPushMessage richPushMessage = (RichPushMessage) message;
                    richPushMessage.markRead();
                    RichPushMessage_Activity_Fragment fragment = new RichPushMessage_Activity_Fragment();
                    Bundle args = new Bundle();
                    // The detail fragment receives the message id under this key.
                    args.putString("com.selbero.azimov.fragments.RichPushMessage_F.MESSAGE_ID_KEY", richPushMessage.getMessageId());
                    fragment.setArguments(args);
                    Navigation_Activity.addFragment(getActivity(), fragment);
                } else {
                    int notificationId = (Integer)view.getTag();
                    // Read the related PushMessage object
                    PersistentStorage persistentStorage = new PersistentStorage();
                    persistentStorage.open(view.getContext());
                    // Clean the notification
                    persistentStorage.setPushMessageState(notificationId, PersistentStorage.PushMessageState.READ);
                    NotificationManager ns = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    ns.cancel(notificationId);

                    // Update the InBox - TO be called after a push message is consumed
                    initDataset();

                    TextView title = (TextView)view.findViewById(R.id.title);
                    String url = persistentStorage.getMessageExtraUrl(notificationId);
                    // Dialog title is the fixed "Message", the body is the clicked row's title
                    // text, and the URL is the one stored for that notification.
                    PushDialog newFragment = PushDialog.newInstance("Message", title.getText().toString(), url);
                    newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
                }
            }
        });

        setEmptyText(getString(R.string.no_notifications));
    }

    public static class PushDialog extends AzimovDialog_F {

        /**
         * Create a new instance of PushDialog with the given title, message and url
         * as arguments.
         *
         * @param title
         * @param message
         * @param url
         */
        public static PushDialog newInstance(String title, String message, String url) {
            PushDialog frag = new PushDialog();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putString("url", url);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = null;
            // The dialog is built only when both title and message keys are present; otherwise the
            // base dialog is used. An absent url gives null, which TextUtils.isEmpty treats as
            // empty.
            if (getArguments() != null && getArguments().containsKey("title") && getArguments().containsKey("message")) {
                String title = getArguments().getString("title");
                String message = getArguments().getString("message");
                final String url = getArguments().getString("url");

                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(title)
                    // Set message to the text within the related PushMessage object
                    .setMessage(message);
                // Add a 'visit target' button only if an URL exists
                if (!TextUtils.isEmpty(url)) {
                    // With a URL the dialog has Cancel and Open buttons; without one it has no
                    // buttons at all.
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.push_notifications_open_url, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Util.OpenWebSite.with(getActivity(), url).open();
                        }
                    });
                }
                // Create the AlertDialog object and return it
                dialog = builder.create();
            } else {
                dialog = super.onCreateDialog(savedInstanceState);
            }
            return dialog;
        }
    }

    private class RichPushMessageAdapter extends ArrayAdapter<RichPushMessage> {

        private RichPushMessageAdapter(Context context, List<RichPushMessage> objects) {
            // Uses row_2lines with R.id.title as the text field ArrayAdapter fills, which getView
            // then overwrites.
            super(context, R.layout.row_2lines, R.id.title, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView fills the title from the message's toString; the next lines replace it
            // with the real title.
            View view = super.getView(position, convertView, parent);

            RichPushMessage message = getItem(position);

            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(message.getTitle());

            TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
            // Shows the sent time relative to now, at minute resolution. Messages older than a
            // week show an absolute date instead, with the time of day.
            subtitle.setText(DateUtils.getRelativeDateTimeString(getContext(),
                    message.getSentDate().getTime(),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
                    DateUtils.FORMAT_SHOW_TIME
            ));
            subtitle.setVisibility(View.VISIBLE);

            // Icon
            ImageView thumb = (ImageView) view.findViewById(R.id.thumbnail);
            // The read or unread mail icon follows the message's current read flag.
            if (message.isRead()) {
                thumb.setImageResource(R.drawable.ic_mail_read);
            } else {
                thumb.setImageResource(R.drawable.ic_mail_unread);
            }
            thumb.setVisibility(View.VISIBLE);

            // Only newly inflated rows get the selector. Recycled rows already have it as their
            // background.
            if (convertView == null) {
                // Apply the themed row selector to newly created rows
                Drawable selector = Theme.getDrawableSelector(getContext(), R.drawable.row_bg_selector);
                if (selector != null) {
                    Reflect.setViewBackgroundDrawable(view.findViewById(R.id.content_layout), selector);
                }
            }

            return view;
        }
    }
}
