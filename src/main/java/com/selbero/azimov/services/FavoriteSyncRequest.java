/*
 * Syncs the user's favorite events with a server over HTTP. It sends either an email and password
 * or a confirmation code, plus the serials of active favorites, as a JSON "UserDoc". The reply
 * either replaces the local favorites or is turned into a message for the user. The request goes
 * to the "set" URL when at least one favorite is active and to the "get" URL otherwise. The base
 * request drives onSendHeaders, onWrite, onRead and onFinish; onRead parses the reply and hands it
 * to saveFavorites, and the listener gets success or a message from the sync_errors array.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.util.Log;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFavoriteSyncResulListener;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.MathUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteSyncRequest extends HttpRequest {
	
	private static final String TAG = "FavoriteSyncRequest";
	protected String error_message = "";
    private static final String USER_AGENT = "ASIHTTPRequest";
    
    private Context mContext;
    private OnFavoriteSyncResulListener 	mListener;	
    /**
     * Messages from the sync_errors string array. Index 0 is the generic failure and indexes 1 to
     * 6 match server codes -1 to -6 in syncErrors, so the array needs at least seven entries.
     */
    private String[] 						mErrorCodes;
    
    private String mUsername;
    private String mPassword;
    private String mToken;
    
    public FavoriteSyncRequest(Context context, String username, String password, String token, OnFavoriteSyncResulListener listener) {
    			
    	mContext = context;
    	mListener = listener;
    	mErrorCodes = mContext.getResources().getStringArray(R.array.sync_errors);
    	
    	mUsername = username;
    	mPassword = password;
    	mToken = token;
	}
    
    /**
     * Produces {"UserDoc":{...}} with email and password when mToken is null, else a
     * confirmation_code. An "events" array of {"serial":...} objects is added only while active
     * favorites exist. A JSONException is logged and the JSON built so far is still returned, at
     * worst "{}".
     */
    protected String buildJsonDoc(String username, String password, String token){
    	// build JSON doc
    	
    	JSONObject json = new JSONObject();
    	JSONObject userdoc = new JSONObject();
    	try {
    		if (mToken == null) {
				userdoc.put("email", username);
	 			userdoc.put("password", password);
			} else {
				userdoc.put("confirmation_code", token);
			}
				    		
			if(EventFavorites.getActiveEventsCount(mContext) > 0){				
				JSONArray events_array = new JSONArray();
				
				String orgSerial[] = EventFavorites.getActiveEventsOriginalSerial(mContext);
				
				for (String serial : orgSerial) {
					JSONObject event = new JSONObject();
					try {
						event.put("serial", serial);
						events_array.put(event);
					} catch (Exception e) {
						//a little safety for now
						Logger.e("FavoriteSyncRequest.buildJsonDoc()", e.toString());
					}
				}
				userdoc.put("events", events_array);
			}
			
			json.put("UserDoc", userdoc);
			
		} catch (JSONException e) {
			Logger.e("FavoriteSyncRequest.buildJsonDoc()", e.toString());
		}
		return json.toString();
    }
    
    /**
     * Returns the sync_salt resource, unless it equals the R.string.random text; then a new
     * 10-character random string is made on every call.
     */
    protected String getSalt(){
    	String result = mContext.getString(R.string.sync_salt);
    	if(result.equals(mContext.getString(R.string.random))){
    		result = MathUtil.random_string(10);
    	}    	
    	return result;
    }

	@Override
	public String uri() {
		return EventFavorites.getActiveEventsCount(mContext) > 0 ? Settings.getString("API_favorite_sync_set_url") : Settings.getString("API_favorite_sync_get_url");
	}

	@Override
	protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {		
		super.onSendHeaders(conn);
		conn.setRequestProperty("User-Agent", USER_AGENT);
		conn.setRequestProperty("Content-Type", "application/json");
		
		// Basic auth is added only when both configured username and password resources are
		// non-empty.
		if(!mContext.getString(R.string.sync_http_auth_username).equals("") && 
				!mContext.getString(R.string.sync_http_auth_password).equals("")){
			set_basic_auth(conn, mContext.getString(R.string.sync_http_auth_username),
					mContext.getString(R.string.sync_http_auth_password));
		}
			
		return false;
	}

	@Override
	protected Object onWrite() throws IOException {
		Log.i("FavoriteSyncRequest", "onWrite");
		return buildJsonDoc(mUsername, mPassword, mToken);
	}

	@Override
	protected void onRead(HttpURLConnection conn) throws IOException {
		Log.i("FavoriteSyncRequest", "onRead");
		String jsonReceived = readString(conn);
		if (jsonReceived.length() > 0) {			
			Log.d("FavoriteSyncRequest.onRead", jsonReceived);
			boolean returnValue;
			
			JSONObject jso = null;
			
			// A body that is not a JSON object is read as a numeric error code. For example, "-2"
			// gives mErrorCodes[2].
			try {
				jso = new JSONObject(jsonReceived);
			} catch (JSONException e) {
				e.printStackTrace();
				error_message = syncErrors(jsonReceived, mErrorCodes);
				if(mListener != null) mListener.onFavoriteSyncFail(error_message);	
				return;
			}
						
			returnValue = saveFavorites(jso, mUsername);
			
			// A reply that parsed but could not be stored reaches the listener as a failure with a
			// null message.
			if(mListener != null) {
				if(returnValue) mListener.onFavoriteSyncSuccess();
				else mListener.onFavoriteSyncFail(null);		
			}
			
		} else {
			// An empty body is reported with the generic message at index 0.
			Log.d(TAG, "Empty response");
			error_message = mErrorCodes[0];
			if(mListener != null) mListener.onFavoriteSyncFail(error_message);			
		}
	}
	
	@Override
	protected void onFinish(boolean success) {
		
		// Only sets error_message, to the generic text, when there are no active favorites or the
		// request failed; the listener is not called here.
		if (EventFavorites.getActiveEventsCount(mContext)==0 || !success) {
			Log.d(TAG, "No network connection");
			error_message = mErrorCodes[0];
		}
		
	}

	/**
	 * Anything that does not parse as an int leaves error_code at 0 and falls to the default. For
	 * example, "abc" or "7" both give error_codes[0], while "-4" gives error_codes[4].
	 */
	private static String syncErrors(String jsonReceived, String[] error_codes){
		int error_code = 0;
		try{
			error_code = Integer.parseInt(jsonReceived);
		}catch (Exception e) {
			e.printStackTrace();
		}
		String error_message;
		switch (error_code) {
		case -1:
			error_message = error_codes[1];			
			break;
		case -2:
			error_message = error_codes[2];
			break;
		case -3:
			error_message = error_codes[3];
			break;
		case -4:
			error_message = error_codes[4];
			break;
		case -5:
			error_message = error_codes[5];
			break;
		case -6:
			error_message = error_codes[6];
			break;

		default:
			error_message = error_codes[0];
			break;
		}
		
		return error_message;
		
	}
	
	/**
	 * Reads one of two reply formats, chosen by the favorite_sync_no_user_doc_list_of_serials
	 * flag. One is a flat object whose values are serials; the other is a UserDoc with email and
	 * events. A missing key or bad value throws JSONException, which gives false; a null object
	 * also gives false.
	 */
	private boolean saveFavorites(JSONObject jso, String username){
		boolean result = true;
		if(jso != null){
			if(mContext.getResources().getBoolean(R.bool.favorite_sync_no_user_doc_list_of_serials)){
				try {
					favorites(jso);
				} catch (JSONException e) {
					Logger.e("FavoriteSyncRequest.SyncFavourites.saveFavorites()", e.toString());
					result = false;
				}
			} else {
				try {
					
					JSONObject doc = jso.getJSONObject("UserDoc");
					
					String email = doc.getString("email");
					JSONArray events = doc.getJSONArray("events");
					int count = events.length();
					
					// Local favorites change only if the email matches the username and the events
					// list is non-empty. Otherwise nothing is stored, yet true is returned.
					if(events != null && email.equals(username) && count > 0){
						// Clearing first means the received serials are added to an empty set
						// rather than merged.
						EventFavorites.removeAllEvents(mContext);
						int[] eventsSerial = new int[count];
						for(int i =0; i < count;i++){
							int serial = events.getJSONObject(i).getInt("serial");
							eventsSerial[i] = serial;
						}
						EventFavorites.addEventsFromSync(mContext, eventsSerial);
					}
				} catch (JSONException e) {
					Logger.e("FavoriteSyncRequest.SyncFavourites.saveFavorites()", e.toString());
					result = false;
				}				
			}
		} else {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Reads every top-level value as an int serial in the object's key order. For example,
	 * {"a":12,"b":40} yields two serials, 12 and 40. A value that cannot be read as an int throws
	 * before anything is added.
	 */
	private void favorites(JSONObject events) throws JSONException {
		Iterator<?> keys = events.keys();
		int[] serials = new int[events.length()];
		String element;
		
		int nth = 0;
		while(keys.hasNext()) {            	
			element = (String) keys.next();
			serials[nth++] = events.getInt(element);
		}
		EventFavorites.addEventsFromSync(mContext, serials);
	}

}
