package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.SessionLivePolls;
import com.selbero.azimov.model.userData.SessionLiveStreamMessages;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionLiveApi {
    public interface OnGetRadarUsersListener {
        public void onSuccess(JSONArray response);

        public void onFail();
    }

    private static final String TAG = "SessionLiveApi";

    /**
     * Replaced on the first call to getInstance; subclasses can also set it directly.
     */
    protected static SessionLiveApi INSTANCE;

    /**
     * Joins a table name and a serial, as in "event:::42".
     */
    public static final String SESSION_ID_SEPARATOR = ":::";

    public static final String SESSION_JOIN_TIME = "session_join_time_";

    /* Preferences */
    private static final String PREF_SESSION_LIVE_JOINED_SERIALS = "pref_session_live_joined_serials";

    private static final String PREF_POLLS_SYNC_VERSION = "PREF_POLLS_SYNC_VERSION";

    private static final String PREF_STREAM_MESSAGES_SYNC_VERSION = "PREF_STREAM_MESSAGES_SYNC_VERSION";

    protected SessionLiveApi() {
        // Do nothing
    }

    /**
     * Created lazily on first call and then reused for the life of the process.
     */
    public static SessionLiveApi getInstance () {
        if (INSTANCE == null) {
            try {
                // The configured class must have a no-arg constructor that newInstance can reach.
                // Any failure falls back to this base class.
                Class<?> cls = Util.getClassFromSettings("CONFIG_class_session_live_api",
                        SessionLiveApi.class);
                INSTANCE = (SessionLiveApi) cls.newInstance();
            } catch (Exception e) {
                INSTANCE = new SessionLiveApi();
            }
        }
        return INSTANCE;
    }

    public static boolean hasCurrentAttendeeStreamPermission(Context context) {
        return Restrictions.isAllowed(context, Restrictions.Permission.attendee_stream);
    }

    /**
     * True if already joined event (which means that the api "join" was executed)
     * @param context the context
     * @param serial the event's id
     * @return true if already active
     */
    public boolean isActiveInEvent(Context context, int serial) {
        // The joined serials are stored as one comma-separated string, for example "3,17".
        String joinedSerialsStr = Prefs.getInstance(context).get(PREF_SESSION_LIVE_JOINED_SERIALS, "");

        // split into array and add to arraylist the current
        String[] joinedSerialsArray = joinedSerialsStr.split(",");

        // Entries are matched as whole strings, so serial 12 does not match a stored "123".
        return Arrays.asList(joinedSerialsArray).contains(Integer.toString(serial));
    }

    /**
     * Add an event into the active ones
     * @param context the context
     * @param serial the event id
     */
    public void addActiveEvent(Context context, int serial) {

        Prefs prefs = Prefs.getInstance(context);
        String joinedSerialsStr = prefs.get(PREF_SESSION_LIVE_JOINED_SERIALS, "");

        // split into array and add to arraylist the current
        String[] joinedSerialsArray = joinedSerialsStr.split(",");
        // The list is not checked for duplicates, so joining twice stores the serial twice.
        String[] newJoinedSerialsArray = new String[joinedSerialsArray.length + 1];
        for (int i = 0; i < joinedSerialsArray.length; i ++) {
            newJoinedSerialsArray[i] = joinedSerialsArray[i];
        }
        newJoinedSerialsArray[joinedSerialsArray.length] = Integer.toString(serial);

        // make a new str and save it
        String newJoinedSerialsStr = TextUtils.join(",", newJoinedSerialsArray);
        prefs.put(PREF_SESSION_LIVE_JOINED_SERIALS, newJoinedSerialsStr);
    }

    /**
     * Remove an event from the active ones
     * @param context the context
     * @param serial the event id
     */
    public void removeActiveEvent(Context context, int serial) {
        Prefs prefs = Prefs.getInstance(context);
        String joinedSerialsStr = prefs.get(PREF_SESSION_LIVE_JOINED_SERIALS, "");

        // split into array and add to arraylist the current
        String[] joinedSerialsArray = joinedSerialsStr.split(",");

        List<String> serialArrayList = new ArrayList<String>(Arrays.asList(joinedSerialsArray));
        // List.remove(Object) drops only the first matching entry, so a serial stored twice stays
        // active once.
        serialArrayList.remove(Integer.toString(serial));

        // make a new str and save it
        String newJoinedSerialsStr = TextUtils.join(",", serialArrayList.toArray());
        prefs.put(PREF_SESSION_LIVE_JOINED_SERIALS, newJoinedSerialsStr);
    }

    /**
     * Join an event
     * @param activity the activity
     * @param dataObject the event DataObject
     * @param onGetRadarUsersListener notified with onFail when the join is rejected because it happened too recently
     */
    public void activateSessionLive(final Activity activity, final DataObject dataObject, final OnGetRadarUsersListener onGetRadarUsersListener) {

        // 0 when the user never joined, so the difference below is the whole current epoch time
        // and the join goes ahead.
        long lastTimeTheUserJoined = Prefs.getInstance(activity).get(SESSION_JOIN_TIME + dataObject.serial(), (long) 0);
        long differenceTimeWithNow = System.currentTimeMillis() - lastTimeTheUserJoined;

        // A join is rejected while the last one is more recent than the configured window. With a
        // 60000 ms window and a join 30000 ms ago, 30000 < 60000 and the call fails. The default
        // of 0 never rejects.
        if (differenceTimeWithNow < Settings.getLong("CONFIG_session_live_time_till_inactive", 0L)) {
            //reject the join
            onGetRadarUsersListener.onFail();
            return;
        }

        String joinSessionLiveUrl = APIEndpoint.radar_join.getUrl();
        HashMap<String, Object> values = new HashMap<String, Object>();

        values.put("session_id", getSessionIdByDataObject(activity, dataObject));

        ApiRequest.with(activity.getApplicationContext(), joinSessionLiveUrl).withPid().withValues(values).withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
            @Override
            public void onJsonObjectReady(boolean s, JSONObject validateTokenResponse) {
                // The join time and the active mark are stored only when the join succeeded.
                // The caller's listener is not called on this path.
                if (!s) {
                    return;
                }
                Prefs.getInstance(activity).put(SESSION_JOIN_TIME + dataObject.serial(), System.currentTimeMillis());

                addActiveEvent(activity,dataObject.serial());
            }
        }).startRequest();
    }

    /**
     * Retrieve additional session information
     * @param context the context
     * @param dataObject the event DataObject
     * @param onJsonObjectListener Returns a JSON containing additional session information
     */
    public void sessionLiveInfo(Context context, DataObject dataObject, ApiRequest.OnJsonObjectListener onJsonObjectListener) {
        String infoSessionLiveUrl = APIEndpoint.session_info.getUrl();
        HashMap<String, Object> values = new HashMap<String, Object>();

        // The id always uses the "event" prefix, whatever table the DataObject belongs to, unlike
        // getSessionIdByDataObject.
        values.put("session_id", "event" + SESSION_ID_SEPARATOR + dataObject.serial());
        ApiRequest.with(context, infoSessionLiveUrl).withValues(values).asGet().withPid().withJsonObjectListener(onJsonObjectListener).withoutXomoTokenAuth().startRequest();
    }

    /**
     * Get information about the users that joined an event
     * @param activity the activity
     * @param sessionId the internal session ID
     * @param onGetRadarUsersListener Returns an array containing additional user information (random name, etc)
     */
    public void getRadarUsers(final Activity activity, String sessionId, final OnGetRadarUsersListener onGetRadarUsersListener) {

        String getRadarUsers = APIEndpoint.radar_details.getUrl();
        HashMap<String, Object> values = new HashMap<String, Object>();

        values.put("session_id", sessionId);
        ApiRequest.with(activity.getApplicationContext(), getRadarUsers).asGet().withPid().withValues(values).withJsonArrayListener(getOnJsonArrayListener(activity, onGetRadarUsersListener)).startRequest();
    }

    private ApiRequest.OnJsonArrayListener getOnJsonArrayListener(final Context activity, final OnGetRadarUsersListener onGetRadarUsersListener) {
        return new ApiRequest.OnJsonArrayListener() {
            @Override
            public void onJsonArrayReady(boolean success, JSONArray joinedUsersInfo) {
                // A successful response without an array is reported as a failure.
                if (success && joinedUsersInfo != null) {
                    onGetRadarUsersListener.onSuccess(joinedUsersInfo);
                } else {
                    onGetRadarUsersListener.onFail();
                }
            }
        };
    }

    /**
     * Event container for the result of a request to sync stream messages.
     */
    public static class OnNewStreamMessageReceived {

        public String mStreamId;

        public OnNewStreamMessageReceived (String streamId) {
            mStreamId = streamId;
        }
    }

    /**
     * Event container for the result of a request to sync stream messages.
     */
    public static class OnPendingStreamMessageSent {

        public String mStreamId;

        public OnPendingStreamMessageSent (String streamId) {
            mStreamId = streamId;
        }
    }

    /**
     * Syncs the pending message stream to the stream
     * @param context the context
     * @param streamId the id of the stream
     * @param onFinishListener the listener on finish
     */
    public void syncStreamMessages(final Context context, final String streamId, final OnFinishListener onFinishListener) {

        // get the stream messages that needs to be synced
        final Cursor unSyncedStreamMessages = SessionLiveStreamMessages.getUnSynchronisedStreamMessagesByStreamId(context, streamId);

        // store the ids
        final List<Integer> unSentStreamMessagesIds = new ArrayList<Integer>(unSyncedStreamMessages.getCount());

        // start to create the values (r, message)
        Map<String, Object> values = new HashMap<>();
        // One request serves both directions: POST when messages are pending, GET when only
        // fetching.
        ApiRequest sync = ApiRequest.with(context, Settings.getString("API_session_live_stream_sync_url"));

        // store messages in a Json array
        JSONArray messages = new JSONArray();

        if (unSyncedStreamMessages.getCount() > 0) {
            // build up the stream message
            try {
                // go through each message that needs to be synced and add to the collection
                int index = 0;
                while (unSyncedStreamMessages.moveToNext()) {
                    // read the data
                    int serial = unSyncedStreamMessages.getInt(0);
                    // Columns 0 to 4 are read by position, so the query's column order must be
                    // serial, uuid, stream type, message, date. orig_uuid is looked up by name.
                    String uuid = unSyncedStreamMessages.getString(1);
                    String streamType = unSyncedStreamMessages.getString(2);
                    String msg = unSyncedStreamMessages.getString(3);
                    String date = unSyncedStreamMessages.getString(4);
                    String parentUuid = unSyncedStreamMessages.getString(unSyncedStreamMessages.getColumnIndex("orig_uuid"));
                    unSentStreamMessagesIds.add(serial);

                    // build up message payload
                    JSONObject message = new JSONObject();
                    message.put("uuid", uuid);
                    message.put("stream_type", streamType);
                    message.put("message", msg);
                    // The stored date is parsed and formatted again through DateUtil before it is
                    // sent.
                    message.put("timestamp", DateUtil.iso8601FromDateTime(DateUtil.datetime_from_iso(date)));
                    message.put("parent_uuid", parentUuid);

                    // save
                    messages.put(index++, message);
                }
            } catch (JSONException e) {
                Logger.e(context, TAG, "Error when building the stream messages JSON payload", e);
                unSyncedStreamMessages.close();
                // Nothing is sent, and onFinishListener is not called, when the payload cannot be
                // built.
                return;
            }

        } else {
            // we are requesting data, use GET
            sync.asGet();
        }
        unSyncedStreamMessages.close();

        // Sent even when empty, as "[]" on the GET path.
        values.put("messages", messages.toString());
        values.put("stream_id", streamId);

        // Each stream keeps its own sync version key, so syncing one stream does not move another
        // stream's version.
        sync.withVersionPrefKey(PREF_STREAM_MESSAGES_SYNC_VERSION + streamId).withValues(values).withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
            @Override
            public void onJsonObjectReady(boolean success, JSONObject jsonObject) {
                if (success) {
                    // messages returned
                    try {
                        // "messages" is required. If it is missing, or any required field of a
                        // message is missing, the rest of the response is skipped and pending
                        // messages stay unsynced. Messages stored before the failure remain.
                        JSONArray newMessages = jsonObject.getJSONArray("messages");
                        if (newMessages.length() > 0) {
                            for (int j = 0; j < newMessages.length(); j ++) {
                                JSONObject message = newMessages.getJSONObject(j);
                                String messageUUID = message.getString("uuid");
                                int senderId = message.getInt("sender_id");
                                SessionLiveStreamMessages.StreamType streamType = SessionLiveStreamMessages.StreamType.fromShortName(message.getString("stream_type"));
                                String messageText = message.getString("message");
                                String timestamp = message.getString("timestamp");

                                String parent_uuid = message.optString("parent_uuid", null);
                                // An unknown status throws IllegalArgumentException, which the
                                // catch below handles together with JSONException.
                                SessionLiveStreamMessages.StreamStatus streamStatus = SessionLiveStreamMessages.StreamStatus.valueOf(message.getString("status").toUpperCase());

                                int visible = message.getInt("visible");
                                SessionLiveStreamMessages.addStreamMessageFromSync(context, messageUUID, senderId, streamId, messageText, streamType, timestamp, streamStatus, visible, parent_uuid);
                            }

                            // Posted only when at least one message arrived.
                            BusProvider.getInstance().post(new OnNewStreamMessageReceived(streamId));
                        }

                        // if we have not-synced messages at this point, mark them as sent
                        if (!unSentStreamMessagesIds.isEmpty()) {
                            // mark as synced
                            SessionLiveStreamMessages.setSynchronised(context, unSentStreamMessagesIds);

                            // Pending messages are marked synced only after every returned message
                            // was stored.
                            BusProvider.getInstance().post(new OnPendingStreamMessageSent(streamId));
                        }

                    } catch (JSONException | IllegalArgumentException e) {
                        Logger.e(context, TAG, "Error when reading the stream messages sync response", e);
                    }
                }

                // Receives the transport success flag even when reading the response failed.
                if (onFinishListener != null) {
                    onFinishListener.onFinish(success);
                }
            }
        }).startRequest();
    }

    /**
     * Event container for the result of a request to sync polls.
     */
    public static class OnPollsUpdated {

        public String mSessionId;

        public OnPollsUpdated (String sessionId) {
            mSessionId = sessionId;
        }
    }

    /**
     * Sync poll stream to the stream
     * @param context the context
     * @param sessionId the id of the session
     * @param onFinishListener the listener on finish
     */
    public void syncPolls(final Context context, final String sessionId, final OnFinishListener onFinishListener) {

        // get the unsent answers
        final Cursor unsyncedPolls = SessionLivePolls.getUnSentPollAnswersBySessionId(context, sessionId);

        // store the answered poll ids
        final List<Integer> unsyncedPollsIds = new ArrayList<Integer>(unsyncedPolls.getCount());

        // create the request and the payload structure for answers
        Map<String, Object> values = new HashMap<>();
        // POST when answers are pending, GET when only fetching new polls and answers.
        ApiRequest sync = ApiRequest.with(context, APIEndpoint.poll_sync.getUrl());
        JSONArray pollAnswers = new JSONArray();

        if (unsyncedPolls.getCount() > 0) {
            // build up the polls answers
            try {
                // go through each message that needs to be synced and add to
                // the collection
                int index = 0;
                while (unsyncedPolls.moveToNext()) {
                    // read the data
                    int serial = unsyncedPolls.getInt(0);
                    // Column 1 holds the answers as JSON array text. Malformed text aborts the
                    // whole sync before any request is made.
                    JSONArray answers = new JSONArray(unsyncedPolls.getString(1));
                    unsyncedPollsIds.add(serial);

                    // build up message payload
                    JSONObject message = new JSONObject();
                    message.put("poll_id", serial);
                    message.put("answers", answers);

                    // save
                    pollAnswers.put(index++, message);
                }
            } catch (JSONException e) {
                Logger.e(context, TAG, "Error when building the pollAnswers JSON payload", e);
                unsyncedPolls.close();
                // Nothing is sent, and onFinishListener is not called, in this case.
                return;
            }

        } else {
            // for polls, if there are no answer POST data, it means that we have a sync request for new data
            sync.asGet();
        }
        unsyncedPolls.close();

        values.put("answers", pollAnswers.toString());
        values.put("session_id", sessionId);

        // The sync version is kept per session id.
        sync.withVersionPrefKey(PREF_POLLS_SYNC_VERSION + sessionId).withValues(values).withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
            @Override
            public void onJsonObjectReady(boolean success, JSONObject jsonObject) {
                if (success) {
                    // result received okay
                    boolean hasUpdatedContent = false;

                    try {
                        // load and add any polls received
                        JSONArray polls = jsonObject.getJSONArray("polls");
                        if (polls.length() > 0) {
                            // we updated at least one poll
                            hasUpdatedContent = true;

                            // update the polls
                            for (int i = 0; i < polls.length(); i ++) {
                                JSONObject poll = polls.getJSONObject(i);

                                // A missing id becomes 0.
                                Integer pollId = poll.optInt("id");
                                String question = poll.optString("question");

                                SessionLivePolls.PollType pollType = null;
                                if (poll.has("type")) {
                                    // A missing type leaves pollType null. An unknown type throws
                                    // IllegalArgumentException, which the catch below handles
                                    // together with JSONException.
                                    pollType = SessionLivePolls.PollType.valueOf(poll.getString("type").toUpperCase(Locale.ROOT));
                                }

                                String options = poll.optString("options", null);
                                String added = poll.optString("added", null);
                                String results = poll.optString("results", null);
                                // -1 marks a missing user count.
                                int numUsers = poll.optInt("num_users", -1);
                                String closed = poll.optString("closed", null);
                                String open = poll.optString("open", null);

                                Boolean active = null;
                                if (poll.has("active")) {
                                    // null when absent. true only when the value reads as the
                                    // string "1"; a numeric 1 also reads as "1".
                                    active = poll.getString("active").equals("1");
                                }

                                // If "polls" is missing, the JSONException skips the answers and
                                // the marking of sent answers too.
                                SessionLivePolls.addOrUpdatePoll(context, sessionId, pollId, question, pollType, options, added, results, numUsers, open, closed, active);
                            }
                        }

                        // load and add answers received
                        JSONArray answers = jsonObject.getJSONArray("answers");
                        if (answers.length() > 0) {
                            // we updated at least one answer
                            hasUpdatedContent = true;

                            // update the poll answers
                            for (int i = 0; i < answers.length(); i++) {
                                JSONObject answer = answers.getJSONObject(i);
                                int pollId = answer.getInt("poll_id");
                                JSONArray answerArray = answer.getJSONArray("answers");

                                SessionLivePolls.updateAnswers(context, sessionId, pollId, answerArray, true);
                            }
                        }

                        // if we have not-synced answers at this point, mark them as sent
                        if (!unsyncedPollsIds.isEmpty()) {
                            // we updated at least one answer
                            hasUpdatedContent = true;

                            // mark as synced
                            SessionLivePolls.setAnswersSent(context, unsyncedPollsIds);
                        }

                        // Also true when only local answers were marked sent, so the event fires
                        // even if the server returned nothing new.
                        if (hasUpdatedContent) {
                            // we updated a poll / content, so dispatch an event
                            BusProvider.getInstance().post(new OnPollsUpdated(sessionId));
                        }

                    } catch (JSONException | IllegalArgumentException e) {
                        Logger.e(context, TAG, "Error when reading the polls sync response", e);
                    }
                }

                if (onFinishListener != null) {
                    onFinishListener.onFinish(success);
                }
            }
        }).startRequest();
    }

    /**
     * Get the internal ID of a session - or the current ID if the DataObject is null
     * @param context the context
     * @param dataObject the event's DataObject
     * @return the internal session ID
     */
    public static String getSessionIdByDataObject(Context context, DataObject dataObject) {
        String sessionId;
        // A null DataObject or serial -1 falls back to the current pid.
        if (dataObject == null || dataObject.serial() == -1) {
            sessionId = Model.getPid(context);
        } else {
            // For example, table "event" with serial 42 gives "event:::42".
            sessionId = dataObject.getTableName() + SessionLiveApi.SESSION_ID_SEPARATOR + dataObject.serial();
        }
        return sessionId;
    }

}
