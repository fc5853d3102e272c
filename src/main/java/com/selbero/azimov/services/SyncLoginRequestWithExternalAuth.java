/*
 * Builds the POST body for a login that uses an external user id and token kept in PrefsGlobal,
 * and queues the request on HttpQueue through run. getPostValues picks one of two bodies depending
 * on whether a token is already stored for the inherited mPid. With no token it sends the SSO id
 * and external token. With a token it sends that token plus a merge_ids entry. Completion and
 * network errors go straight to the OnSyncLoginRequest callback.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.text.TextUtils;

import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles SSO login with external authentication data
 */
public class SyncLoginRequestWithExternalAuth extends SyncLoginRequest {
    protected static final String TAG = "XomoAuthRequest";

    /*
     * Separates the SSO prefix from the external user id in the SSO id.
     */
    private final static String SSO_PREFIX_SEPARATOR = ":::";
    /**
     * Set once per request and placed in front of the separator and the external user id.
     */
    private final String mSsoPrefix;

    /**
     * Initialize a new login request with external authentication data
     */
    private SyncLoginRequestWithExternalAuth(String ssoPrefix, Activity mainActivity, OnSyncLoginRequest onSyncLoginRequest) {
        super(mainActivity, onSyncLoginRequest);
        mSsoPrefix = ssoPrefix;
    }

    /**
     * Initialize a new login request with external authentication data and send it.
     */
    public static void run(String ssoPrefix, Activity mainActivity, OnSyncLoginRequest onSyncLoginRequest) {
        HttpQueue.addTask(new SyncLoginRequestWithExternalAuth(ssoPrefix, mainActivity, onSyncLoginRequest));
    }

    @Override
    protected Map<String, Object> getPostValues() {

        Map<String, Object> postValues = new HashMap<String, Object>();

        String userId = PrefsGlobal.getInstance(mContext).get("external_user_id", "");
        String userToken = PrefsGlobal.getInstance(mContext).get("external_token", "");
        String currentToken = Sync.getToken(mContext, mPid);

        // Example: prefix "fb" with stored user id "42" gives "fb:::42"; when no external_user_id
        // is stored, the default "" gives "fb:::".
        String ssoId = mSsoPrefix + SSO_PREFIX_SEPARATOR + userId;

        // No stored token means a fresh SSO login; otherwise the SSO identity is sent for merging
        // into the account that owns the current token.
        if (TextUtils.isEmpty(currentToken)) {
            postValues.put("sso_id", ssoId);
            postValues.put("sso_token", userToken);
            postValues.put("pid", mPid);
        } else {
            postValues.put("token", currentToken);
            try {
                JSONObject mergeIdsJSON = new JSONObject();
                // A single-entry object mapping the SSO id to the external token. If put throws,
                // merge_ids is left out but the token is still sent.
                mergeIdsJSON.put(ssoId, userToken);
                postValues.put("merge_ids", mergeIdsJSON.toString());
            } catch (JSONException e) {
                Logger.e("XomoAuthRequest", e);
            }
        }
        return postValues;
    }

    @Override
    protected void onFullyFinished(boolean success, String toastMessage, int errorCode) {
        // toastMessage and errorCode are dropped; the callback always receives 0 as its code.
        mOnSyncLoginRequest.onFullyFinished(success, 0);
    }

    @Override
    protected void onNetworkError() {
        mOnSyncLoginRequest.onNetworkError();
    }
}
