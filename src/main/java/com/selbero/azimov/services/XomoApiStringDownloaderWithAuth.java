/*
 * Downloads a string from a URL that carries an auth token both as a query parameter and as an
 * Authorization-Token header. startRequest first checks that a token exists and that the device is
 * online. It refreshes the token first if it has expired, and only then puts the task on
 * HttpQueue. Every failure path calls onStringReady(false, null, true) on the listener, with one
 * exception: a 401 on refresh while authorization is mandatory starts
 * AttendeeAuthentication_Activity instead.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.NetworkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * HTTP Task, which adds the token to the url and the headers
 * 
 */
@Deprecated
public class XomoApiStringDownloaderWithAuth extends XomoApiStringDownloader {
	
	// LOG TAG
	private static final String TAG = "XomoApiStringDownloaderWithAuth";
	
	// CONTEXT FOR CALLBACK ON 401
	protected Context mContext = null;
	
	
	/**
	 * Create the task
	 * 
	 * @param context
	 * 
	 * @param url
	 *          the url to download
	 * @param listener
	 *          the listener to alert when the url has been downloaded
	 */
	public XomoApiStringDownloaderWithAuth(Context context, String url, OnStringListener listener) {
		super(url, listener);
		// Kept for token lookups, the connectivity check and starting the authentication activity
		// on a 401.
		mContext = context;
	}
	
	
	@Override
	public String uri() {
		String url = mUri;
		return url + (url.contains("?") ? "&" : "?") + "token=" + Sync.getToken(mContext, mPid);
	}
	
	
	@Override
	public void startRequest() {
		String pid = mPid;
		String token = Sync.getToken(mContext, pid);
		if (!TextUtils.isEmpty(token)) {
			if (NetworkUtil.isInternetConnected(mContext)) {
				long tokenExpire = Sync.getTokenExpire(mContext);
				// The stored expiry is compared with the current epoch milliseconds. An expired
				// token is refreshed before the task is queued, so uri and the header read the
				// refreshed token.
				if (System.currentTimeMillis() > tokenExpire) {
					SyncRefreshTokenRequest.run(mContext, new OnSyncFinishListener() {
						
						@Override
						public void onFinish(boolean success, int eCode) {
							if (success) {
								doRequest();
							} else {
								// IF RESPONSE IS 401 - UNAUTHORIZED
								if (eCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
									// With mandatory authorization the listener is not called on
									// this path; the authentication activity is started instead.
									if (Settings.getBoolean("CONFIG_authorize_mandatory", false)) {
										mContext.startActivity(new Intent(mContext, AttendeeAuthentication_Activity.class));
									} else {
										Logger.e(TAG, "Error when refreshing Token");
										mOnStringListener.onStringReady(false, null, true);
									}
								} else {
									Logger.e(TAG, "Error when refreshing Token");
									mOnStringListener.onStringReady(false, null, true);
								}
							}
						}
					});
				} else {
					doRequest();
				}
			} else {
				Logger.e(TAG, "No Internet connection");
				mOnStringListener.onStringReady(false, null, true);
			}
		} else {
			Logger.e(TAG, "No Token available");
			mOnStringListener.onStringReady(false, null, true);
		}
	}
	
	
	/**
	 * Execute the request
	 */
	private void doRequest() {
		HttpQueue.addTask(this);
	}
	
	
	@Override
	protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
		// Sets the token header before the superclass adds its own headers, and passes the
		// superclass result through unchanged.
		conn.setRequestProperty("Authorization-Token", Sync.getToken(mContext, mPid));
		return super.onSendHeaders(conn);
	}
}
