/*
 * Sends a JSON POST to a fixed url. onWrite turns the subclass's getPostJsonObject into the body
 * text, onSendHeaders adds a JSON content type after the parent's basic-auth header, and onFinish
 * passes the outcome to the listener when one was given.
 */
package com.selbero.azimov.services;

import android.content.Context;

import com.selbero.azimov.interfaces.OnFinishListener;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * POSTs the JSON object of getPostJsonObject to a url and reports success or failure.
 */
public abstract class XomoApiHttpSimplePostRequest extends XomoApiHttpRequest {

	protected Context mContext;
	private final String mUrl;
	private final OnFinishListener mOnFinishListener;

	public XomoApiHttpSimplePostRequest(Context context, String url, OnFinishListener listener) {
		super();
		mContext = context;
		mUrl = url;
		mOnFinishListener = listener;
	}

	/**
	 * Called from onWrite each time the body is written; it must not return null, since onWrite
	 * calls toString on the result.
	 */
	protected abstract JSONObject getPostJsonObject();

	@Override
	public String uri() {
		return mUrl;
	}

	@Override
	protected Object onWrite() throws IOException {
		return getPostJsonObject().toString();
	}

	@Override
	protected boolean onSendHeaders(HttpURLConnection connection) throws IOException {
		super.onSendHeaders(connection);
		connection.setRequestProperty("Content-Type", "application/json");
		return false;
	}

	@Override
	protected void onFinish(boolean success) {
		if (mOnFinishListener != null)
			mOnFinishListener.onFinish(success);
	}
}
