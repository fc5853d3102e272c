package com.selbero.azimov.services;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * A request whose body is read back as a String, usually run on its own Thread. Built with a
 * Context, it also sends the stored sync token in the Authorization-Token header.
 */
public class StringRequest extends HttpRequest {

	public interface OnStringRequestListener {
		void onError(String error);

		void onSuccess(String result, String url);
	}

	private final String mUrl;
	protected final Context mContext;
	private final OnStringRequestListener mListener;
	private String mResult;

	public StringRequest(String url, OnStringRequestListener listener) {
		this(null, url, listener);
	}

	public StringRequest(Context context, String uri, OnStringRequestListener listener) {
		mContext = context;
		mUrl = uri;
		mListener = listener;
	}

	@Override
	public String uri() {
		return mUrl;
	}

	@Override
	protected boolean onSendHeaders(HttpURLConnection connection) throws IOException {
		super.onSendHeaders(connection);
		connection.setRequestProperty("Accept-Encoding", "gzip");
		if (mContext != null) {
			connection.setRequestProperty("Authorization-Token", Sync.getToken(mContext, mPid));
		}
		return false;
	}

	@Override
	protected void onRead(HttpURLConnection connection) throws IOException {
		mResult = readString(connection);
	}

	@Override
	protected void onFinish(boolean success) {
		if (mListener == null)
			return;
		if (success) {
			mListener.onSuccess(mResult, uri());
		} else {
			mListener.onError(TextUtils.isEmpty(errorResponse()) ? getErrorMessage() : errorResponse());
		}
	}
}
