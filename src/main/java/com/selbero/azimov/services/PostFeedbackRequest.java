/*
 * Sends feedback answers in an HTTP request whose whole payload travels in the query string. The
 * constructor builds a JSON document of answers, event id and device id, URL-encodes it, and
 * appends it with cid and pid to the configured feedback URL. Headers add a JSON content type and
 * basic auth, and onWrite sends no body. onRead calls onSuccess only when the response has no
 * error field and a success field that parses to true; every other response reported to onRead
 * ends in onFailure.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.util.Log;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.userData.FeedbackAnswer;
import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.FeedbackViewGroup;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends feedback answers to the feedback api
 */
public class PostFeedbackRequest extends HttpRequest {

    private static String TAG = PostFeedbackRequest.class.getSimpleName();
    private Context mContext;
    private FeedbackViewGroup.FeedbackResultListener mListener;
    private String mUrl;
    private String mObjectId;
    private ArrayList<FeedbackAnswer> mAnswers;

    public PostFeedbackRequest(Context context, final String objectId, ArrayList<FeedbackAnswer> answers, FeedbackViewGroup.FeedbackResultListener listener) {
        super();
        mContext = context;
        mObjectId = objectId;
        mAnswers = answers;
        mListener = listener;
        // The json parameter stays empty if UTF-8 encoding is reported as unsupported.
        String jsonParam = "";
        try {
            // buildJsonDoc reads mAnswers, mObjectId and mContext, so those fields must be
            // assigned before this call.
            jsonParam = URLEncoder.encode(buildJsonDoc(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        mUrl = Settings.getString("feedback_api_url") + "&cid=" + Settings.getString("cid") + "&pid=" + Model.getPid(mContext) + "&json=" + jsonParam;
    }

    @Override
    protected void onFinish(boolean success) {
        if (!success) {
            // Only a failed request is reported here; a successful one is reported from onRead.
            mListener.onFailure(0, null);
        }
    }

    @Override
    public String uri() {
        return mUrl;
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection cnx)
            throws IOException {
        super.onSendHeaders(cnx);
        cnx.setRequestProperty("Content-Type", "application/json");
        set_basic_auth(cnx, Settings.getString("feedback_http_auth_username"), Settings.getString("feedback_http_auth_password"));
        return false;
    }

    @Override
    protected Object onWrite() throws IOException {
        Log.i(TAG, "onWrite");
        return null;
    }

    protected String buildJsonDoc() {
        String jsonDoc = null;

        final JSONObject object = new JSONObject();
        try {
            JSONObject datObject = new JSONObject();

            for (FeedbackAnswer answer : mAnswers) {
                // Answers are keyed by question serial as a string, for example serial 12 becomes
                // "12". A repeated serial keeps the last answer.
                datObject.put(String.valueOf(answer.getQuestionSerial()), answer.getAnswer());
            }

            object.put("data", datObject);
            object.put("event", String.valueOf(mObjectId));
            // The device's unique id identifies the user in the document.
            object.put("user", Util.deviceUniqueId(mContext));

            jsonDoc = object.toString();

        } catch (final JSONException e) {
            e.printStackTrace();
        }

        return jsonDoc;
    }

    @Override
    protected void onRead(HttpURLConnection cnx) throws IOException {
        String jsonReceived = readString(cnx);
        if (jsonReceived.length() > 0) {
            JSONObject jso;
            try {
                jso = new JSONObject(jsonReceived);
            } catch (JSONException e) {
                e.printStackTrace();
                mListener.onFailure(0, null);
                return;
            }
            try {
                // getString throws when the field is absent, which counts as no error. If the
                // field is present with any value, it is treated as a failure.
                String error = jso.getString("error");
                if (error != null) {
                    mListener.onFailure(0, null);
                    return;
                }
            } catch (final JSONException e) {
                // no error field in the response
            }

            try {
                final String success = jso.getString("success");

                if (DataUtil.isStringEmpty(success)) {
                    mListener.onFailure(0, null);
                } else {
                    // Boolean.parseBoolean accepts only "true", ignoring case; a value such as "1"
                    // or "yes" ends in onFailure.
                    if (Boolean.parseBoolean(success)) {
                        mListener.onSuccess();
                    } else {
                        mListener.onFailure(0, null);
                    }
                }
            } catch (final JSONException e) {
                e.printStackTrace();
                mListener.onFailure(0, null);
            }
        } else {
            // An empty response body is reported as a failure.
            mListener.onFailure(0, null);
        }
    }
}
