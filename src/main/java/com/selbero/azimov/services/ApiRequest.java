package com.selbero.azimov.services;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.code.linkedinapi.client.enumeration.HttpMethod;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builder-style request in which every with* method returns this. Defaults are POST, XomoBasicAuth
 * and token auth on, and form values unless withRequestAsJSON is called.
 */
public class ApiRequest extends StringDownloader {

	private static final String TAG = "ApiRequest";

	private Context mContext;

	private Map<String, Object> mValues;
	private String mVersion, mVersionPrefKey, mPostString;

	private boolean mUseXomoBasicAuth = true;
	private boolean mUseXomoTokenAuth = true;

	private boolean mRequestAsJSON = false;
	private boolean mResponseAsJSON = false;

	private HashMap<String, String> mHeaders = new HashMap<String, String>();

	private HttpMethod mHttpMethod = HttpMethod.POST;

	private String mVersionJSONKey = "version";

	private JSONObject mJSONObject;

	private String mRootObjectKey;

	private boolean mWithPid = false;

	private String mSslPublicKey;

	private static final int ERROR_CODE_TOKEN_STALE = 4009;

	protected ApiRequest(Context context, String uri) {
		super(uri);

		mContext = context;
	}

	/**
	 * Create an instance of ApiRequest
	 * 
	 * @param context
	 * @param uri
	 * @return ApiRequest
	 */
	public static ApiRequest with(Context context, String uri) {
		return new ApiRequest(context, uri);
	}

	/**
	 * Attach a String listener for the response
	 * 
	 * @param listener
	 *            OnStringListener
	 * @return ApiRequest
	 */
	public ApiRequest withStringListener(OnStringListener listener) {
		mOnStringListener = listener;
		return this;
	}

	/**
	 * Attach a OnJsonObjectListener listener for the response
	 * 
	 * @param listener
	 *            OnJsonObjectListener
	 * @return ApiRequest
	 */
	public ApiRequest withJsonObjectListener(final OnJsonObjectListener listener) {
		mResponseAsJSON = true;
		// This replaces any listener set before; only the last with*Listener call takes effect.
		mOnStringListener = new OnStringListener() {
			@Override
			public void onStringReady(boolean success, String json, boolean onUiThread) {
				JSONObject jsonObject = null;
				if (!TextUtils.isEmpty(json)) {
					try {
						jsonObject = new JSONObject(json);
						// The root key is unwrapped before the version lookup, so the version is
						// read from the inner object. If the key is absent, the whole object is
						// passed on.
						if ((mRootObjectKey != null) && !TextUtils.isEmpty(mRootObjectKey)
								&& (jsonObject.has(mRootObjectKey))) {
							jsonObject = jsonObject.getJSONObject(mRootObjectKey);
						}
						// The version is stored only when a pref key was set. A failure here marks
						// the result unsuccessful but still delivers the object.
						if (!TextUtils.isEmpty(mVersionPrefKey) && jsonObject.has(mVersionJSONKey)) {
							try {
								Prefs.getInstance(mContext).put(mVersionPrefKey, jsonObject.getString(mVersionJSONKey));
							} catch (JSONException e) {
								Logger.e(mContext, TAG, "Error when parsing the new version", e);
								success = false;
							}
						}
					} catch (JSONException e) {
						Logger.e(mContext, TAG, "Error when parsing JSON Object: " + json, e);
						success = false;
					}
				}

				if (listener != null) {
					listener.onJsonObjectReady(success, jsonObject);
				}
			}
		};

		return this;
	}

