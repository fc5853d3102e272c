/*
 * Sends a request to the URL in the API_user_event_context_url setting with a JSON content type
 * and logs the response body. run proceeds only when live authentication is enabled: with a stored
 * token and connectivity it refreshes an expired token first, then uses reflect to resolve the
 * configured request class (this class by default) and call its static createRequest, which queues
 * the request on HttpQueue. Without a token, the login screen opens only when
 * CONFIG_authorize_mandatory is true and the connectivity check passes. onFinish splits failures
 * into a 401 path and a network-error path, each posting to the activity's UI thread.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

public class SyncGetUserEventContextRequest extends HttpRequest {
    protected static final String TAG = SyncGetUserEventContextRequest.class.getSimpleName();
    protected Context mContext;
    private final Activity mActivity;
    protected OnSyncFinishListener mOnFinishListener;

    public static void run(final Activity activity, final OnSyncFinishListener onFinishListener) {
        // With live authentication disabled, run does nothing.
        if (APIEndpoint.live_authenticate.isEnabled()) {
            if (Sync.containsToken(activity)) {
                // With a token but no connection, nothing is queued and no callback runs.
                if (NetworkUtil.isInternetConnected(activity)) {

                    long tokenExpires = Sync.getTokenExpire(activity);
                    // Expiry is in epoch milliseconds: expiry 5000 against now 5001 means a
                    // refresh comes first.
                    if (System.currentTimeMillis() > tokenExpires) {
                        // if current time > token expiry time then request a refreshed token
                        SyncRefreshTokenRequest.run(activity, new OnSyncFinishListener() {
                            @Override
                            public void onFinish(final boolean success, final int errorCode) {
                                if (activity != null && !activity.isFinishing()) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // After a successful refresh the request is created
                                            // via reflect; a 401 refresh failure opens login only
                                            // when CONFIG_authorize_mandatory is true, and other
                                            // refresh failures do nothing.
                                            if (success) {
                                                reflect(activity, onFinishListener);

                                            } else if (errorCode == 401) {
                                                // Code 401 means that the user needs to log in again
                                                // only redirect if login is mandatory
                                                if (Settings.getBoolean("CONFIG_authorize_mandatory", false)) {
                                                    // Redirect to login page
                                                    activity.startActivity(new Intent(activity, AttendeeAuthentication_Activity.class));
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        reflect(activity, onFinishListener);
                    }
                }
            } else {
                // only redirect if login is mandatory
                if (Settings.getBoolean("CONFIG_authorize_mandatory", false)) {
                    // The login screen opens only if this connectivity check returns true.
                    if (NetworkUtil.internetConnectedOrCrouton(activity)) {
                        activity.startActivity(new Intent(activity, AttendeeAuthentication_Activity.class));
                    }
                }
            }
        }
    }

    /**
     * The resolved class must itself declare a static createRequest(Activity,
     * OnSyncFinishListener); any exception is only printed and nothing is queued.
     */
    private static void reflect(Activity activity, OnSyncFinishListener onFinishListener) {
        try {
            String configFavoriteSyncClassGetUserEventContext = Settings.getString("CONFIG_favorite_sync_getusereventcontext_class",
                    SyncGetUserEventContextRequest.class.getCanonicalName());
            Class<?> SyncLoginRequestClass = Util.getClassFromString(configFavoriteSyncClassGetUserEventContext);
            Method syncLoginRequest_createRequest = SyncLoginRequestClass.getDeclaredMethod("createRequest", Activity.class, OnSyncFinishListener.class);
            syncLoginRequest_createRequest.invoke(null, activity, onFinishListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void createRequest(Activity activity, OnSyncFinishListener onFinishListener) {
        HttpQueue.addTask(new SyncGetUserEventContextRequest(activity, onFinishListener));
    }

    public SyncGetUserEventContextRequest(Activity activity, OnSyncFinishListener onFinishListener) {
        mContext = activity;
        mActivity = activity;
        mOnFinishListener = onFinishListener;
    }

    @Override
    public String uri() {
        return Settings.getString("API_user_event_context_url");
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
        super.onSendHeaders(conn);
        // Set after super so it replaces any Content-Type the base class added.
        conn.setRequestProperty("Content-Type", "application/json");

        return false;
    }

    @Override
    protected void onRead(HttpURLConnection conn) throws IOException {

        final String errorMsg = errorResponse();
        // An error response skips the body and goes to onFullyFinished(false).
        if (TextUtils.isEmpty(errorMsg)) {

            String jsonString = readString(conn);

            Log.i("SyncGetUserEventContextRequest.onRead()", jsonString);
        } else {
            onFullyFinished(false);
        }

    }

    @Override
    protected void onFinish(boolean success) {
        if (!success) {
            // No token refresh happens here: a 401 goes to onFullyFinished(false), other failures
            // go to onNetworkError, and success does nothing.
            if (getResponseCode() == 401) {
                onFullyFinished(false);
            } else {
                onNetworkError();
            }
        }
    }

    protected void onFullyFinished(final boolean success) {
        // Guarded so nothing is posted to a finishing activity.
        if (mActivity != null && !mActivity.isFinishing()) {

            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                }

            });
        }
    }

    protected void onNetworkError() {
        if (mActivity != null && !mActivity.isFinishing()) {

            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                }

            });
        }
    }

}
