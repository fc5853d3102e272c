package com.selbero.azimov.services;

import com.selbero.azimov.interfaces.OnStringListener;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * String download from the XOMO API: carries the XomoBasicAuth header and is queued on the
 * HttpQueue by startRequest.
 */
public class XomoApiStringDownloader extends StringDownloader {

	public XomoApiStringDownloader(String url, OnStringListener listener) {
		super(url, listener);
	}

	public void startRequest() {
		HttpQueue.addTask(this);
	}

	@Override
	protected boolean onSendHeaders(HttpURLConnection connection) throws IOException {
		// all XOMO API calls must use XomoBasicAuth
		set_basic_auth(connection, "API_BASIC_USERNAME", "API_BASIC_PASSWORD");
		return super.onSendHeaders(connection);
	}
}
