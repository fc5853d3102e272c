/*
 * Loads notes for the stored original pid by queuing a request to the API_get_notes_url setting
 * with that pid appended. run checks its preconditions in order: a configured URL, live
 * authentication enabled, a stored token, connectivity, and token expiry, refreshing an expired
 * token before continuing. reflect then resolves the request class named by a setting (this class
 * by default) and calls its static createRequest, which shows a syncing notice unless silent and
 * queues the request. A 401 failure refreshes the token and retries through reflect with the same
 * listener and silent flag, which keeps suppressing the notices and alerts.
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

@Deprecated
public class SyncGetNotes extends HttpRequest {

	protected static final String TAG = SyncGetNotes.class.getSimpleName();

	protected Context mContext;
	protected Activity mActivity;
	protected OnSyncFinishListener mOnFinishListener;
	protected boolean mSilent;

	/**
	 * Read in the constructor from CachePidTable and appended to the URL, so each retry instance
	 * reads it again.
	 */
	protected String mOriginalPid;

	public static void run(final Activity activity, final OnSyncFinishListener onFinishListener, final boolean silent) {

		// With no notes URL configured nothing happens at all, and the listener is not called.
		if (!TextUtils.isEmpty(Settings.getString("API_get_notes_url"))) {

			// If live authentication is disabled the listener gets (false, 0) at once.
			if (APIEndpoint.live_authenticate.isEnabled()) {
				// Without a stored token the authentication screen opens and the listener is not
				// called.
				if (Sync.containsToken(activity)) {
					// Offline, the listener gets (false, 0), with a notice only when not silent.
					if (NetworkUtil.isInternetConnected(activity)) {
						long tokenExpires = Sync.getTokenExpire(activity);
						// Expiry is an epoch-millisecond time: with expiry 5000 and now 5001, the
						// token is refreshed before the request.
						if (System.currentTimeMillis() > tokenExpires) {
							// if current time > token expiry time then request a refreshed token
							SyncRefreshTokenRequest.run(activity, new OnSyncFinishListener() {
								@Override
								public void onFinish(final boolean success, final int errorCode) {
									if (activity != null && !activity.isFinishing()) {
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// A successful refresh skips the checks above and
												// goes straight to reflect; a 401 from the refresh
												// opens the authentication screen.
												if (success) {
													reflect(activity, onFinishListener, silent);

												} else if (errorCode == 401) {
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
						onFinishListener.onFinish(false, 0);
					}
				} else {
					activity.startActivity(new Intent(activity, AttendeeAuthentication_Activity.class));
				}
			} else {
				onFinishListener.onFinish(false, 0);
			}

		}
	}

	/**
	 * The third parameter type is boolean.class, so invoke unboxes the silent argument; any
	 * exception is only printed and no request is queued.
	 */
	private static void reflect(Activity activity, OnSyncFinishListener onFinishListener, boolean silent) {
		try {
			String configClass = Settings.getString("CONFIG_favorite_sync_getnotes_class",
					SyncGetNotes.class.getCanonicalName());
			Class<?> requestClass = Util.getClassFromString(configClass);
			Method createRequestMethod = requestClass.getDeclaredMethod("createRequest", Activity.class,
					OnSyncFinishListener.class, boolean.class);
			createRequestMethod.invoke(null, activity, onFinishListener, silent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void createRequest(Activity activity, OnSyncFinishListener onFinishListener, boolean silent) {
		HttpRequest request = new SyncGetNotes(activity, onFinishListener, silent);
		if (!silent) {
			ViewUtil.showCroutonInfo(activity, R.string.syncing);
		}
		HttpQueue.addTask(request);
	}

	public SyncGetNotes(Activity activity, OnSyncFinishListener onFinishListener, boolean silent) {
		mContext = activity;
		mActivity = activity;
		mOnFinishListener = onFinishListener;
		CachePidTable db = CachePidTable.getInstance(mContext);
		mOriginalPid = db.getOriginalCodeFromPidFromPrefs(mContext);
		mSilent = silent;
	}

	@Override
	public String uri() {
		// Plain concatenation: a base of notes/ and a pid of abc give notes/abc, so the base must
		// end where the pid belongs.
		return Settings.getString("API_get_notes_url") + mOriginalPid;
	}

	@Override
	protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
		super.onSendHeaders(conn);
		conn.setRequestProperty("Content-Type", "application/json");

		return false;
	}

	@Override
	protected void onRead(HttpURLConnection conn) throws IOException {
		final String errorMsg = errorResponse();
		// The body is read only when errorResponse is empty.
		if (TextUtils.isEmpty(errorMsg)) {
			readString(conn);
		}
	}


	@Override
	protected void onFinish(boolean success) {
		if (!success) {
			// A 401 refreshes the token and re-enters reflect; any other failure shows a
			// connection alert unless silent.
			if (getResponseCode() == 401) {
				SyncRefreshTokenRequest.run(mActivity, new OnSyncFinishListener() {
					@Override
					public void onFinish(final boolean success, final int errorCode) {
						if (mActivity != null && !mActivity.isFinishing()) {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (success) {
										reflect(mActivity, mOnFinishListener, mSilent);

									} else if (errorCode == 401) {
										mActivity.startActivity(new Intent(mActivity, AttendeeAuthentication_Activity.class));
									}
								}
							});
						}
					}
				});
			} else {
				if (!mSilent) {
					ViewUtil.displayAlertMsgOnUI(mActivity, R.string.internet_connection_error);
				}
			}
		}
	}

	protected void onFullyFinished(final boolean success) {

		if (mOnFinishListener != null) {
			// The listener hears the result on the calling thread, before the UI hop, always with
			// error code 0.
			mOnFinishListener.onFinish(success, 0);
		}
		if (mActivity != null && !mActivity.isFinishing()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The generic error notice appears only for a failure when not silent.
					if (!success && !mSilent) {
						ViewUtil.showCroutonAlert(mActivity, R.string.generic_error_msg);
					}
				}
			});
		}
	}

}
