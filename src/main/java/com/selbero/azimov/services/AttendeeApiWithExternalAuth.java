/*
 * Puts an external login step in front of the inherited username/password login. When global prefs
 * already hold an external token, login skips the credentials and goes straight to
 * authorizeInXomoAPI. Otherwise the parent login runs, and its doLogin passes the credentials to
 * the subclass's doLoginWithExternalAuth. On success, doLogin stores the returned ids in prefs and
 * then authorizes. Subclasses supply the SSO prefix and the external login call.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.PrefsGlobal;

/**
 * Extends AttendeeApiWithUsernamePassword and add the external authentication layer
 * YOU NEED TO IMPLEMENT YOUR OWN doLoginWithExternalAuth(...) which must
 *  return a user id and a user token after login has been successful
 *
 */
public abstract class AttendeeApiWithExternalAuth extends AttendeeApiWithUsernamePassword {


    @Override
    public void login(FragmentActivity activity, OnFinishListener onFinishListener) {
        // Only the presence of the key is checked, not its value, so even an empty stored token
        // skips the credential step.
        if (PrefsGlobal.getInstance(activity).contains("external_token")) {
            authorizeInXomoAPI(activity, onFinishListener);
        } else {
            super.login(activity, onFinishListener);
        }
    }

    @Override
    protected void doLogin(final Activity activity, final String username, String password, final OnFinishListener onFinishListener) {
        doLoginWithExternalAuth(activity, username, password, new OnLoginWithExternalAuthFinishListener() {
            @Override
            public void onFinish(Boolean success, String userId, String userToken) {
                // A null Boolean counts as failure and is passed to the listener unchanged.
                if (success != null && success) {
                    // These are written before authorizing, so a later login call finds
                    // external_token and goes directly to authorizeInXomoAPI.
                    PrefsGlobal.getInstance(activity).put("external_username", username);
                    PrefsGlobal.getInstance(activity).put("external_user_id", userId);
                    PrefsGlobal.getInstance(activity).put("external_token", userToken);
                    authorizeInXomoAPI(activity, onFinishListener);
                } else {
                    onFinishListener.onFinish(success);
                }
            }
        });
    }

    /**
     * Validate the tokens into our API
     * @param activity
     * @param onFinishListener
     */
    protected void authorizeInXomoAPI(Activity activity, final OnFinishListener onFinishListener) {
        SyncLoginRequestWithExternalAuth.run(getSsoPrefix(), activity, new SyncLoginRequest.OnSyncLoginRequest() {
            @Override
            public void onFullyFinished(boolean success, int httpResponseCode) {
                onFinishListener.onFinish(success);
            }

            @Override
            public void onNetworkError() {
                // A network error is reported as false, like a failed authorization.
                onFinishListener.onFinish(false);
            }
        });
    }

    protected abstract String getSsoPrefix();

    /**
     * Implementations report the user id and token through onFinishListener, which this class then
     * stores.
     */
    protected abstract void doLoginWithExternalAuth(Activity activity, String username, String password, final OnLoginWithExternalAuthFinishListener onFinishListener);

    public interface OnLoginWithExternalAuthFinishListener {
        void onFinish(Boolean success, String userId, String userToken);
    }
}
