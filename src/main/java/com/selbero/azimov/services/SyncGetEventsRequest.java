/*
 * Queues a GET request to the URL in API_events_url and logs the response body it receives. An
 * error response or a 401 goes to onFullyFinished(false), and other failures go to onNetworkError.
 * Both of these post their work to the activity's UI thread, and only while the activity is not
 * finishing.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;

@Deprecated
public class SyncGetEventsRequest extends HttpRequest {

    /**
     * This log tag is not used in the code shown; onRead logs under its own literal tag.
     */
    private static final String TAG = "SyncGetEventsRequest";

    /**
     * Context
     */
    protected Context mContext;

    /**
     * Reference on activity
     */
    protected final Activity mActivity;

    /**
     * Builds a new request and hands it to HttpQueue, so each call sends a separate GET.
     */
    public static void run(Activity activity) {
        HttpRequest r = new SyncGetEventsRequest(activity);
        HttpQueue.addTask(r);
    }

    /**
     * Create instance
     *
     * @param context Context
     */
    public SyncGetEventsRequest(Activity context) {
        mContext = context;
        mActivity = context;
    }

    @Override
    protected String writeMethod() {
        // Overrides the method the base request writes, so this request is sent as a GET.
        return "GET";
    }

    @Override
    public String uri() {
        return Settings.getString("API_events_url");
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection c) throws IOException {
        super.onSendHeaders(c);
        c.setRequestProperty("Content-Type", "application/json");
        return false;
    }

    @Override
    protected void onRead(HttpURLConnection c) throws IOException {
        // error
        String errorResponse = errorResponse();
        // The body is read and logged only when errorResponse is empty; otherwise the request
        // counts as failed.
        if(TextUtils.isEmpty(errorResponse)) {
            String json = readString(c);
            // read off the UI thread
            Log.i("SyncGetEventsRequest.onRead()",json);

        } else {
            // error response
            onFullyFinished(false);
        }
    }

    @Override
    protected void onFinish(boolean success) {
        if(!success) {
            // Only a 401 is treated as an authentication failure; every other unsuccessful finish
            // is handled as a network error.
            if(getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // authentication issue
                onFullyFinished(false);
            } else {
                onNetworkError();
            }
        }
    }

    /**
     * Called once the full async task has finished
     * @param success true if the sync is fully successful
     */
    protected void onFullyFinished(final boolean success) {
        // The null and isFinishing checks stop work from being posted to an activity that is going
        // away.
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }

    /**
     * Called on a network error
     */
    protected void onNetworkError() {
        // This uses the same activity guard as onFullyFinished.
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }


}
