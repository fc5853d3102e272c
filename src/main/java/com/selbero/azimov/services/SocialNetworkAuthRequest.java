package com.selbero.azimov.services;

import android.app.Activity;
import android.text.TextUtils;

import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.MathUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialNetworkAuthRequest extends SyncLoginRequest {

	/** Log tag. */
	protected static final String TAG = "SocialNetworkAuthRequest";

	private SocialNetworkAuthRequest(Activity context, OnSyncLoginRequest onLogAttemptOver) {
		super(context, onLogAttemptOver);
	}

	/**
	 * Runs a new Login to Social Network.
	 * 
	 * @param context
	 * @param onLogAttemptOver
	 */
	public static void run(Activity context, OnSyncLoginRequest onLogAttemptOver) {
		HttpQueue.addTask(new SocialNetworkAuthRequest(context, onLogAttemptOver));
	}

	@Override
	protected Map<String, Object> getPostValues() {
		Map<String, Object> postValues = new HashMap<String, Object>(4);

		final String socialNetworkId = PrefsGlobal.getInstance(mContext).get("Sync_social_network_id", "");
		/*
		 * we make an md5 from the social network id in order to compare with
		 * the server social network id token
		 */
		final String socialNetworkToken = MathUtil.md5(socialNetworkId + "SSO_SALT_PLACEHOLDER");
		String token = Sync.getToken(mContext, mPid);

		/*
		 * If we do not have any AccessToken for this Social Network we will go
		 * on the server in order to get one. If this social network is already
		 * existing the server will immediate return an AccessToken otherwise it
		 * will create an attendee and tie it to this social network. We add the
		 * pid for the rare cases where we came from the "add PID" feature
		 */
		if (TextUtils.isEmpty(token)) {
			postValues.put("sso_id", socialNetworkId);
			postValues.put("sso_token", socialNetworkToken);
			postValues.put("pid", mPid);
		} else {
			/*
			 * If we have already an AccessToken we want to link it with the
			 * social network from the server we can simply do it using the
			 * below method.
			 */
			postValues.put("token", token);
			try {
				JSONObject mergeIdsJSON = new JSONObject();
				mergeIdsJSON.put(socialNetworkId, socialNetworkToken);
				postValues.put("merge_ids", mergeIdsJSON.toString());
			} catch (JSONException e) {
				Logger.e(TAG, e);
			}
		}

		return postValues;
	}

	@Override
	protected void onFullyFinished(boolean success, String msg, int errorCode) {
		mOnSyncLoginRequest.onFullyFinished(success, 0);
	}

	@Override
	protected void onNetworkError() {
		mOnSyncLoginRequest.onNetworkError();
	}

}
