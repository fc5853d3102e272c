/*
 * Refreshes the session token and stores the returned profile. run resolves a configured class by
 * reflection and calls its static createRequest(Context, OnSyncFinishListener). On any exception
 * it falls back to queueing this class. onWrite posts the refresh token and current token for
 * mPid. onRead saves the profile through SyncLoginRequest.saveProfile on success. Every outcome
 * ends in onFullyFinished, which forwards it to the listener.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.util.Util;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncRefreshTokenRequest extends XomoApiHttpRequestWithToken {

    protected static final String TAG = "SyncRefreshTokenRequest";

    private OnSyncFinishListener mOnFinishListener;

    /**
     * Create a new instance and run identifying by reflection the correct class in configuration parameters.
     * This allows for application specific changes in the library.
     *
     * @param context
     * @param onSyncFinishListener
     */
    public static void run(Context context, final OnSyncFinishListener onSyncFinishListener) {
        try {
            Class<?> cl = Util.getClassFromSettings(
                    "CONFIG_favorite_sync_refreshtoken_class",
                    SyncRefreshTokenRequest.class
            );
            // getDeclaredMethod does not search superclasses, so a configured class must declare
            // createRequest itself. invoke is given a null receiver, so the method must be static.
            Method m = cl.getDeclaredMethod("createRequest",
                    Context.class,
                    OnSyncFinishListener.class
            );
            m.invoke(null, context, onSyncFinishListener);

        } catch (Exception e) {
            e.printStackTrace();
            createRequest(context, onSyncFinishListener);
        }
    }

    private static void createRequest(Context context, final OnSyncFinishListener onSyncFinishListener) {
        HttpQueue.addTask(new SyncRefreshTokenRequest(context, onSyncFinishListener));
    }

    /**
     * Standard constructor.
     *
     * @param context
     * @param onSyncFinishListener
     */
    public SyncRefreshTokenRequest(Context context, OnSyncFinishListener onSyncFinishListener) {
        super(context);
        mOnFinishListener = onSyncFinishListener;
    }

    @Override
    public String uri() {
        return APIEndpoint.live_authenticate.getUrl();
    }

    protected Object onWrite() throws IOException {

        // Capacity 2 matches the two entries put below.
        Map<String, Object> postValues = new HashMap<String, Object>(2);
        postValues.put("refresh", Sync.getRefreshToken(mContext, mPid));
        postValues.put("token", Sync.getToken(mContext, mPid));
        return postValues;
    }

    protected void onRead(HttpURLConnection conn)
            throws IOException {

        // A non-empty error body marks a server-side failure. Its "message" field is logged when
        // the body is JSON, and the raw body otherwise.
        String errorResponse = errorResponse();
        if (TextUtils.isEmpty(errorResponse)) {
            String response = readString(conn);
            try {
                JSONObject rjson = new JSONObject(response);
                SyncLoginRequest.saveProfile(mContext, rjson, mPid);
                onFullyFinished(true, 0);
            } catch (JSONException je) {
                Log.e(TAG, "onRead()", je);
                // A success response that is not valid JSON counts as a failure, reported with
                // code 0.
                onFullyFinished(false, 0);
            }
        } else {
            try {
                JSONObject obj = new JSONObject(errorResponse);
                String message = obj.getString("message");
                Log.i(TAG, "failed=" + message);
            } catch (JSONException je) {
                Log.i(TAG, "failed=" + errorResponse);
            }
            onFullyFinished(false, 0);
        }
    }

    /**
     * Success is already reported from onRead, so only failures are reported here. The code is the
     * HTTP response code, or 0 when none was recorded.
     */
    protected void onFinish(boolean success) {
        if (!success) {
            onFullyFinished(success, getResponseCode());
        }
    }

    /**
     * With a null listener the outcome is dropped.
     */
    protected void onFullyFinished(boolean success, int errorCode) {
        if (mOnFinishListener != null) {
            mOnFinishListener.onFinish(success, errorCode);
        }
    }
}
