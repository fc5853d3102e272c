/*
 * Fetches a GET endpoint whose URL comes from the API_user_registered_sessions_url setting,
 * sending a JSON content type, and logs the response body. run hands off to reflect, which
 * resolves the request class named by a setting (this class by default) and calls its static
 * createRequest, which puts a new instance on HttpQueue. When the request fails with 401, onFinish
 * starts a token refresh and, if that succeeds, goes through reflect again with the same listener;
 * a refresh that itself fails with 401 opens the authentication screen.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.util.Util;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

@Deprecated
public class SyncGetMyRegisteredEventSessions extends HttpRequest {

	protected static final String TAG = SyncGetMyRegisteredEventSessions.class.getSimpleName();

	public static final String PREF_USER_REGISTERED_SESSIONS = "PREF_USER_REGISTERED_SESSIONS";

	protected Context mContext;
	/**
	 * Kept so callbacks can post work to its UI thread and restart the flow after a token refresh.
	 */
	protected final Activity mActivity;
	protected OnSyncFinishListener mOnFinishListener;

	public static void run(Activity activity, OnSyncFinishListener onFinishListener) {

		reflect(activity, onFinishListener);
	}

	/**
	 * getDeclaredMethod looks only at methods the resolved class declares itself, so a configured
	 * class needs its own createRequest(Activity, OnSyncFinishListener); the null receiver works
	 * because that method is static. Any exception is only printed, and nothing is queued.
	 */
	private static void reflect(Activity activity, OnSyncFinishListener onFinishListener) {
		try {
			String configClass = Settings.getString("CONFIG_favorite_sync_getmyregisteredeventsessions_class",
					SyncGetMyRegisteredEventSessions.class.getCanonicalName());
			Class<?> requestClass = Util.getClassFromString(configClass);
			Method createRequestMethod = requestClass.getDeclaredMethod("createRequest", Activity.class,
					OnSyncFinishListener.class);
			createRequestMethod.invoke(null, activity, onFinishListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void createRequest(Activity activity, OnSyncFinishListener onFinishListener) {
		HttpQueue.addTask(new SyncGetMyRegisteredEventSessions(activity, onFinishListener));
	}

	public SyncGetMyRegisteredEventSessions(Activity activity, OnSyncFinishListener onFinishListener) {
		mContext = activity;
		mActivity = activity;
		mOnFinishListener = onFinishListener;
	}

	@Override
	protected String writeMethod() {
		return "GET";
	}

	@Override
	public String uri() {
		return Settings.getString("API_user_registered_sessions_url");
	}

	@Override
	protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
		super.onSendHeaders(conn);
		// Set after super so this value replaces any Content-Type the base class added.
		conn.setRequestProperty("Content-Type", "application/json");

		return false;
	}

	@Override
	protected void onRead(HttpURLConnection conn) throws IOException {

		final String errorMsg = errorResponse();
		// A non-empty error response skips reading the body and goes to onFullyFinished(false).
		if (TextUtils.isEmpty(errorMsg)) {

			String jsonString = readString(conn);
			Log.i("SyncGetMyRegisteredEventSessions.onRead()", jsonString);

		} else {
			onFullyFinished(false);
		}
	}


	@Override
	protected void onFinish(boolean success) {
		// Only a 401 failure leads to a refresh; other failures and successes do nothing here.
		if (!success && getResponseCode() == 401) {
			SyncRefreshTokenRequest.run(mActivity, new OnSyncFinishListener() {
				@Override
				public void onFinish(final boolean success, final int errorCode) {
					// The refresh answers later, so a finishing activity is skipped and the
					// follow-up runs on its UI thread.
					if (mActivity != null && !mActivity.isFinishing()) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (success) {
									// Retrying goes through reflect, so a fresh request is queued;
									// another 401 would start another refresh.
									SyncGetMyRegisteredEventSessions.reflect(mActivity, mOnFinishListener);

								} else if (errorCode == 401) {
									mActivity.startActivity(new Intent(mActivity, AttendeeAuthentication_Activity.class));
								}
							}
						});
					}
				}
			});
		}
	}

	protected void onFullyFinished(final boolean success) {
		if (mActivity != null && !mActivity.isFinishing()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	protected void onNetworkError() {
		if (mActivity != null && !mActivity.isFinishing()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}
}
