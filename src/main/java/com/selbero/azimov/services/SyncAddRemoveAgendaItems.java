/*
 * Sends the attendee's agenda-item changes as an authenticated JSON POST to the URL in
 * API_add_remove_agenda_items_url. run checks, in order, that the live_authenticate endpoint is
 * enabled, that a token is stored, that the device is online and whether the token has expired,
 * refreshing it through SyncRefreshTokenRequest when needed. reflect then looks up the class named
 * by a setting (this class by default) and invokes its static createRequest. createRequest shows a
 * syncing notice and adds a new instance to HttpQueue. The queued instance's HttpRequest overrides
 * set the JSON content type and log the response body. On a 401 they refresh the token and rerun
 * reflect, and the outcome reaches the caller's OnSyncFinishListener through onFullyFinished.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * POST favorites to the server and synchronize the new state
 */
@Deprecated
public class SyncAddRemoveAgendaItems extends HttpRequest {

    /**
     * Tag derived from the class name.
     */
    protected static final String TAG = SyncAddRemoveAgendaItems.class
            .getSimpleName();

    // load these from global prefs
    protected String mEventCode;

    /**
     * The same Activity as mActivity, held as a Context for the pid-table and database lookups.
     */
    protected Context mContext;

    /* List of sent serial */
    protected ArrayList<Integer> mSentSerials = new ArrayList<Integer>();

    /**
     * Receives the final outcome in onFullyFinished, always with error code 0. It is called there
     * without a null check, so it must be non-null.
     */
    protected OnSyncFinishListener mOnFinishListener;

    protected Activity mActivity;

    /**
     * When true, crouton and alert messages are suppressed, but listener callbacks still happen.
     */
    protected boolean mSilent;

    public SyncAddRemoveAgendaItems(Activity activity,
            OnSyncFinishListener onFinishListener, boolean silent) {
        super();
        mContext = activity;
        mActivity = activity;
        mOnFinishListener = onFinishListener;
        // The event code is resolved once, at construction, from the cached pid table.
        mEventCode = CachePidTable.getInstance(mContext)
                .getOriginalCodeFromPidFromPrefs(mContext);
        mSilent = silent;

    }

