/*
 * Sends the attendee's add-or-remove-notes request to the endpoint set in
 * API_add_remove_notes_url. run checks, in order, that the endpoint is set, that live
 * authentication is enabled, that a token is stored, that the device is online and whether the
 * token has expired, refreshing it first if needed. reflect then calls the static createRequest of
 * a class named in settings, which builds an instance and queues it on HttpQueue. On a 401 the
 * instance refreshes the token and repeats the whole path through reflect. onFullyFinished reports
 * the result to the listener.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

/**
 * Use to add or remove notes to the attendees agenda
 *
 */
@Deprecated
public class SyncAddRemoveNotes extends HttpRequest {
    public static void run(final Activity activity, final OnSyncFinishListener onFinishListener, final boolean silent) {
        // If the URL setting is empty, run does nothing at all and the listener is never called.
        if(!TextUtils.isEmpty(Settings.getString("API_add_remove_notes_url"))) {
            if (!APIEndpoint.live_authenticate.isEnabled()) {
                if(onFinishListener != null) {
                    // finish init listener to release resources
                    onFinishListener.onFinish(false, 0);
                }
            } else if (!Sync.containsToken(activity)) {
                // Without a stored token the login screen opens and the listener is not called, so
                // a caller waiting on it gets no answer on this path.
                activity.startActivity(new Intent(activity, AttendeeAuthentication_Activity.class));
            } else if (NetworkUtil.isInternetConnected(activity)) {
                long expires = Sync.getTokenExpire(activity);
                // The token counts as expired once the current epoch milliseconds pass the stored
                // expiry. For example, expiry 1000 with a current time of 1001 takes the refresh
                // branch.
                if (System.currentTimeMillis() > expires) {
                    // Refresh token
                    SyncRefreshTokenRequest.run(activity, new OnSyncFinishListener() {
                        @Override
                        public void onFinish(final boolean success, final int errorCode) {
                            // The refresh result is acted on only through the UI thread, and it is
                            // dropped if the activity is finishing. In that case no request is
                            // queued and the listener is not called.
                            if (activity != null && !activity.isFinishing()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (success) {
                                            reflect(activity, onFinishListener, silent);
                                        } else if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                            activity.startActivity(new Intent(activity, AttendeeAuthentication_Activity.class));
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    reflect(activity, onFinishListener, silent);
                }
            } else {
                if (!silent) {
                    ViewUtil.showCroutonAlert(activity, R.string.sync_internet_connection_required);
                }
                if (onFinishListener != null) {
                    onFinishListener.onFinish(false, 0);
                }
            }
        }
    }

    /**
     * Create an instance using reflection
     *
     * @param activity Activity that needs this
     * @param onFinishListener callback on finish
     */
    private static void reflect(Activity activity, OnSyncFinishListener onFinishListener, boolean silent) {
        try {
            // The class name defaults to this class, so a different class can be set in settings.
            // That class must declare a static createRequest(Activity, OnSyncFinishListener,
            // boolean). Any lookup or invoke failure is caught below and only printed, which
            // leaves the request unqueued and the listener uncalled.
            String clsName = Settings.getString("CONFIG_favorite_sync_addremovenotes_class", "com.selbero.azimov.services.SyncAddRemoveNotes");
            Class<?> cls1 = Util.getClassFromString(clsName);

            Method m = cls1.getDeclaredMethod("createRequest",
                    Activity.class,
                    OnSyncFinishListener.class,
                    boolean.class);

            // The receiver is null because createRequest is static.
            m.invoke(null, activity, onFinishListener, silent);
        } catch(Exception e) {
            //Unable to reflect classes
            e.printStackTrace();
        }
    }

    /**
     * Create a request to add or remove notes
     */
    private static void createRequest(Activity activity, OnSyncFinishListener onFinishListener, boolean silent) {
        // create request
        HttpRequest r = new SyncAddRemoveNotes(activity, onFinishListener, silent);
        // starts the request processor
        if (!silent) {
            // The info crouton is shown before queueing, so it appears even if the request later
            // fails.
            ViewUtil.showCroutonInfo(activity, R.string.syncing);
        }
        // Queueing returns at once, and the request is carried out later by HttpQueue.
        HttpQueue.addTask(r);
    }

    /**
     * Log identifier
     */
    protected static final String TAG = "SyncAddRemoveNotes";

    /**
     * Context
     */
    protected Context mContext;

    /**
     * The reference to the activity adding - may be null
     */
    protected Activity mActivity;

    /**
     * On finish listener - may be null
     */
    protected OnSyncFinishListener mOnFinishListener;

    /**
     * The event original code
     */
    protected String mOriginalPid;

    /**
     * Silent or not
     */
    protected boolean mSilent;

    /**
     * Create instance
     *
     * @param context Context
     */
    public SyncAddRemoveNotes(Activity context, OnSyncFinishListener onFinishListener, boolean silent) {
        mContext = context;
        mActivity = context;
        mOnFinishListener = onFinishListener;
        // The original code is read from CachePidTable preferences once, when the request is
        // built, so a later change to it does not affect a request that is already queued.
        mOriginalPid = CachePidTable.getInstance(mContext).getOriginalCodeFromPidFromPrefs(mContext);
        mSilent = silent;
    }

    @Override
    public String uri() {
        // This reads the same setting that run checked, so it can change if the settings change
        // between run and sending.
        return Settings.getString("API_add_remove_notes_url");
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection c) throws IOException {
        super.onSendHeaders(c);
        // The JSON content type is set after the superclass headers, so it replaces any
        // Content-Type the superclass set.
        c.setRequestProperty("Content-Type", "application/json");
        return false;
    }

    @Override
    protected void onRead(HttpURLConnection c) throws IOException {
        // The body is read only when there is no error response, and the text that is read is not
        // kept.
        String message = errorResponse();
        if(TextUtils.isEmpty(message)) {
            readString(c);
        }
    }

    @Override
    protected void onFinish(boolean success) {
        if(!success) {
            // On a 401 the token is refreshed. On success, reflect builds a fresh request with the
            // same listener and silent flag, so the whole send is repeated.
            if(getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Refresh the token
                SyncRefreshTokenRequest.run(mActivity, new OnSyncFinishListener() {
                    @Override
                    public void onFinish(final boolean success, final int errorCode) {
                        if (mActivity != null && !mActivity.isFinishing()) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (success) {
                                        reflect(mActivity, mOnFinishListener, mSilent);
                                    } else if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                        mActivity.startActivity(new Intent(mActivity, AttendeeAuthentication_Activity.class));
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                // Other failures show a connection error alert, but only when the request is not
                // silent.
                if (!mSilent) {
                    ViewUtil.displayAlertMsgOnUI(mActivity, R.string.internet_connection_error);
                }
            }
        }
    }

    /**
     * Called once the full async task has finished
     * @param success true if the sync is fully successful
     */
    protected void onFullyFinished(boolean success) {
        // Callback
        if (mOnFinishListener != null) {
            // The listener receives errorCode 0 and is called on the caller's thread, before the
            // UI-thread alert is posted.
            mOnFinishListener.onFinish(success, 0);
        }

        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The generic error crouton appears only on failure in non-silent mode.
                    if (!success && !mSilent) {
                        ViewUtil.showCroutonAlert(mActivity, R.string.generic_error_msg);
                    }
                }
            });
        }
    }
}
