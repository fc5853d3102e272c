/*
 * Synchronizes the user's favorite events with the server in one of three modes chosen from
 * settings: one-way, merge, or merge on the fly. run checks that live_authenticate is enabled,
 * that a token is stored and that the device is online. It refreshes an expired token first, then
 * queues the request. uri and onWrite pick the endpoint and body for the mode. onRead replaces the
 * local favorites with the server list. Results reach the listener on the caller activity's UI
 * thread.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.NetworkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncUserEventsRequest extends XomoApiHttpRequestWithToken {

    protected static final String TAG = "SyncUserEventsRequest";

    /**
     * Null when the request is built from a non-Activity context; onFullyFinished and
     * onNetworkError then deliver nothing.
     */
    protected final Activity mActivity;

    protected OnSyncUserEventsRequest mOnSyncUserEventsRequest;

    /**
     * @param callerActivity
     * @param onSyncUserEventsRequest
     */
    public static void run(final Activity callerActivity, final OnSyncUserEventsRequest onSyncUserEventsRequest) {
        // When live_authenticate is disabled, run does nothing and calls no callback.
        if (APIEndpoint.live_authenticate.isEnabled()) {
            if (Sync.containsToken(callerActivity)) {
                if (NetworkUtil.isInternetConnected(callerActivity)) {
                    long tokenExpired = Sync.getTokenExpire(callerActivity);
                    // The expiry is in epoch milliseconds; a past expiry triggers a token refresh,
                    // and the sync is queued from the UI thread only if the refresh succeeds.
                    if (System.currentTimeMillis() > tokenExpired) {
                        SyncRefreshTokenRequest.run(callerActivity, new OnSyncFinishListener() {
                            @Override
                            public void onFinish(final boolean success, final int errorCode) {
                                if (callerActivity != null && !callerActivity.isFinishing()) {
                                    callerActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (success) {
                                                createRequest(callerActivity, onSyncUserEventsRequest);
                                            } else {
                                                // Refresh failures other than a
                                                // mandatory-authorization 401 end with no listener
                                                // callback.
                                                if (errorCode == 401 && Settings.getBoolean("CONFIG_authorize_mandatory", false)) {
                                                    callerActivity.startActivity(new Intent(callerActivity, AttendeeAuthentication_Activity.class));
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        createRequest(callerActivity, onSyncUserEventsRequest);
                    }
                } else {
                    // Offline with a token: the listener is told directly, on the calling thread,
                    // without queueing a request.
                    if (onSyncUserEventsRequest != null) {
                        onSyncUserEventsRequest.onNetworkError();
                    }
                }
            } else {
                // No token: the login screen opens only when authorization is mandatory and the
                // device is online; internetConnectedOrCrouton may show a Crouton when offline. No
                // callback is made.
                if (Settings.getBoolean("CONFIG_authorize_mandatory", false) &&
                        NetworkUtil.internetConnectedOrCrouton(callerActivity)) {
                    callerActivity.startActivity(new Intent(callerActivity, AttendeeAuthentication_Activity.class));
                }
            }
        }
    }

    public static void createRequest(Activity callerActivity, OnSyncUserEventsRequest onSyncUserEventsRequest) {
        HttpQueue.addTask(new SyncUserEventsRequest(callerActivity, onSyncUserEventsRequest));
    }

    public SyncUserEventsRequest(Context context, OnSyncUserEventsRequest onSyncUserEventsRequest) {
        super(context);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        } else {
            mActivity = null;
        }

        mOnSyncUserEventsRequest = onSyncUserEventsRequest;
    }


    /**
     * A one way request posts the favorite list to API_favorite_sync_oneway_url
     * without merging events.
     *
     * @return true only when this is a one way request
     */
    public static boolean isOneWayRequest() {
        return !TextUtils.isEmpty(Settings.getString("API_favorite_sync_oneway_url"));
    }

    /**
     * @return true only when this is a sync merge request
     */
    public static boolean isMergeRequest() {
        return APIEndpoint.favorite_sync.isEnabled();
    }

    /**
     * A merge on the fly request uses API_favorite_sync_merge_onthefly_url.
     *
     * @return true only when this is a mergeOnTheFly request
     */
    public static boolean isMergeOnTheFlyRequest() {
        return !TextUtils.isEmpty(Settings.getString("API_favorite_sync_merge_onthefly_url"));
    }

    @Override
    public String uri() {
        String uri;
        // One-way takes precedence. The merge-on-the-fly URL is used only when favorite_sync is
        // disabled. Example: with both the one-way and on-the-fly URLs set, the one-way URL wins.
        if (isOneWayRequest()) {
            uri = Settings.getString("API_favorite_sync_oneway_url");
        } else if (!isMergeRequest() && isMergeOnTheFlyRequest()) {
            uri = Settings.getString("API_favorite_sync_merge_onthefly_url");
        } else {
            uri = APIEndpoint.favorite_sync.getUrl();
        }

        // An empty URI reports failure to the listener but is still returned to the caller.
        if (TextUtils.isEmpty(uri)) {
            Logger.e(TAG, "No uri set in settings_kv (API_favorite_sync_oneway_url nor API_url_favorite_sync)");
            if (mOnSyncUserEventsRequest != null) mOnSyncUserEventsRequest.onFullyFinished(false);

        }
        return uri;
    }

    protected Object onWrite() throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Sent in every mode; merge on the fly sends only this field.
            json.put("pid", Model.getPid(mContext));

            if (isOneWayRequest()) {
                // One-way sends a plain array of serial strings.
                ArrayList<String> eventsSerialList = EventFavorites.getEventsSerial(mContext, true);
                JSONArray scheduleList = new JSONArray(eventsSerialList);
                json.put("schedule_list", scheduleList);
            } else if (isMergeRequest()) {

                // Create events array from favorites.
                JSONArray scheduleList = new JSONArray();
                Cursor cursor = EventFavorites.getAllCursor(mContext);
                while (cursor.moveToNext()) {
                    JSONObject event = new JSONObject();
                    // Get the correct serial.
                    int serial = cursor.getInt(0);

                    // The server identifies events by original serial, so each local serial is
                    // converted first.
                    event.put("id", getOriginalSerialFromSerial(serial));
                    // The stored timestamp is parsed and reformatted as ISO 8601 before sending.
                    event.put("timestamp", DateUtil.iso8601FromDateTime(DateUtil.datetime_from_iso(cursor
                            .getString(1))));
                    event.put("active", cursor.getInt(2));
                    scheduleList.put(event);
                }

                // Release memory.
                cursor.close();
                json.put("schedule_list", scheduleList);
            } else if (isMergeOnTheFlyRequest()) {
                // Merge on the fly sends no schedule list.
            }

        } catch (JSONException e) {
            // On a JSON error the body is still sent with whatever fields were already added.
            Logger.e(TAG + ".onWrite()", e.toString());
        }
        Log.i(TAG + ".onWrite()", json.toString());
        return json.toString();
    }

    /**
     * Get an original serial from a serial.
     *
     * @param serial Serial of the event we are trying to convert.
     * @return original serial of the specified event.
     */
    protected String getOriginalSerialFromSerial(int serial) {
        return Event.getOriginalSerial_from_serial(serial);
    }

    protected void onRead(HttpURLConnection conn) throws IOException {
        String response = readString(conn);
        Log.i(TAG + ".onRead()", response);
        try {
            JSONObject rjson = new JSONObject(response);
            // A missing "status" throws and lands in the catch below as a failure.
            if (rjson.getString("status").equals("success")) {
                JSONArray scheduleList = rjson.getJSONArray("schedule_list");

                // The server list replaces the local favorites.
                EventFavorites.removeAllEvents(mContext);

                // Go over the array.
                for (int i = 0, cnt = scheduleList.length(); i < cnt; i++) {
                    String originalSerial;
                    String timestamp;
                    String active;
                    JSONObject item = scheduleList.getJSONObject(i);

                    originalSerial = item.getString("id");

                    // Maps the server's original serial back to the local serial.
                    int serial = getSerialFromOriginalSerial(originalSerial);

                    if (isOneWayRequest()) {
                        EventFavorites.addEvent(mContext, serial);
                    } else if (isMergeRequest()) {
                        active = item.getString("active");
                        timestamp = item.getString("timestamp");

                        // In merge mode, active and timestamp are passed on as strings.
                        EventFavorites.updateEventFromSyncMerge(mContext, serial, active, timestamp);
                    } else if (isMergeOnTheFlyRequest()) {
                        // Merge on the fly responses are not persisted.
                    }
                }

                onFullyFinished(true);

                // The first-sync flag is cleared only after a successful response.
                PrefsGlobal.getInstance(mContext).put(
                        "SYNCTOWEB_firsttime", false);
            } else {
                onFullyFinished(false);
                String message = rjson.optString("message");
                Log.e(TAG, "failed=" + message);
            }
        } catch (JSONException je) {
            Log.e(TAG, "onRead()", je);
            onFullyFinished(false);
        }
    }

    /**
     * In here the id received from the server is an original serial, so we
     * have to convert it to serial.
     *
     * @param originalSerial Original serial retrieved from server via the JSON object.
     * @return converted serial.
     */
    protected int getSerialFromOriginalSerial(String originalSerial) {
        return Event.getSerial_from_originalSerial(originalSerial);
    }

    /**
     * Success is reported from onRead. A 401 failure counts as a plain failure; any other failure,
     * including no response code, is reported as a network error.
     */
    protected void onFinish(boolean success) {

        if (!success) {
            if (getResponseCode() == 401) {
                onFullyFinished(false);
            } else {
                onNetworkError();
            }
        }
    }

    /**
     * @param success
     */
    protected void onFullyFinished(final boolean success) {
        // The callback is posted to the UI thread only while the activity is alive; otherwise it
        // is dropped.
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mOnSyncUserEventsRequest != null) {
                        mOnSyncUserEventsRequest.onFullyFinished(success);
                    }
                }
            });
        }
    }

    /**
     * Called when a network error happens.
     */
    protected void onNetworkError() {
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mOnSyncUserEventsRequest != null) {
                        mOnSyncUserEventsRequest.onNetworkError();
                    }
                }
            });
        }
    }

    public interface OnSyncUserEventsRequest {

        public void onFullyFinished(boolean b);

        public void onNetworkError();
    }
}