    public static void run(final Activity activity,
            final OnSyncFinishListener onFinishListener, final boolean silent) {

        // With the authentication endpoint disabled, the listener is told false with code 0 at
        // once and no request is made.
        if (!APIEndpoint.live_authenticate.isEnabled()) {
            onFinishListener.onFinish(false, 0);
            return;
        }

        // verify if there is an account
        if (!Sync.containsToken(activity)) {

            // if user can not use app with out an account show him the login
            // form
            if (Settings.getBoolean(
                    "CONFIG_authorize_mandatory", false)) {
                // The login screen opens only when the authorization setting is on and the
                // connectivity helper reports the device online.
                if (NetworkUtil.internetConnectedOrCrouton(activity)) {
                    activity.startActivity(new Intent(activity,
                            AttendeeAuthentication_Activity.class));
                }
            }

            // Returns without calling onFinishListener, unlike the other early exits in this
            // method.
            return;
        }

        // internet sniff...
        if (!NetworkUtil.isInternetConnected(activity)) {
            // Silent mode hides the notice, but the listener still receives false with code 0.
            if (!silent) {
                Crouton.showText(activity,
                        R.string.sync_internet_connection_required,
                        Style.ALERT);
            }
            onFinishListener.onFinish(false, 0);
            return;
        }

        // check expire token
        long tokenExpires = Sync.getTokenExpire(activity);
        // The expiry is compared in epoch milliseconds. A missing expiry reads as 0, so it always
        // takes the refresh branch first.
        if (System.currentTimeMillis() > tokenExpires) {
            SyncRefreshTokenRequest.run(activity, new OnSyncFinishListener() {
                public void onFinish(final boolean success, final int errorCode) {
                    // The refresh callback can arrive after the activity has gone. In that case
                    // nothing happens, and the listener is not called.
                    if (activity != null && !activity.isFinishing()) {

                        // Execute Runnable on the UI-Thread
                        activity.runOnUiThread(new Runnable() {
                            // Posted to the UI thread because the follow-up shows croutons and
                            // starts activities.
                            public void run() {

                                // After a successful refresh, reflect is called directly rather
                                // than run, so the token and connectivity checks are not repeated.
                                if (success) {
                                    SyncAddRemoveAgendaItems.reflect(
                                            activity,
                                            onFinishListener, silent);
                                } else if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

                                    // if user can not use app with out an
                                    // account show him the login form
                                    if (Settings
                                            .getBoolean(
                                                    "CONFIG_authorize_mandatory",
                                                    false)) {
                                        // The login screen opens only for a 401 with mandatory
                                        // authorization. Any other refresh failure ends without
                                        // notifying the listener.
                                        activity.startActivity(new Intent(
                                                activity,
                                                AttendeeAuthentication_Activity.class));
                                    }
                                }
                            }
                        });
                    }
                }

            });
        } else {
            // The token is still valid, so the request is dispatched directly.
            reflect(activity, onFinishListener, silent);
        }
    }

    private static void reflect(Activity activity,
            OnSyncFinishListener onFinishListener, boolean silent) {
        try {
            // The class comes from a setting and falls back to this class, which lets another
            // class supply its own createRequest.
            Class<?> classToRun = Util
                    .getClassFromSettings(
                            "CONFIG_favorite_sync_addremoveagendaitems_class",
                            SyncAddRemoveAgendaItems.class);

            // The lookup needs an exact signature: Activity, OnSyncFinishListener and primitive
            // boolean (Boolean.TYPE), so a method taking a boxed Boolean would not match.
            // getDeclaredMethod also finds non-public methods.
            Method method = classToRun.getDeclaredMethod("createRequest",
                    new Class[] { Activity.class, OnSyncFinishListener.class,
                            Boolean.TYPE });

            // The receiver is null because createRequest is static; silent is autoboxed and
            // unboxed by invoke.
            method.invoke(null, new Object[] { activity, onFinishListener,
                    silent });

        } catch (Exception e) {
            // Any lookup or invocation failure, including an exception thrown inside
            // createRequest, is only printed, and the listener is not notified.
            e.printStackTrace();
        }
    }

    private static void createRequest(Activity activity,
            OnSyncFinishListener onFinishListener, boolean silent) {
        if (!silent) {
            // The info crouton appears before queuing, while the request is still pending.
            Crouton.showText(activity, R.string.syncing, Style.INFO);
        }
        // A fresh instance is queued for each dispatch, so the request's state is never reused
        // across retries.
        HttpQueue.addTask(new SyncAddRemoveAgendaItems(activity,
                onFinishListener, silent));
    }

    @Override
    public String uri() {
        // The URL is read from Settings each time the request is built.
        return Settings.getString("API_add_remove_agenda_items_url");
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
        super.onSendHeaders(conn);
        // Declares the body as JSON after the base class has set its headers.
        conn.setRequestProperty("Content-Type", "application/json");
        return false;
    }

    @Override
    protected void onRead(HttpURLConnection conn) throws IOException {
        // The body is read and logged only when errorResponse() is empty; it is not parsed.
        String err = errorResponse();

        if (TextUtils.isEmpty(err)) {
            final String response = readString(conn);
            Log.i("SyncAddRemoveAgendaItems.onRead()", response);
        }
    }

    @Override
    protected void onFinish(final boolean success) {

        // Only failures are handled here; results are reported in onFullyFinished.
        if (!success) {

            // A 401 means the server rejected the token. The token is refreshed, and reflect
            // queues a new instance with the same listener and silent flag.
            if (getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {

                SyncRefreshTokenRequest.run(mActivity,
                        new OnSyncFinishListener() {
                            public void onFinish(final boolean success,
                                    final int errorCode) {
                                if (mActivity != null
                                        && !mActivity.isFinishing()) {

                                    // Execute Runnable on the UI-Thread
                                    mActivity.runOnUiThread(new Runnable() {
                                        public void run() {

                                            if (success) {
                                                SyncAddRemoveAgendaItems.reflect(
                                                        mActivity,
                                                        mOnFinishListener,
                                                        mSilent);

                                            } else if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                                // On this path, a refresh that also returns 401
                                                // always opens the login screen, without checking
                                                // CONFIG_authorize_mandatory as run does.
                                                mActivity
                                                        .startActivity(new Intent(
                                                                mActivity,
                                                                AttendeeAuthentication_Activity.class));
                                            }
                                        }
                                    });
                                }
                            }
                        });

            } else {
                // general error
                if (!mSilent) {
                    // Any other failure shows a connection-error alert unless silent.
                    ViewUtil.displayAlertMsgOnUI(mActivity,
                            R.string.internet_connection_error);
                }
            }
        }

    }

    protected void onFullyFinished(final boolean success) {

        // The listener is called on the current thread, before the UI runnable is posted.
        mOnFinishListener.onFinish(success, 0);

        if (mActivity != null && !mActivity.isFinishing()) {

            // Execute Runnable on the UI-Thread
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // A failure shows a generic error crouton unless silent; success shows nothing
                    // here.
                    if (!success) {
                        if (!mSilent) {
                            Crouton.showText(mActivity,
                                    R.string.generic_error_msg, Style.ALERT);
                        }
                    }
                }
            });
        }
    }

    /**
     * Joins the sent serials with commas and marks the matching EventFavorites rows for the
     * current pid as synchronised = 1. For example, serials [3, 7, 9] give "3,7,9".
     */
    protected void markSentEventsAsSynced() {
        final StringBuilder sentSerialsCSV = new StringBuilder();
        for (Integer serial : mSentSerials) {
            // A comma is added only before the second and later items, so the list never starts
            // with one.
            if (sentSerialsCSV.length() != 0) {
                sentSerialsCSV.append(",");
            }
            sentSerialsCSV.append(serial);
        }
        // The pid is bound as a query argument, while the serial list is placed into the SQL text.
        UserData.getInstance(mContext)
                .getdb()
                .execSQL(
                        "UPDATE EventFavorites SET synchronised = 1 WHERE serial IN ("
                                + sentSerialsCSV.toString()
                                + ") AND pid = ? ",
                        new String[] { Model.getPid(mContext) });
    }
}
