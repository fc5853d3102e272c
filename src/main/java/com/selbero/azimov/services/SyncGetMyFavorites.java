package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.IOnProgressDialogListener;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

/**
 * Handles fetching of attendee's favorites from the api endpoint
 */
@Deprecated
public class SyncGetMyFavorites extends HttpRequest {
    /**
     * Runs a request to get the my favorites
     *
     * @param activity Need a reference to auth screen
     */
    public static void run(final Activity activity, final IOnProgressDialogListener progressDialogListener) {
        // Only when the favorites endpoint is configured
        if(!TextUtils.isEmpty(Settings.getString("API_get_my_favorites_url"))) {
            // Authentication requires to be enabled
            if (!APIEndpoint.live_authenticate.isEnabled()) {
                // finish init listener to release resources
                if (progressDialogListener != null) {
                    // With auth disabled the dialog is finished and nothing is fetched. An empty
                    // URL, checked above, skips even this.
                    progressDialogListener.finishOnUI();
                }
                return;
            }

            // Check session tokens
            if (!Sync.containsToken(activity)) {
                // need to show the attendee auth activity
                if (NetworkUtil.internetConnectedOrCrouton(activity)) {
                    // The login screen opens only when online; this path leaves the progress
                    // listener unfinished.
                    activity.startActivity(new Intent(activity, AttendeeAuthentication_Activity.class));
                }
            } else {
                // we have a token - make sure the access token is live
                if(NetworkUtil.isInternetConnected(activity)) {
                    final long expires = Sync.getTokenExpire(activity);
                    // Expiry is in epoch milliseconds; the token is refreshed only once the
                    // current time has passed it.
                    if (System.currentTimeMillis() > expires) {
                        // refresh
                        SyncRefreshTokenRequest.run(activity, new OnSyncFinishListener() {
                            @Override
                            public void onFinish(final boolean success, final int errorCode) {
                                // The refresh callback can arrive after the activity has closed;
                                // the retry is then dropped.
                                if (activity != null && !activity.isFinishing()) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // We have network still
                                            if (success) {
                                                reflect(activity, progressDialogListener);
                                            } else if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                                // Only a 401 from the refresh opens login. Other
                                                // refresh failures finish the progress listener.
                                                activity.startActivity(new Intent(activity, AttendeeAuthentication_Activity.class));
                                            } else if (progressDialogListener != null) {
                                                progressDialogListener.finishOnUI();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // make the requests
                        reflect(activity, progressDialogListener);
                    }
                } else if (progressDialogListener != null) {
                    progressDialogListener.finishOnUI();
                }
            }
        }
    }

    /**
     * Create an instance using reflection
     *
     * @param activity Activity that needs this
     */
    private static void reflect(Activity activity, IOnProgressDialogListener progressDialogListener) {
        try {
            // The class name can be overridden in settings. The class it names must declare its
            // own static createRequest(Activity, IOnProgressDialogListener), because
            // getDeclaredMethod does not look at inherited methods.
            String clsName = Settings.getString("CONFIG_favorite_sync_getmyfavorites_class", "com.selbero.azimov.services.SyncGetMyFavorites");
            Class<?> cls1 = Util.getClassFromString(clsName);

            Method m = cls1.getDeclaredMethod("createRequest",
                    Activity.class,
                    IOnProgressDialogListener.class);

            // The null target requires a static method. Any reflection or creation failure is only
            // printed, so no request is queued and the dialog stays open.
            m.invoke(null, activity, progressDialogListener);
        } catch(Exception e) {
            //Unable to reflect classes
            e.printStackTrace();
        }
    }

    /**
     * Create a request to get my favorites
     */
    private static void createRequest(Activity activity, IOnProgressDialogListener progressDialogListener) {
        // create request
        HttpRequest r = new SyncGetMyFavorites(activity, progressDialogListener);
        // starts the request processor
        HttpQueue.addTask(r);
    }

    /**
     * Log identifier
     */
    protected static final String TAG = "SyncGetMyFavorites";

    /**
     * Context
     */
    protected Context mContext;

    /**
     * The reference to the activity adding - may be null
     */
    protected Activity mActivity;

    /**
     * The progress dialog listener - to call in {@link #onFullyFinished(boolean)}
     */
    protected IOnProgressDialogListener mProgressDialogListener;

    /**
     * The event original code
     */
    protected String mOriginalCode;

    /**
     * Create instance
     *
     * @param context Context
     */
    public SyncGetMyFavorites(Activity context, IOnProgressDialogListener progressDialogListener) {
        // The original code field is not assigned here and stays null.
        mContext = context;
        mActivity = context;
        mProgressDialogListener = progressDialogListener;
    }

    @Override
    public String uri() {
        return Settings.getString("API_get_my_favorites_url");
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
        // The body is read only when there is no error response; an error response finishes the
        // progress dialog via onFullyFinished.
        if(TextUtils.isEmpty(errorResponse)) {
            String json = readString(c);
            // read off the UI thread
            Log.i("SyncGetMyFavorites.onRead()",json);
            onFullyFinished(true);
        } else {
            // error response
            onFullyFinished(false);
        }
    }

    @Override
    protected void onFinish(boolean success) {
        if(!success) {
            // A 401 refreshes the token and, on success, rebuilds the request; this instance does
            // not finish the dialog on that path.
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
                                        // The retried request carries the same progress listener,
                                        // so that request finishes the dialog instead.
                                        reflect(mActivity, mProgressDialogListener);
                                    } else if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                        mActivity.startActivity(new Intent(mActivity, AttendeeAuthentication_Activity.class));
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                // other failure - still stop loading on the progress dialog
                Util.runOnUiThread(mActivity, new Runnable() {
                    @Override
                    public void run() {
                        // On non-401 failures the dialog is finished without checking whether the
                        // activity is finishing.
                        if (mProgressDialogListener != null) {
                            mProgressDialogListener.finishOnUI();
                        }
                    }
                });
            }
        }
    }

    /**
     * Called once the full async task has finished
     * @param success true if the sync is fully successful
     */
    protected void onFullyFinished(final boolean success) {
        // When the activity is null or finishing, finishOnUI is skipped.
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialogListener != null) {
                        mProgressDialogListener.finishOnUI();
                    }
                }
            });
        }
    }


}
