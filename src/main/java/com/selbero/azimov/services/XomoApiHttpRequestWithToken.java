package com.selbero.azimov.services;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * XOMO API request that also sends the stored sync token in the Authorization-Token header.
 */
public abstract class XomoApiHttpRequestWithToken extends XomoApiHttpRequest {

	protected Context mContext;

	public XomoApiHttpRequestWithToken(Context context) {
		super();
		mContext = context;
	}

	@Override
	protected boolean onSendHeaders(HttpURLConnection connection) throws IOException {
		super.onSendHeaders(connection);
		connection.setRequestProperty("Authorization-Token", Sync.getToken(mContext, mPid));
		return false;
	}
}
