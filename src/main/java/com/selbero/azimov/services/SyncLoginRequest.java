package com.selbero.azimov.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.R;
import com.selbero.azimov.exceptions.AccountException;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.model.EventbaseUser;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request used to log a user in to the Sync API.
 */
public class SyncLoginRequest extends XomoApiHttpRequest {
    protected static final String TAG = SyncLoginRequest.class.getSimpleName();
    protected static final String TOKEN_SALT = "TOKEN_SALT_PLACEHOLDER";
    protected final Context mContext;
    private final Activity mActivity;
    protected OnSyncLoginRequest mOnSyncLoginRequest;
    protected SharedPreferences mDefaultPrefs;
    protected String mUsername;
    protected String mPassword;
    private ProgressDialog mLoginDialog;
    protected boolean mSilent;

    /**
     * The OnSyncLoginRequest is what will be informed when the
     * HttpRequest is finished, finished means it has success or failed.
     */
    public interface OnSyncLoginRequest {
        void onFullyFinished(boolean success, int status);

        void onNetworkError();
    }

    /**
     * A constructor for instantiating the class without login credentials.
     *
     * @param activity            - parent activity
     * @param onSyncLoginRequest  - listener informed when the request has finished
     */
    public SyncLoginRequest(Activity activity, OnSyncLoginRequest onSyncLoginRequest) {
        // Builds a request with no credentials. Username and password stay null, so the posted map
        // carries null values for user and pass.
        mContext = activity;
        mActivity = activity;
        mOnSyncLoginRequest = onSyncLoginRequest;
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * A constructor for instantiating the class when doing a login.
     *
     * @param activity            - parent activity
     * @param onSyncLoginRequest  - listener informed when the request has finished
     * @param username            - username of user
     * @param password            - password of user
     * @param silent              - whether to display a dialogue
     */
    public SyncLoginRequest(Activity activity, OnSyncLoginRequest onSyncLoginRequest, String username, String password, boolean silent) {
        this(activity, onSyncLoginRequest);
        mUsername = username;
        mPassword = password;
        // Indeterminate and not cancelable by the user. It is dismissed only in onFullyFinished or
        // onNetworkError.
        mLoginDialog = new ProgressDialog(activity);
        mLoginDialog.setTitle("");
        mLoginDialog.setMessage(activity.getString(R.string.login_check));
        mLoginDialog.setIndeterminate(true);
        mLoginDialog.setCancelable(false);
        mSilent = silent;
        if (!silent) {
            mLoginDialog.show();
        }
    }

    /**
     * Static method for running a HttpRequest that invokes the request if necessary
     * internet is available.
     *
     * @param activity  - parent activity
     * @param request - listener informed when the request has finished
     * @param username  - username of user
     * @param password  - password of user
     * @param silent    - whether to display a dialogue
     */
    public static void run(Activity activity, OnSyncLoginRequest request, String username, String password, Boolean silent) {
        // The reflected parameter types use Boolean.class, so createRequest must take a boxed
        // Boolean. silent is unboxed on the offline path, so it must be non-null.
        if (NetworkUtil.isInternetConnected(activity)) {
            Reflect.BuildClass.withClassNameSetting("CONFIG_favorite_sync_login_class")
                    .setDefaultClassName(SyncLoginRequest.class)
                    .setParameterTypes(Activity.class,
                    OnSyncLoginRequest.class,
                    String.class,
                    String.class,
                    Boolean.class)
                    .setParameters(activity, request, username, password, silent)
                    .runMethod("createRequest");
        } else
            if (!silent) {
            Crouton.showText(activity, R.string.internet_connection_error, Style.ALERT, R.id.crouton_place);
        }
    }

    /**
     * Creates a new HttpRequest and adds it to the HttpQueue for processing.
     * <p/>
     * This method is called using reflection.
     *
     * @param activity          - parent activity
     * @param listener          - the OnSyncLoginRequest that is informed when the request
     *                          has finished
     * @param username          - username of user
     * @param password          - password of user
     * @param silent            - whether to display a dialogue
     */
    public static void createRequest(Activity activity, OnSyncLoginRequest listener, String username, String password,
                                     Boolean silent) {
        // silent must be non-null, because it is unboxed here.
        HttpRequest request = new SyncLoginRequest(activity, listener, username, password, silent.booleanValue());
        HttpQueue.addTask(request);
    }

    @Override
    public String uri() {
        // With no token stored for this pid, the request goes to the authenticate endpoint. Once a
        // token exists, the same credentials go to add_identity instead.
        return TextUtils.isEmpty(Sync.getToken(mContext, mPid)) ? APIEndpoint.live_authenticate.getUrl() : APIEndpoint.add_identity.getUrl();
    }

    @Override
    protected Object onWrite() throws IOException {

        return getPostValues();
    }

    /**
     * The values that will be posted to the Sync API
     *
     * @return - values that will be posted
     */
    protected Map<String, Object> getPostValues() {
        // A capacity of 3 rounds up to a table of 4 with a threshold of 3 (4 × 0.75), so the three
        // entries fit without a resize.
        Map<String, Object> postValues = new HashMap<String, Object>(3);
        postValues.put("user", mUsername);
        postValues.put("pass", mPassword);
        postValues.put("pid", Model.getPid(mContext));

        return postValues;
    }

    @Override
    protected void onRead(HttpURLConnection conn) throws IOException {

        final String errorMsg = errorResponse();
        if (TextUtils.isEmpty(errorMsg)) {

            String jsonString = readString(conn);

            try {
                JSONObject json = new JSONObject(jsonString);

                // The username is stored before saveProfile runs. If saveProfile then throws, the
                // username stays saved while the login is reported as failed.
                PrefsGlobal.getInstance(mContext).put("Sync_username", mUsername);
                saveProfile(mContext, json, mPid);

                onFullyFinished(true);

            } catch (JSONException ex) {
                Log.e(TAG, "onRead()", ex);
                onFullyFinished(false);
            }
        } else {

            try {
                // The error body may be JSON with a "message" field or plain text. Either way it
                // is only logged, and the user sees the generic login error.
                JSONObject json = new JSONObject(errorMsg);
                final String errorMessage = json.getString("message");

                Log.i(TAG, "failed=" + errorMessage);
            } catch (JSONException ex) {
                Log.i(TAG, "failed=" + errorMsg);
            }
            onFullyFinished(false);
        }

    }

    /**
     * Saves the token and profile data from a login response.
     *
     * @throws org.json.JSONException
     */
    public static void saveProfile(Context context, JSONObject json, final String pid)
            throws org.json.JSONException {
        // token, seconds, refresh and user.id are required; a missing one throws JSONException
        // before anything is persisted. profile, permissions, roles and modules are optional.
        String token = json.getString("token");
        int seconds = json.getInt("seconds");
        // For example, seconds = 3600 gives an expiry of now + 3,600,000 ms.
        long tokenExpires = System.currentTimeMillis() + (seconds * 1000L);
        String refreshToken = json.getString("refresh");

        JSONObject user = json.getJSONObject("user");
        long userId = user.getLong("id");

        JSONObject profile = user.optJSONObject("profile");
        boolean profileExists = false;
        boolean isShareMyScheduleEnabled = false;
        if (profile != null) {
            profileExists = profile.optBoolean("populated", false);
            JSONObject data = profile.optJSONObject("data");
            if (data != null) {
                // The flag is read as a string, and only "1" enables it. A missing profile or data
                // leaves it false.
                isShareMyScheduleEnabled = data.optString("share_my_schedule", "0").equals("1");
            }
        }

        // optString returns "" when the key is absent, so the stored permissions and roles are
        // never null.
        String permissions = json.optString("permissions");

        String roles = json.optString("roles");

        // if there are roles given, add them as tags
        if (!TextUtils.isEmpty(roles)) {
            // roles is a string holding a JSON array, e.g. "[\"speaker\",\"staff\"]". Each element
            // becomes a role tag. Tags are added before the preferences are committed, so a later
            // JSONException leaves the tags added but no token saved.
            JSONArray rolesJsonArray = new JSONArray(roles);
            for (int i = 0; i < rolesJsonArray.length(); i++) {
                UrbanAirship.addRoleTag(context, rolesJsonArray.getString(i));
            }

        }

        // save userid with the EventbaseAccount
        EventbaseUser eUser = EventbaseUser.getInstance();
        try {
            // An AccountException is only logged; the token is still saved.
            eUser.getEventbaseAccount().setUserId(userId);
        } catch (AccountException e) {
            Logger.e(TAG, e.getMessage());
        }

        // All values are staged on one editor and written by the single commit at the end. Nothing
        // persists if an exception is thrown before it.
        SharedPreferences.Editor edit = Sync.getSharedPrefs(context, pid).edit()
                .putString("Sync_token", token)
                .putLong(Sync.PREF_USER_ID, userId)
                .putLong("Sync_token_expires", tokenExpires)
                .putString("Sync_refresh_token", refreshToken)
                .putString("Sync_user_permissions", permissions)
                .putString("Sync_user_roles", roles)
                .putBoolean("Sync_user_profile_exists", profileExists);

        // ICEBREAKER

        String secretIcebreakerWord = "";

        // Each level is checked with has(). A missing module or secret stores the empty default,
        // replacing any earlier secret word.
        if (json.has("modules")) {
            JSONObject modules = json.getJSONObject("modules");

            if (modules.has("game")) {
                JSONObject game = modules.getJSONObject("game");

                if (game.has("secret")) {
                    secretIcebreakerWord = game.getString("secret");
                }
            }
        }

        edit.putString("pref_secret_word", secretIcebreakerWord);
        edit.putBoolean("Sync_user_share_my_schedule_enabled", isShareMyScheduleEnabled);

        edit.commit();
    }

    /**
     * Success is reported from onRead. Here a 401 counts as a failed login, and any other failure
     * counts as a network error.
     */
    @Override
    protected void onFinish(boolean success) {
        if (!success) {
            if (getResponseCode() == 401) {
                onFullyFinished(false);

            } else {
                onNetworkError();
            }
        }
    }

    protected void onFullyFinished(final boolean success) {
        onFullyFinished(success, null, 0);
    }

    /**
     * A null toastMessage picks the default success or failure text. status is passed through
     * unchanged. The listener is always called, even when silent, after the dialog is dismissed.
     * Success shows a crouton; failure shows an alert whose title is the text.
     */
    protected void onFullyFinished(final boolean success, final String toastMessage, final int status) {

        Util.runOnUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                if (mLoginDialog.isShowing()) {
                    mLoginDialog.dismiss();
                }

                if (!mSilent) {
                    String text = toastMessage;
                    if (text == null) {
                        if (success) {
                            text = mContext.getString(R.string.Login_successful);
                        } else {
                            text = mContext.getString(R.string.login_password_error);
                        }
                    }
                    if (success) {
                        Crouton.showText(mActivity, text, Style.INFO, R.id.crouton_place);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(text);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }

                // mOnSyncLoginRequest must be non-null.
                mOnSyncLoginRequest.onFullyFinished(success, status);
            }
        });
    }

    /**
     * No message is shown here. The listener decides how to report the network error.
     */
    protected void onNetworkError() {
        Util.runOnUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                if (mLoginDialog.isShowing()) {
                    mLoginDialog.dismiss();
                }

                mOnSyncLoginRequest.onNetworkError();
            }
        });
    }
}
