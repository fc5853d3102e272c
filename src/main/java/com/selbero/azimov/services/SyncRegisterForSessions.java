/*
 * Sends a session registration (or cancellation) request for the current event. run does nothing
 * unless live_authenticate is enabled and a token is stored. When offline it shows a dialog. With
 * an expired token it refreshes first and continues on the UI thread; otherwise it continues at
 * once. reflect then resolves the configured request class and invokes its createRequest, which
 * queues the request on HttpQueue. onFinish reports failures to the user.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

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

import java.lang.reflect.Method;

public class SyncRegisterForSessions extends HttpRequest {
    protected static final String TAG = "SyncRegisterForSessions";

    /**
     * Holds the same activity as mActivity, typed as Context for the lookups in the constructor.
     */
    protected Context mContext;
    protected Activity mActivity;

    protected String mSessionName;
    protected String mEventCode;
    protected String mOriginalSerial;
    protected boolean mCancelRequest;
    protected IOnRegisterForSessionsResult mOnRegisterForSessionsResult;

    /**
     * Initiates a full sync refresh. The passed activity could stop and free its resources while the sync refresh is made.
     *
     * @param activity
     */
    public static void run(final Activity activity,
                           final String session_name,
                           final String original_serial,
                           final boolean cancel_request,
                           final IOnRegisterForSessionsResult onRegisterForSessionsResult) {

        // When either check fails, run returns with no dialog, no request and no callback.
        if (APIEndpoint.live_authenticate.isEnabled() && Sync.containsToken(activity)) {

            if (NetworkUtil.isInternetConnected(activity)) {
                long tokenExpired = Sync.getTokenExpire(activity);
                // The expiry is compared with the epoch-millisecond clock. Example: with an expiry
                // of 1000 and a current time of 1001, the token is refreshed before registering.
                if (System.currentTimeMillis() > tokenExpired) {
                    SyncRefreshTokenRequest.run(activity, new OnSyncFinishListener() {
                        @Override
                        public void onFinish(final boolean success, final int errorCode) {
                            // The refresh finishes later, possibly after the activity has closed,
                            // so the activity is checked first and the work is posted to its UI
                            // thread.
                            if (activity != null && !activity.isFinishing()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (success) {
                                            reflect(activity, session_name, original_serial, cancel_request, onRegisterForSessionsResult);
                                        } else {
                                            // Any other failure, or a 401 when authorization is
                                            // not mandatory, ends silently with no registration.
                                            if (errorCode == 401 && Settings.getBoolean("CONFIG_authorize_mandatory", false)) {
                                                activity.startActivity(new Intent(activity, AttendeeAuthentication_Activity.class));
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    reflect(activity, session_name, original_serial, cancel_request, onRegisterForSessionsResult);
                }
            } else {
                // Offline: a dialog with only a dismiss button is shown, and no request is queued.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.schedule_event_favorite_unregistered_title)
                        .setMessage(R.string.schedule_event_favorite_unregistered_message)
                        .setNegativeButton(R.string.schedule_event_favorite_unregistered_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //ignore action
                            }
                        })
                        .create().show();
            }
        }
    }

    /**
     * Builds a new SyncRegisterForSessions request by reflection so we can override @see RegisterForSessions in the app project
     *
     * @param activity
     * @param session_name
     * @param original_serial
     */
    public static void reflect(Activity activity,
                               String session_name,
                               String original_serial,
                               boolean cancel_request,
                               IOnRegisterForSessionsResult onRegisterForSessionsResult) {
        try {
            // The configured class must itself declare a static createRequest with this exact
            // signature, because getDeclaredMethod does not search superclasses.
            String configClass = Settings.getString("CONFIG_favorite_sync_registerforsessions_class",
                    "com.selbero.azimov.services.SyncRegisterForSessions");

            Class<?> cl = Util.getClassFromString(configClass);
            // The parameter types must match exactly, including primitive boolean rather than
            // Boolean.
            Method m = cl.getDeclaredMethod("createRequest",
                    Activity.class,
                    String.class,
                    String.class,
                    boolean.class,
                    IOnRegisterForSessionsResult.class
            );
            // Needed because createRequest may be private, as the default one in this class is.
            m.setAccessible(true);
            m.invoke(null, activity, session_name, original_serial, cancel_request, onRegisterForSessionsResult);

        } catch (Exception e) {
            // Failures are only printed; the caller receives no callback and no request is queued.
            e.printStackTrace();
        }
    }

    private static void createRequest(Activity activity,
                                      String session_name,
                                      String original_serial,
                                      boolean cancel_request,
                                      IOnRegisterForSessionsResult onRegisterForSessionsResult) {
        HttpQueue.addTask(new SyncRegisterForSessions(activity, session_name, original_serial, cancel_request, onRegisterForSessionsResult));
    }

    public SyncRegisterForSessions(Activity activity, String session_name, String original_serial, boolean cancel_request, IOnRegisterForSessionsResult onRegisterForSessionsResult) {
        mContext = activity;
        mActivity = activity;
        mSessionName = session_name;
        mOriginalSerial = original_serial;
        // The event code is read once, when the request is built, not when it is sent.
        mEventCode = CachePidTable.getInstance(mContext).getOriginalCodeFromPidFromPrefs(mContext);
        mCancelRequest = cancel_request;
        mOnRegisterForSessionsResult = onRegisterForSessionsResult;
    }

    @Override
    public String uri() {
        return Settings.getString("API_register_for_sessions_url");
    }

    /**
     * Only failures are handled here. A 401 shows a Crouton with the connection error text in
     * R.id.crouton_place; any other failure shows the generic error alert.
     */
    protected void onFinish(boolean success) {
        if (!success) {
            if (getResponseCode() == 401) {
                if (mContext != null)
                    Crouton.showText(mActivity, R.string.internet_connection_error, Style.ALERT, R.id.crouton_place);
            } else {
                ViewUtil.displayAlertMsgOnUI(mActivity, R.string.generic_error_msg);
            }
        }
    }

    /**
     * Receives the registration status for the session.
     */
    public interface IOnRegisterForSessionsResult {
        public void OnRefreshRegistrationStatus(boolean isRegisteredForSession);
    }
}
