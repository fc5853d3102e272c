/*
 * Handles messaging for the current attendee. Permission checks combine the attendee restrictions
 * with per-attendee data extensions, and sendEmail posts a single email request.
 * syncDirectMessages pushes locally unsynchronised direct messages to the sync endpoint, or issues
 * a GET when none are pending, then stores the returned messages, shows a notification for each
 * newly received one and posts bus events. A repeating RTC_WAKEUP alarm broadcasts to
 * SyncDirectMessagesReceiver at a configurable interval. The shared singleton keeps no message
 * state; the time of the last notification sound lives in Prefs and limits sounds to one per
 * mMilSecondsBetweenSound.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.selbero.azimov.Loader;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.DirectMessages;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage api for messaging attendee
 */
public class AttendeeMessagingApi {

    private static final String TAG = "AttendeeMessagingApi";

    /* Extensions */
    public static final String DATA_EXTENSION_KEY_ALLOW_EMAIL = "allow_email";
    /**
     * The stored extension key for direct messages is allow_instant, matching the
     * attendee_messaging_instant permission used for the same feature.
     */
    public static final String DATA_EXTENSION_KEY_ALLOW_DIRECT_MESSAGE = "allow_instant";

    private static final String PREF_DIRECT_MESSAGES_SYNC_VERSION = "PREF_DIRECT_MESSAGES_SYNC_VERSION";
    /**
     * Fallback sync period in seconds, used when CONFIG_direct_messages_sync_interval_sec is not
     * set; startSyncDirectMessagesAlarm turns the default 300 seconds into 300000 ms.
     */
    private static final int SYNC_DIRECT_MESSAGE_INTERVAL_SEC = 5 * 60; // 5 minutes
    protected static AttendeeMessagingApi INSTANCE;
    /**
     * Minimum gap in milliseconds between notifications that use the default sound, vibration and
     * lights. It is public, static and mutable, so any change applies to every later notification.
     */
    public static long mMilSecondsBetweenSound = 1000 * 60; //one minute between sounds

    protected AttendeeMessagingApi() {

    }

