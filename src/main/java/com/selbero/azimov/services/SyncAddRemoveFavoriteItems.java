/*
 * Sends the attendee's favorite-item changes as an authenticated JSON POST to the URL in
 * API_add_remove_favorite_items_url. run stops quietly when that URL setting is empty, then checks
 * the endpoint, the stored token, connectivity and token expiry, refreshing the token through
 * SyncRefreshTokenRequest when it has expired. reflect resolves a class from a name held in
 * settings and invokes its static createRequest, which shows a syncing notice and queues a new
 * instance on HttpQueue. After a 401, the queued request refreshes the token and reruns reflect.
 * Every use of the listener is null-checked, so callers may pass null.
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
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

/**
 * POST favorites to the server and synchronize the new state
 */
public class SyncAddRemoveFavoriteItems extends HttpRequest {

    /**
     * Tag derived from the class name.
     */
    protected static final String TAG = SyncAddRemoveFavoriteItems.class
            .getSimpleName();

    // load these from global preferences
    protected String mEventCode;

    /**
     * The same Activity as mActivity, held as a Context for the pid-table lookup.
     */
    protected Context mContext;

    /**
     * May be null; each call site checks for that before use.
     */
    protected OnSyncFinishListener mOnFinishListener;

    protected Activity mActivity;

    /**
     * When true, crouton and alert messages are suppressed.
     */
    protected boolean mSilent;

    public SyncAddRemoveFavoriteItems(Activity activity,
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

        // The same key as uri(). An empty or missing URL ends the call before any check, and the
        // listener is not called.
        final String url = Settings
                .getString("API_add_remove_favorite_items_url");
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // With the authentication endpoint disabled, a non-null listener gets false with code 0.
        if (!APIEndpoint.live_authenticate.isEnabled()) {
            if (onFinishListener != null) {
                onFinishListener.onFinish(false, 0);
            }
            return;
        }

        // verify if there is an account
        if (!Sync.containsToken(activity)) {
            // With no stored token, the login screen always opens, regardless of connectivity or
            // settings, and the listener is not called.
            activity.startActivity(new Intent(activity,
                    AttendeeAuthentication_Activity.class));

            return;
        }

        // internet sniff...
        if (!NetworkUtil.isInternetConnected(activity)) {
            // Silent mode hides the alert, but a non-null listener still gets false with code 0.
            if (!silent) {
                ViewUtil.showCroutonAlert(activity,
                        R.string.sync_internet_connection_required);
            }
            if (onFinishListener != null) {
                onFinishListener.onFinish(false, 0);
            }
            return;
        }

        // check expire token
        long tokenExpires = Sync.getTokenExpire(activity);
        // A missing expiry reads as 0 and is therefore always past, so the token is refreshed
        // before dispatch.
        if (System.currentTimeMillis() > tokenExpires) {
            SyncRefreshTokenRequest.run(activity, new OnSyncFinishListener() {
                @Override
                public void onFinish(final boolean success, final int errorCode) {
                    // The callback may outlive the activity. When the activity is finishing,
                    // nothing follows, and the listener is not called.
                    if (activity != null && !activity.isFinishing()) {

                        // Execute Runnable on the UI-Thread
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // After a successful refresh, the request is dispatched directly
                                // without repeating run's checks.
                                if (success) {
                                    SyncAddRemoveFavoriteItems.reflect(activity,
                                            onFinishListener, silent);
                                } else if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    // A 401 from the refresh always opens the login screen. Other
                                    // refresh failures end without notifying the listener.
                                    activity.startActivity(new Intent(activity,
                                            AttendeeAuthentication_Activity.class));

                                }
                            }
                        });
                    }
                }
            });

        } else {
            // The token is still valid, so the request is dispatched now.
            reflect(activity, onFinishListener, silent);
        }
    }

    private static void reflect(Activity activity,
            OnSyncFinishListener onFinishListener, boolean silent) {
        try {
            // Defaults to the fully qualified name of this class, so the method lookup below
            // resolves here unless the setting names another class.
            final String classToRunFromSettings = Settings
                    .getString(
                            "CONFIG_favorite_sync_addremovefavoriteitems_class",
                            "com.selbero.azimov.services.SyncAddRemoveFavoriteItems");
            Class<?> classToRun = Util
                    .getClassFromString(classToRunFromSettings);

            // createRequest is not public, so look it up among the declared methods
            Method method = classToRun.getDeclaredMethod("createRequest", new Class[] {
                    Activity.class, OnSyncFinishListener.class, Boolean.TYPE });

            // The receiver is null because createRequest is static; silent is autoboxed for
            // invoke.
            method.invoke(null, new Object[] { activity, onFinishListener,
                    silent });

        } catch (Exception e) {
            // Any lookup or invocation failure is only printed, and the listener is not notified.
            e.printStackTrace();
        }
    }

    private static void createRequest(Activity activity,
            OnSyncFinishListener onFinishListener, boolean silent) {
        if (!silent) {
            // Shows the syncing notice before the request is queued.
            ViewUtil.showCroutonInfo(activity, R.string.syncing);
        }
        // Each dispatch queues a new instance with the given listener and silent flag.
        HttpQueue.addTask(new SyncAddRemoveFavoriteItems(activity,
                onFinishListener, silent));
    }

    @Override
    public String uri() {
        // The same settings key that run checks for emptiness.
        return Settings.getString("API_add_remove_favorite_items_url");
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
        super.onSendHeaders(conn);
        // Declares the POST body as JSON after the base headers are set.
        conn.setRequestProperty("Content-Type", "application/json");
        return false;
    }

    @Override
    protected void onRead(HttpURLConnection conn) throws IOException {
        // The body is read and logged only when errorResponse() is empty.
        String err = errorResponse();

        if (TextUtils.isEmpty(err)) {
            final String response = readString(conn);
            Log.i("SyncAddRemoveFavoriteItems.onRead()", response);
        }
    }

    @Override
    protected void onFinish(final boolean success) {

        // Only failures are handled; the outcome reaches the listener through onFullyFinished.
        if (!success) {

            // A 401 triggers a token refresh; on success, reflect queues a new request with the
            // stored listener and silent flag.
            if (getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {

                SyncRefreshTokenRequest.run(mActivity,
                        new OnSyncFinishListener() {
                            @Override
                            public void onFinish(final boolean success,
                                    final int errorCode) {
                                if (mActivity != null
                                        && !mActivity.isFinishing()) {

                                    // Execute Runnable on the UI-Thread
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (success) {
                                                SyncAddRemoveFavoriteItems
                                                        .reflect(mActivity,
                                                                mOnFinishListener,
                                                                mSilent);

                                            } else if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                                // A refresh that also returns 401 opens the login
                                                // screen.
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

            } else if (!mSilent) {
                // Non-401 failures show a connection-error alert unless silent.
                ViewUtil.displayAlertMsgOnUI(mActivity,
                        R.string.internet_connection_error);
            }
        }

    }

    protected void onFullyFinished(final boolean success) {

        // Reports the result with code 0 when a listener was supplied.
        if (mOnFinishListener != null) {
            mOnFinishListener.onFinish(success, 0);
        }

        if (mActivity != null && !mActivity.isFinishing()) {

            // Execute Runnable on the UI-Thread
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The error crouton needs both a failure and non-silent mode.
                    if (!success && !mSilent) {
                        Crouton.showText(mActivity, R.string.generic_error_msg,
                                Style.ALERT);
                    }
                }
            });
        }
    }
}