	/**
	 * Attach a OnJsonArrayListener listener for the response
	 * 
	 * @param listener
	 *            OnJsonArrayListener
	 * @return ApiRequest
	 */
	public ApiRequest withJsonArrayListener(final OnJsonArrayListener listener) {
		mResponseAsJSON = true;
		mOnStringListener = new OnStringListener() {
			@Override
			public void onStringReady(boolean success, String json, boolean onUiThread) {
				JSONArray jsonArray = null;

				if (!TextUtils.isEmpty(json)) {
					try {
						jsonArray = new JSONArray(json);
					} catch (JSONException e) {
						Logger.e(mContext, TAG, "Error when parsing JSON Array: " + json, e);
						success = false;
					}
				}
				listener.onJsonArrayReady(success, jsonArray);
			}
		};

		return this;
	}

	/**
	 * Attach a version to this call. This version will be sent to the server with the request.
	 * 
	 * @param version
	 *            String
	 * @return ApiRequest
	 */
	public ApiRequest withVersion(String version) {
		mVersion = version;
		return this;
	}

	/**
	 * Attach a version to this call that will be fetched from Prefs with the given key. This version will be sent to
	 * the server with the request, and the version found in the response is stored back under the same key.
	 * 
	 * @param key
	 *            String
	 * @return ApiRequest
	 */
	public ApiRequest withVersionPrefKey(String key) {
		mVersionPrefKey = key;
		// The version is read once, now, so later pref changes do not affect this request. It is
		// null when absent, and then no version is sent.
		mVersion = Prefs.getInstance(mContext).get(key, null);

		return this;
	}

	/**
	 * Change the key used to identifying the response's version
	 * 
	 * @param versionKey
	 *            String
	 * @return ApiRequest
	 */
	public ApiRequest withVersionJSONKey(String versionKey) {
		mVersionJSONKey = versionKey;
		return this;
	}

	/**
	 * Sets values to be encoded in requests
	 * 
	 * @param values
	 *            Map<String,Object>
	 * @return ApiRequest
	 */
	public ApiRequest withValues(Map<String, Object> values) {
		mValues = values;
		return this;
	}

	/**
	 * Sets a custom post string to be used.
	 * 
	 * @param postString
	 *            String
	 * @return ApiRequest
	 */
	public ApiRequest withPostString(String postString) {
		mPostString = postString;
		return this;
	}

	/**
	 * Change the http method to be used to GET
	 * 
	 * @return ApiRequest
	 */
	public ApiRequest asGet() {
		mHttpMethod = HttpMethod.GET;
		return this;
	}

	/**
	 * Stops the XomoBasicAuth from being added into this request.
	 * 
	 * @return ApiRequest
	 */
	public ApiRequest withoutXomoBasicAuth() {
		mUseXomoBasicAuth = false;
		return this;
	}

	/**
	 * Stops the XomoTokenAuth from being added into this request. Use this option only odd times.
	 * 
	 * @return ApiRequest
	 */
	public ApiRequest withoutXomoTokenAuth() {
		mUseXomoTokenAuth = false;
		return this;
	}

	/**
	 * Send PID in request
	 * 
	 * @return ApiRequest
	 */
	public ApiRequest withPid() {
		mWithPid = true;
		return this;
	}

	/**
	 * Tells the request to send the values as JSON
	 * 
	 * @return ApiRequest
	 */
	public ApiRequest withRequestAsJSON() {
		mRequestAsJSON = true;
		return this;
	}

	/**
	 * Attach a JSONObject that will be sent to the server. Useful in combinaison with withValues() to attache the
	 * parameters of the request. Note: "withRequestAsJSON" needs to be called in order for the main JSON object to be
	 * sent.
	 * 
	 * @param jsonObject
	 *            JSONObject
	 * @return ApiRequest
	 */
	public ApiRequest withJSONObject(JSONObject jsonObject) {
		mJSONObject = jsonObject;
		return this;
	}

	/**
	 * Add an header to this requests
	 * 
	 * @param name
	 *            String
	 * @param value
	 *            String
	 * @return ApiRequest
	 */
	public ApiRequest withHeader(String name, String value) {
		mHeaders.put(name, value);
		return this;
	}

