/*
 * Uploads feedback answers that are stored locally but not yet synchronized, then merges the
 * server's feedback back into local storage. getInstance builds one shared instance, possibly of a
 * subclass named in settings. sync reads pending rows from a cursor and posts them as a JSON
 * string inside the form values. On a successful reply it marks exactly the sent rows
 * synchronized, inserts any returned pid_list and schedule_list feedback, and posts change events
 * on the bus. When nothing is pending the request is switched to GET.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.FeedbackAnswers;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronizes user feedback answers
 *
 */
public class FeedbackSyncApi {


    private static final String TAG = "FeedbackSyncApi";

    protected static FeedbackSyncApi INSTANCE;


    protected FeedbackSyncApi() {
    }

    /**
     * Builds the class configured under CONFIG_class_feedback_sync_api with its no-argument
     * constructor. Any failure in lookup, creation or the cast yields a plain FeedbackSyncApi
     * instead. The first instance is cached and returned on later calls.
     */
    public static FeedbackSyncApi getInstance() {
        if(INSTANCE == null) {
            try {
                Class<?> clazz = Util.getClassFromSettings("CONFIG_class_feedback_sync_api", FeedbackSyncApi.class);
                INSTANCE = (FeedbackSyncApi) clazz.newInstance();
            } catch (Exception e) {
                INSTANCE = new FeedbackSyncApi();
            }
        }

        return INSTANCE;
    }

    public void sync(final Activity activity, final OnFinishListener onFinishListener) {

        // sync disabled, report success
        if(!isEnabled()) {
            // Disabled sync sends no request and counts as success.
            if(onFinishListener != null) {
                onFinishListener.onFinish(true);
            }
            return;
        }

        final Map<String, Object> postValues = new HashMap<>();

        final String pid = Model.getPid(activity);

        boolean hasData = false;

        JSONObject feedback = new JSONObject();
        // the uploaded rows, marked synchronised once the server has them
        final List<String[]> sentAnswers = new ArrayList<>();

        if(TextUtils.equals("event", "event")) {

            // add feedback sections
            final JSONArray allValues = new JSONArray();

            Cursor cursor = null;
            try {
                cursor = FeedbackAnswers.getUnSynchronizedItemsCursor(activity);

                // based on pid check if this is pid_list or just schedule_list
                boolean isPidList = true;

                while(cursor.moveToNext()) {

                    hasData = true;

                    JSONObject values = new JSONObject();


                    String objectId = cursor.getString(cursor.getColumnIndex("event_Serial"));
                    values.put("object_id", objectId);

                    // The rows go under pid_list only if every object_id equals the pid. For
                    // example, with pid "P1" and rows "P1" and "E7", the whole batch goes under
                    // schedule_list.
                    if(isPidList && !objectId.equals(pid)) {
                        isPidList = false;
                    }

                    values.put("question_id", cursor.getString(cursor.getColumnIndex("question_serial")));

                    final String timeStampUTC = cursor.getString(cursor.getColumnIndex("timestamp"));
                    final String timeStampISO8601;
                    // A stored timestamp that is empty or "0" is sent as the current time, while
                    // sentAnswers keeps the raw stored value.
                    if(!TextUtils.isEmpty(timeStampUTC) && !TextUtils.equals(timeStampUTC, "0")) {
                        timeStampISO8601 = DateUtil.DateBuilder.withDateUTC(timeStampUTC).getIso8601String();
                    } else {
                        timeStampISO8601 = DateUtil.DateBuilder.withDateNow().getIso8601String();
                    }
                    values.put("timestamp", timeStampISO8601);

                    final String answer = cursor.getString(cursor.getColumnIndex("ANSWER"));
                    values.put("value", answer);
                    // Each sent row records its _id, raw timestamp and answer, with a null answer
                    // becoming "". This list is what gets marked synchronized after a successful
                    // reply.
                    sentAnswers.add(new String[]{cursor.getString(cursor.getColumnIndex("_id")), timeStampUTC,
                            answer == null ? "" : answer});

                    allValues.put(values);
                }
                // The finally block checks isClosed, so the cursor is also closed when an
                // exception skips this line.
                cursor.close();

                if(allValues.length() > 0) {
                    feedback.put(isPidList ? "pid_list" : "schedule_list", allValues);
                }

            } catch (Exception e) {
                // Any failure while reading rows or building the JSON reports false, and no
                // request is sent.
                Logger.e(TAG, e);
                if(onFinishListener != null) {
                    onFinishListener.onFinish(false);
                }
                return;
            } finally {
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        // Feedback travels as a JSON string inside the form values. It is "{}" when nothing is
        // pending.
        postValues.put("feedback", feedback.toString());

        final ApiRequest.OnJsonObjectListener onApiRequestListener = new ApiRequest.OnJsonObjectListener() {

            @Override
            public void onJsonObjectReady(boolean success, JSONObject data) {

                if (success && data != null) {
                    // mark the uploaded answers as synchronized
                    FeedbackAnswers.setAllSynchronized(activity, sentAnswers);
                    try {

                        // parse feedback
                        JSONObject jsonFeedback = data.optJSONObject("feedback");
                        if(jsonFeedback != null) {
                            FeedbackAnswers.insertFeedbackByType(jsonFeedback, activity, "pid_list");
                            FeedbackAnswers.insertFeedbackByType(jsonFeedback, activity, "schedule_list");
                            BusProvider.getInstance().post(new FeedbackAnswers.OnFeedbackChanged());
                            BusProvider.getInstance().post(new FeedbackAnswers.OnRequiredFeedbackChanged());
                        }

                    } catch (JSONException e) {
                        Logger.e(TAG, e);
                        success =  false;
                    }
                } else {
                    success = false;
                }

                if (onFinishListener != null) {
                    onFinishListener.onFinish(success);
                }
            }
        };

        final ApiRequest request = ApiRequest
                .with(activity,
                        APIEndpoint.feedback_sync.getUrl());

        if (!hasData) {
            // Without pending answers the request is switched to GET but keeps the same values.
            request.asGet();
        }

        request
                .withValues(postValues)
                .withJsonObjectListener(onApiRequestListener)
                .withVersionPrefKey(SYNC_VERSION_PREF_KEY)
                .startRequest();
    }

    public boolean isEnabled() {
        return APIEndpoint.feedback_sync.isEnabled();
    }

    /**
     * Returns the same as isEnabled here. A subclass chosen in getInstance can override either
     * method.
     */
    public boolean isAutoSyncEnabled() {
        return isEnabled();
    }

    public static final String SYNC_VERSION_PREF_KEY = "FeedbackSyncApi_sync_version";

    /**
     * Returns null when no version has been stored under SYNC_VERSION_PREF_KEY.
     */
    public static String getSyncVersion(Context context) {
        Prefs prefs = Prefs.getInstance(context);
        return prefs.get(FeedbackSyncApi.SYNC_VERSION_PREF_KEY, null);
    }
}
