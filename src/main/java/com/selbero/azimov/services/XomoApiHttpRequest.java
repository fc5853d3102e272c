package com.selbero.azimov.services;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Base of requests to the XOMO API, which all carry the XomoBasicAuth header.
 */
public abstract class XomoApiHttpRequest extends HttpRequest {

	public XomoApiHttpRequest() {
		super();
	}

	@Override
	protected boolean onSendHeaders(HttpURLConnection connection) throws IOException {
		super.onSendHeaders(connection);
		// all XOMO API calls must use XomoBasicAuth
		set_basic_auth(connection, "API_BASIC_USERNAME", "API_BASIC_PASSWORD");
		return false;
	}
}
