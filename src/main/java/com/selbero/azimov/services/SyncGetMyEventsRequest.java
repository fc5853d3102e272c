/*
 * Sets up a GET request for the user's events, using the uri and listener that the caller passes
 * to StringRequest. The only changes it makes are the request method and a JSON Content-Type
 * header, which is added after the superclass headers.
 */
package com.selbero.azimov.services;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Retrieves the user events
 */
@Deprecated
public class SyncGetMyEventsRequest extends StringRequest {
	/**
	 * Log tag
	 */
	private static final String TAG = "SyncGetMyEventsRequest";
	
	/**
	 * Pref key for the cached my events range
	 */
	public static final String PREF_GLOBAL_CACHE_MY_EVENTS_RANGE = "PREF_CACHE_MY_EVENTS";
	

	public SyncGetMyEventsRequest(final Context c, final String uri, final OnStringRequestListener l) {
		super(c, uri, l);
	}
	
	@Override
	protected String writeMethod() {
		return "GET";
	}

	@Override
	protected boolean onSendHeaders(HttpURLConnection c) throws IOException {
		super.onSendHeaders(c);
		c.setRequestProperty("Content-Type", "application/json");
		return false;
	}
}
