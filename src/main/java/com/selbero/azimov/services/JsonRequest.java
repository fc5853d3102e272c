/*
 * A base for requests that send a JSON Content-Type. It stores the context, user id, password,
 * token and request id given at construction for subclasses, and it targets whatever URL
 * setRequestUrl last stored.
 */
package com.selbero.azimov.services;

import android.content.Context;

import com.selbero.azimov.model.Cache;

import java.io.IOException;
import java.net.HttpURLConnection;

public abstract class JsonRequest extends HttpRequest 
{
	public static final String USER_AGENT = "ASIHTTPRequest";
	private String mRequestUrl;
	private String mRequestId;
	private String mUserId;
	private String mPassword;
	private String mToken;
	private Context mContext;
	
	public JsonRequest(Context context, String userId, String password, String token, String requestId)
	{
		mContext = context;
		mUserId = userId;
		mPassword = password;
		mToken = token;
		mRequestId = requestId;
	}

	public void setRequestUrl(String url)
	{
		mRequestUrl = url;
	}
	
	protected Context getContext()
	{
		return mContext;
	}
	
	protected String getRequestUrl()
	{
		return mRequestUrl;
	}
	
	protected String getRequestId()
	{
		return mRequestId;
	}
		
	protected String getUserId()
	{
		return mUserId;
	}
	
	protected String getPassword()
	{
		return mPassword;
	}
	
	protected String getToken()
	{
		return mToken;
	}

	@Override
	public String uri() {
		// Stays null until setRequestUrl is called, and runRequest returns false without
		// connecting when the URL is empty.
		return mRequestUrl;
	}
	
	@Override
	protected boolean onSendHeaders(HttpURLConnection connection) throws IOException
	{
		// The base headers are set first, so the User-Agent below replaces the base one.
		super.onSendHeaders(connection);
		connection.setRequestProperty("User-Agent", USER_AGENT);
		connection.setRequestProperty("Content-Type", "application/json");
		return false;
	}
	
	protected boolean saveStringToCache(Context context, String json, String fileName) {
		return Cache.saveString(context, json, fileName, false);
	}
}