	/**
	 * Adds the authentication header: Basic Auth
	 * 
	 * @param username
	 *            String
	 * @param password
	 *            String
	 * @return ApiRequest
	 */
	public ApiRequest withBasicAuth(String username, String password) {
		// "user" and "pass" give "Basic dXNlcjpwYXNz". getBytes uses the platform default charset.
		String base64 = new String(Base64.encodeBase64(String.format("%s:%s", username, password).getBytes()));
		String auth = "Basic " + base64;
		mHeaders.put("Authorization", auth);
		return this;
	}

	/**
	 * Set SSL public keys to perform SSL public key pinning against
	 * 
	 * @param sslPublicKeys
	 * @return
	 */
	public ApiRequest withSslPublicKeyPinning(String sslPublicKeys) {
		mSslPublicKey = sslPublicKeys;
		return this;
	}

	/**
	 * Specify which key in response root object contains desired result
	 * 
	 * @param rootObjectKey
	 * @return ApiRequest
	 */
	public ApiRequest withRootObjectKey(String rootObjectKey) {
		mRootObjectKey = rootObjectKey;
		return this;
	}

	@Override
	protected boolean onSendHeaders(HttpURLConnection connection) throws IOException {
		super.onSendHeaders(connection);

		// set json as content type
		if (mRequestAsJSON) {
			connection.setRequestProperty("Content-Type", "application/json");
		}

		// all XOMO API calls must use XomoBasicAuth
		if (mUseXomoBasicAuth) {
			this.set_basic_auth(connection, "API_BASIC_USERNAME", "API_BASIC_PASSWORD");
		}

		// ask for the response to be JSON
		if (mResponseAsJSON) {
			connection.setRequestProperty("Accept", "application/json");
		}

		// Add any specific headers
		for (String key : mHeaders.keySet()) {
			connection.setRequestProperty(key, mHeaders.get(key));
		}

		return false;
	}

