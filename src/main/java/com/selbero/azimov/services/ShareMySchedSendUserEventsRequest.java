package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;

import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.NetworkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class takes care of adding a particular user event thru an HttpRequest
 * to the Sync server.
 *
 * @deprecated See SyncUserEventsRequest.
 */
@Deprecated
public class ShareMySchedSendUserEventsRequest extends SyncUserEventsRequest {

	/**
	 * Send the user events.
	 */
	public static void run(final Activity activity, final OnSyncUserEventsRequest onFinishSyncUserEventsRequest) {
		// When the endpoint is disabled, nothing runs and the listener is not called.
		if (!APIEndpoint.live_authenticate.isEnabled()) {
			// global integration disabled
			return;
		}
		
		// Check if we must use this integration manager
		if (!Sync.containsToken(activity)) {
			// We must NOT use this integration manager; only notify about connectivity
			if (NetworkUtil.internetConnectedOrCrouton(activity)) {
			}
			
			return;
		}
		
		if (NetworkUtil.isInternetConnected(activity)) {
			// Check if we must refresh the token or not
			final long token_expires = Sync.getTokenExpire(activity);
			// The stored expiry is compared as epoch milliseconds.
			if (System.currentTimeMillis() > token_expires) {
				SyncRefreshTokenRequest.run(activity, new OnSyncFinishListener() {
					
					@Override
					public void onFinish(boolean success, int errorCode) {
						if (success) {
							// If the refresh fails, nothing is queued and the listener is never
							// called.
							createRequest(activity, onFinishSyncUserEventsRequest);
						}
					}
				});
			} else {
				createRequest(activity, onFinishSyncUserEventsRequest);
			}
		} else {
			// No network connectivity
			// Fire finish sync
			if (onFinishSyncUserEventsRequest != null) {
				onFinishSyncUserEventsRequest.onNetworkError();
			}
		}
	}
	
	/**
	 * Creates a request for this integration.
	 * 
	 * @param activity
	 * @param onFinishSyncUserEventsRequest
	 */
	public static void createRequest(Activity activity, OnSyncUserEventsRequest onFinishSyncUserEventsRequest) {
		// Add the request to the queue
		HttpQueue.addTask(new ShareMySchedSendUserEventsRequest(activity, onFinishSyncUserEventsRequest));
	}
	
	/**
	 * @param context
	 * @param extraFinish
	 */
	public ShareMySchedSendUserEventsRequest(Context context, OnSyncUserEventsRequest extraFinish) {
		super(context, extraFinish);
	}
	
	@Override
	protected void onRead(HttpURLConnection conn) throws IOException {
		// With bulk sync enabled, the parent reads the response. Otherwise only a JSON status
		// field is expected.
		if (Settings.getBoolean("CONFIG_share_my_schedule_sync_favs", false)) {
			// We have bulk sync supported
			super.onRead(conn);
		} else {
		    // ok or error
		    String result = readString(conn);
	
		    try {
	            // Success needs a status of exactly "success". A missing status or unparsable body
	            // counts as failure.
	            final JSONObject resultObj = new JSONObject(result);
	            final String status = resultObj.getString("status");
	
	            // Set finish status
	            onFullyFinished(status.equals("success"));
		    } catch (JSONException e) {
		        Logger.e("SyncUserEventsRequest", e);
		        onFullyFinished(false);
		    }
		}
		
	}

    /**
     * Convert a serial to a full id using the original serial. That is
     * used by sync protocols that store the value as text.
     * 
     * @param serial the serial to convert
     */
	@Override
    protected String getOriginalSerialFromSerial(int serial) {
        // Serials are sent as plain decimal text, so 42 becomes "42".
        return String.valueOf(serial);
    }

    /**
     * Convert a full id back into a serial.
     * 
     * @param originalSerial the id to convert
     */
	@Override
    protected int getSerialFromOriginalSerial(String originalSerial) {
        // A non-numeric id throws NumberFormatException.
        return Integer.parseInt(originalSerial);
    }
}