    /**
     * Lazily creates the one shared instance on the first call and returns that same instance
     * afterwards.
     */
    public static AttendeeMessagingApi getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AttendeeMessagingApi();
        }
        return INSTANCE;
    }

    /**
     * Unlike the hasAllowed checks below, a missing or empty has_email extension means no email,
     * and only the exact value "1" gives true.
     */
    public static boolean hasAttendeeEmail(Context context, Attendee mAttendee) {
        String hasEmail = mAttendee.getDataExtensionByKey(context, "has_email");
        return TextUtils.isEmpty(hasEmail) ? false : hasEmail.equals("1");

    }

    /**
     * Check of permissions
     */
    public static boolean hasCurrentAttendeeEmailPermission(Context context) {
        return Restrictions.isAllowed(context, Restrictions.Permission.attendee_messaging_email);
    }

    public static boolean hasCurrentAttendeeDirectMessagePermission(Context context) {
        return Restrictions.isAllowed(context, Restrictions.Permission.attendee_messaging_instant);
    }

    /**
     * Opt-out rule: a missing or empty allow_email extension counts as allowed, and only a
     * non-empty value other than "1", such as "0", blocks email.
     */
    public static boolean hasAllowedEmailMessages(Context context, Attendee attendee) {
        String allowEmail = attendee.getDataExtensionByKey(context, DATA_EXTENSION_KEY_ALLOW_EMAIL);
        return TextUtils.isEmpty(allowEmail) || allowEmail.equals("1");
    }

    /**
     * Same opt-out rule as hasAllowedEmailMessages, applied to the allow_instant extension.
     */
    public static boolean hasAllowedDirectMessages(Context context, Attendee attendee) {
        String allowInstant = attendee.getDataExtensionByKey(context, DATA_EXTENSION_KEY_ALLOW_DIRECT_MESSAGE);
        return TextUtils.isEmpty(allowInstant) || allowInstant.equals("1");
    }

    /**********************/
    /***** E-MAIL *********/
    /**********************/
    public boolean hasCurrentAttendeeEmail(Context context) {
        // Looks up the current attendee and applies the has_email check to it.
        final Attendee att = AttendeeApi.getInstance().getCurrentAttendee(context);
        return hasAttendeeEmail(context, att);
    }

    /**
     * Send e-mail
     *
     * @param activity
     * @param recipientAttendeeSerial
     * @param subject
     * @param message
     * @param onFinishListener
     */
    public void sendEmail(Activity activity, long recipientAttendeeSerial, String subject,
            String message, final OnFinishListener onFinishListener) {
        final String emailAttendeeUrl = APIEndpoint.message_email.getUrl();
        // Three form values are sent, with the recipient serial converted to its decimal string,
        // so 42 becomes "42".
        final Map<String, Object> postValues = new HashMap<String, Object>(3);
        postValues.put("recipient_id", Long.toString(recipientAttendeeSerial));
        postValues.put("subject", subject);
        postValues.put("message", message);
        // The application context is passed, so the request keeps no reference to the activity
        // itself.
        ApiRequest.with(activity.getApplicationContext(), emailAttendeeUrl).withValues(postValues)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject result) {
                        // The listener is called on both success and failure and is never
                        // null-checked here, so callers must supply one, unlike
                        // syncDirectMessages.
                        onFinishListener.onFinish(success);
                    }
                }).startRequest();

    }

    /****************************** CONSTANTS AND STATUS **********************************/
    /**
     * The instant messaging is enable for events and for active user with permission
     *
     * @param context the current activity context
     * @return true if it is available
     */
    public boolean isDirectMessagesEnabled(Context context) {
        // Both conditions are needed: the current attendee must be activated and must also hold
        // the instant messaging permission.
        return AttendeeApi.getInstance().isActivated(context) && hasCurrentAttendeeDirectMessagePermission(
                context);
    }

    /**
     * Check if an alarm should be started to sync the direct messages
     *
     * @return true if the alarm can be started
     */
    public static boolean isSyncMessagesAlarmEnabled(Context context) {
        // Without the permission the result is false whatever the configured end date.
        boolean result = hasCurrentAttendeeDirectMessagePermission(context);
        // An empty CONFIG_direct_messages_sync_last_day means the sync has no end; otherwise the
        // alarm counts as enabled only while the current time is before that ISO 8601 instant.
        final String lastDayString = Settings.getString("CONFIG_direct_messages_sync_last_day");
        if (result && !TextUtils.isEmpty(lastDayString)) {
            final Date lastDay = DateUtil.datetimeFromIso8601(lastDayString);
            result = new Date().before(lastDay);
        }

        return result;
    }

    /****************************** SYNC ALARM MANAGEMENT **********************************/
    /**
     * Start the alarm to sync messages
     */
    public void startSyncDirectMessagesAlarm(Context context) {
        final AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        final PendingIntent pi = this.getAlarmPendingIntent(context);
        // The configured seconds are multiplied by 1000; with the default this gives 300 * 1000 =
        // 300000 ms.
        final Integer intervalMillis
                = Settings.getInt("CONFIG_direct_messages_sync_interval_sec",
                SYNC_DIRECT_MESSAGE_INTERVAL_SEC) * 1000;
        // The first sync fires one interval after now, not immediately, and the alarm then repeats
        // every interval, waking the device if needed.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                + intervalMillis, intervalMillis, pi);
    }

    /**
     * Stop the alarm
     */
    public void stopSyncDirectMessagesAlarm(Context context) {
        final AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        final PendingIntent pi = this.getAlarmPendingIntent(context);
        // Cancelling works because getAlarmPendingIntent rebuilds an equal intent with the same
        // request code, so it matches the PendingIntent that was scheduled.
        am.cancel(pi);
    }

    private PendingIntent getAlarmPendingIntent(Context context) {
        final Intent in = new Intent(context, SyncDirectMessagesReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so
        // start and stop always act on one alarm.
        final PendingIntent pi = PendingIntent.getBroadcast(context, 0, in,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pi;
    }

    /****************************** SYNC **********************************/

    /**
     * Sends the unsynchronised direct messages to the server, or fetches the messages with a GET
     * request when there are none, and stores the messages returned by the server.
     *
     * @param context
     */
    public void syncDirectMessages(final Context context, final OnFinishListener onFinishListener) {
        // When the permission is missing the method returns early and the listener is never
        // called.
        if (!this.hasCurrentAttendeeDirectMessagePermission(context)) {
            return;
        }
        final long currentAttendeeSerial =
                AttendeeApi.getInstance().getCurrentAttendeeId(context);
        // Cursor columns are read by index: 0 is the local row id, 1 the other attendee serial, 3
        // the text, 4 the stored timestamp and 5 the uuid.
        final Cursor unSendMessages =
                DirectMessages.getUnSynchronisedDirectMessages(context);
        // The local ids are collected now but are flagged as synchronised only after a successful
        // response, so a failed request leaves them pending for the next sync.
        final List<Integer> sentDirectMessageIds = new ArrayList<Integer>(unSendMessages.getCount());
        final ApiRequest syncMessagesRequest =
                ApiRequest.with(context, APIEndpoint.message_sync.getUrl());
        final Map<String, Object> values = new HashMap<String, Object>();
        final JSONArray jsMessages = new JSONArray();
        int i = 0;
        // There are two modes. Pending messages are uploaded in the request body; with none
        // pending, the request becomes a GET carrying user_id, so the server only returns
        // messages.
        if (unSendMessages.getCount() > 0) {
            try {
                while (unSendMessages.moveToNext()) {
                    final int serialId = unSendMessages.getInt(0);
                    final int otherAttendeeSerial = unSendMessages.getInt(1);
                    final String message = unSendMessages.getString(3);
                    final String timestamp = unSendMessages.getString(4);
                    final String uuid = unSendMessages.getString(5);
                    sentDirectMessageIds.add(serialId);
                    final JSONObject jsMessage = new JSONObject();
                    jsMessage.put("sender_id", currentAttendeeSerial);
                    jsMessage.put("recipient_id", otherAttendeeSerial);
                    jsMessage.put("message", message);
                    // The stored timestamp is parsed and written back out in ISO 8601 form for the
                    // server.
                    jsMessage.put("timestamp", DateUtil.iso8601FromDateTime(DateUtil.datetime_from_iso(timestamp)));
                    jsMessage.put("uuid", uuid);
                    // The running index i places each message at the next array slot, in cursor
                    // order.
                    jsMessages.put(i, jsMessage);
                    i++;
                }
            } catch (JSONException e) {
                Logger.e(context, TAG, "Error when building the direct messages JSON payload", e);
                // If the payload cannot be built, the cursor is closed and no request is sent, so
                // the listener is not called.
                unSendMessages.close();
                return;
            }
        } else {
            values.put("user_id", AttendeeApi.getInstance().getCurrentAttendeeId(context));
            syncMessagesRequest.asGet();
        }
        // The cursor is closed before the request starts; the callback uses only the collected
        // ids, not the cursor.
        unSendMessages.close();
        // The messages value is always present. In GET mode it is the empty array string "[]".
        values.put("messages", jsMessages.toString());

        syncMessagesRequest.withValues(values).
                withVersionPrefKey(PREF_DIRECT_MESSAGES_SYNC_VERSION).
                withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject result) {
                        // The response is processed only on success, while the listener below is
                        // called either way.
                        if (success) {
                            try {
                                final JSONArray lastMessages = result.getJSONArray("messages");
                                if (lastMessages.length() > 0) {
                                    boolean newDirectMsg = false, newMsg = false;
                                    final List<Integer> otherAttendeeIds =
                                            new ArrayList<Integer>(lastMessages.length());
                                    for (int i = 0; i < lastMessages.length(); i++) {
                                        final JSONObject jsMessage = lastMessages.getJSONObject(i);
                                        final int senderId = jsMessage.getInt("sender_id");
                                        final int receiverId = jsMessage.getInt("recipient_id");
                                        final int otherAttendeeId;
                                        boolean sent;
                                        // use sender as other attendee if it is not the current attendee
                                        if (senderId == currentAttendeeSerial) {
                                            otherAttendeeId = receiverId;
                                            sent = true;
                                        } else {
                                            otherAttendeeId = senderId;
                                            sent = false;
                                        }
                                        final String message = jsMessage.getString("message");
                                        final String timestamp = jsMessage.getString("timestamp");
                                        final String uuid = jsMessage.getString("uuid");
                                        // A true return means the message was stored; a false one
                                        // is neither notified nor included in the bus event.
                                        final boolean addedMessage = DirectMessages.addDirectMessageFromSync(
                                                context, otherAttendeeId, sent, message,
                                                timestamp, uuid);
                                        // newDirectMsg becomes true if any message was stored,
                                        // while newMsg below becomes true only if a stored message
                                        // was received rather than sent.
                                        newDirectMsg = newDirectMsg || addedMessage;
                                        // if it is an added and not sent message so new
                                        if (addedMessage) {
                                            // An attendee id is added once per stored message, so
                                            // the list can hold the same id several times.
                                            otherAttendeeIds.add(otherAttendeeId);
                                            if (!sent) {
                                                // A notification is built for each stored incoming
                                                // message. Because it is keyed by attendee id, a
                                                // later message from the same attendee replaces the
                                                // earlier notification.
                                                notifyNewDirectMessage(context, otherAttendeeId, message);
                                                newMsg = true;
                                            }
                                        }
                                    }

                                    // The event is posted only when at least one message was
                                    // stored.
                                    if (newDirectMsg) {
                                        BusProvider.getInstance().post(
                                                new OnNewDirectMessagesSynced(newMsg, otherAttendeeIds));
                                    }
                                }
                                // flag the sent messages
                                if (sentDirectMessageIds.isEmpty() == false) {
                                    // flag the message as synchronized
                                    DirectMessages.setSynchronised(context, sentDirectMessageIds);
                                    // post the message
                                    BusProvider.getInstance().post(
                                            new AttendeeMessagingApi.OnPendingDirectMessageSent());
                                }
                            } catch (JSONException e) {
                                Logger.e(context, TAG,
                                        "Error when reading the direct messages sync response", e);
                            }
                        }
                        // Here the listener is optional, and it receives the raw request success
                        // flag.
                        if (onFinishListener != null) {
                            onFinishListener.onFinish(success);
                        }
                    }
                }).startRequest();
    }

    /**
     * The notification is built and shown only inside the picture-load callback, so it appears
     * once loading finishes, with or without a bitmap.
     */
    private void notifyNewDirectMessage(final Context context, final int otherAttendeeId,
            final String message) {
        final Attendee otherAttendee = new Attendee(otherAttendeeId);
        ImageUtil.loadBitmapFromUrl(context, otherAttendee.picture_url(),
                new FileCache.ListenerBitmap() {
                    @Override
                    public void resourceLoaded(String uri, Bitmap fileDownloaded,
                            boolean hasBenDownloadedOnSeparateThread) {
                        final NotificationCompat.Builder mBuilder
                                = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.app_icon)
                                .setContentTitle(otherAttendee.name())
                                .setContentText(message);

                        String lastTimeNotificationSoundedKey = "LastTimeNotificationSounded";
                        long lastTime = Prefs.getInstance(context).get(lastTimeNotificationSoundedKey, 0L);
                        // Sound is throttled. The stored time starts at 0, so the first
                        // notification always sounds; with the default 60000 ms gap, a
                        // notification 30000 ms after the last sounded one stays silent. The
                        // stored time is updated only when a sound is enabled.
                        if (System.currentTimeMillis() - lastTime > mMilSecondsBetweenSound) {
                            mBuilder.setDefaults(Notification.DEFAULT_ALL);
                            Prefs.getInstance(context).put(lastTimeNotificationSoundedKey,
                                    System.currentTimeMillis());
                        }

                        // The sender picture is set as the large icon only if it loaded; otherwise
                        // the builder keeps its default.
                        if (fileDownloaded != null) {
                            mBuilder.setLargeIcon(fileDownloaded);
                        }
                        final Intent resultIntent
                                = new Intent(context, Loader.class);
                        final Bundle extras = new Bundle();
                        // The attendee serial is passed to Loader under this extra key.
                        extras.putInt("com.selbero.azimov.model.Attendee.KEY_SERIAL", otherAttendeeId);
                        resultIntent.putExtras(extras);
                        // Using the attendee id as request code gives each conversation its own
                        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras when it
                        // already exists.
                        final PendingIntent resultPendingIntent =
                                PendingIntent.getActivity(
                                        context,
                                        otherAttendeeId, // unique request code
                                        resultIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                );
                        mBuilder.setContentIntent(resultPendingIntent);

                        final NotificationManager mNotificationManager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Key by attendee to avoid conflicts with the notification
                        mNotificationManager.notify(otherAttendeeId, mBuilder.build());

                    }
                });
    }

    /**
     * @param otherAttendeeId sender id
     */
    public void cancelNotification(Context context, int otherAttendeeId) {

        // Cancels the notification shown under this attendee id by notifyNewDirectMessage, if one
        // exists.
        final NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Key by attendee to avoid conflicts with the notification
        mNotificationManager.cancel(otherAttendeeId);

    }

    /**
     * Posted when new direct messages have been synced
     */
    public static class OnNewDirectMessagesSynced {

        /**
         * True when at least one stored message was received rather than sent by the current
         * attendee.
         */
        public boolean mReceived;
        /**
         * Ids of the conversations that gained a stored message, possibly repeated once per
         * message.
         */
        public List<Integer> mOtherAttendeeIds;

        public OnNewDirectMessagesSynced(boolean received, List<Integer> otherAttendeeIds) {
            mReceived = received;
            mOtherAttendeeIds = otherAttendeeIds;
        }
    }

    /**
     * Update messages
     */
    public static class OnPendingDirectMessageSent {

    }

    /**
     * read a conversation
     */
    public static class OnDirectMessageConversationRead {

        /**
         * Serial of the other attendee in the conversation that was flagged as read.
         */
        public int mOtherAttendeeSerial;

        public OnDirectMessageConversationRead(int otherAttendeeSerial) {
            mOtherAttendeeSerial = otherAttendeeSerial;
        }
    }

    /**
     * Update the status of a conversation
     *
     * @param context             the application context
     * @param otherAttendeeSerial the attendee interlocutor
     */
    public void flagConversationAsRead(Context context, int otherAttendeeSerial) {
        // The local rows are flagged first and the event is posted afterwards, so subscribers that
        // read the database see the updated state.
        DirectMessages.flagAsRead(context, otherAttendeeSerial);
        BusProvider.getInstance().post(new OnDirectMessageConversationRead(otherAttendeeSerial));
    }
}