	@Override
	protected void onConfigureConnection(HttpURLConnection connection) {
		super.onConfigureConnection(connection);
		// Pinning applies only to HTTPS with a non-empty key. If the TLS setup throws, the error
		// is logged and the connection keeps its default socket factory.
		if (!TextUtils.isEmpty(mSslPublicKey) && (connection instanceof HttpsURLConnection)) {
			HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				TrustManager[] trustManagers = new TrustManager[] { new PublicKeyPinningTrustManager(mSslPublicKey) };
				sslContext.init(null, trustManagers, null);
				sslConnection.setSSLSocketFactory(sslContext.getSocketFactory());
			} catch (NoSuchAlgorithmException e) {
				Logger.e(TAG, e);
			} catch (KeyManagementException e) {
				Logger.e(TAG, e);
			}
		}
	}

	public void startRequest() {
		// Before executing the request, we are going to make sure that we have the token if required.
		if (mUseXomoTokenAuth && TextUtils.isEmpty(Sync.getToken(mContext, mPid))) {
			Logger.e(TAG, "No Token available");
			onFinish(false);
		} else {
			HttpQueue.addTask(this);
		}
	}

	private void refreshToken() {
		// On success the same request is queued again. A 401 falls back to interactive login only
		// when the context is a FragmentActivity; every other path finishes with failure.
		SyncRefreshTokenRequest.run(mContext, new OnSyncFinishListener() {
			@Override
			public void onFinish(boolean success, int httpCode) {
				if (success) {
					startRequest();
				} else if (httpCode == 401) {
					if (mContext instanceof FragmentActivity) {
						AttendeeApi.getInstance().login((FragmentActivity) mContext, new OnFinishListener() {
							@Override
							public void onFinish(Boolean result) {
								if (result != null && result) {
									startRequest();
								} else {
									ApiRequest.this.onFinish(false);
								}
							}
						});
					} else {
						ApiRequest.this.onFinish(false);
					}
				} else {
					Logger.e(TAG, "Error when refreshing Token");
					ApiRequest.this.onFinish(false);
				}
			}
		});
	}

	@Override
	protected String writeMethod() {
		return mHttpMethod.name();
	}

	protected Map<String, Object> getValues() {
		// mValues is the map given to withValues, so version, token and pid are added into the
		// caller's map.
		initValuesIfNull();

		if (!TextUtils.isEmpty(mVersion)) {
			mValues.put(mVersionJSONKey, mVersion);
		}

		// add token to any http request
		if (mUseXomoTokenAuth) {
			// The token travels as a request value, not as a header.
			mValues.put("token", Sync.getToken(mContext, mPid));
		}

		// add pid in request if needed
		if (mWithPid) {
			mValues.put("pid", mPid);
		}

		return mValues;
	}

	private void initValuesIfNull() {
		if (mValues == null) {
			mValues = new HashMap<String, Object>();
		}
	}

	@Override
	public String uri() {

		// if no uri defined, insta ret null
		if (TextUtils.isEmpty(mUri)) {
			return null;
		}

		// if GET method is used
		if (mHttpMethod == HttpMethod.GET) {
			Map<String, Object> values = getValues();

			// build params to add to query
			StringBuilder prePendQueryParams = new StringBuilder();
			for (Map.Entry<String, Object> entry : values.entrySet()) {

				if (prePendQueryParams.length() == 0 && !mUri.contains("?")) {
					prePendQueryParams.append("?");
				} else {
					prePendQueryParams.append("&");
				}
				prePendQueryParams.append(Uri.encode(entry.getKey())).append("=")
						.append(Uri.encode(String.valueOf(entry.getValue())));
			}

			// return url with params
			return mUri + prePendQueryParams;
		}

		return super.uri();
	}

	@Override
	protected Object onWrite() throws IOException {
		if (mHttpMethod == HttpMethod.POST) {
			Map<String, Object> values = getValues();
			if (mRequestAsJSON) {
				// Precedence is JSON body, then post string, then the values map. An attached
				// JSONObject is filled in place, and values overwrite keys of the same name.
				JSONObject jsonObject = mJSONObject != null ? mJSONObject : new JSONObject();
				try {
					for (Map.Entry<String, Object> entry : values.entrySet()) {
						jsonObject.put(entry.getKey(), entry.getValue());
					}
				} catch (JSONException e) {
					Logger.e(TAG, e);
				}
				return jsonObject.toString();
			} else if (mPostString != null) {
				return mPostString;
			} else {
				return values;
			}
		}
		return super.onWrite();
	}

	@Override
	protected void onFinish(boolean success) {

		// if we found a 401 error, it could be a token stale
		if (!success && getResponseCode() == 401) {
			String message = errorResponse();
			if (!TextUtils.isEmpty(message)) {

				// if varnish response matches stale token message
				if (message.contains(Settings.getString("CONFIG_varnish_token_expired_msg",
						"401 API AUTH FAILURE: Authtoken Expired"))) {
					refreshToken();
					return;
				}

				try {
					// Check if API response is a token stale error
					JSONObject errorJSONObject = new JSONObject(message);
					int errorCode = errorJSONObject.getInt("error_code");
					if (errorCode == ERROR_CODE_TOKEN_STALE) {
						// refresh token for next calls
						refreshToken();
						return;
					}
				} catch (JSONException e) {
					Logger.e(TAG, "Error while parsing the error message ", e);
				}
			}
		}

		super.onFinish(success);
	}

	/**
	 * 
	 * @param success
	 *            boolean
	 * @param jsonObject
	 *            JSONObject
	 */
	public interface OnJsonObjectListener {
		public void onJsonObjectReady(boolean success, JSONObject jsonObject);
	}

	/**
	 * 
	 * @param success
	 *            boolean
	 * @param jsonArray
	 *            JSONArray
	 */
	public interface OnJsonArrayListener {
		public void onJsonArrayReady(boolean success, JSONArray jsonArray);
	}
}
