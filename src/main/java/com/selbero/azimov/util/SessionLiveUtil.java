/*
 * Reads live-session settings from the JSON object stored under "CONFIG_session_live", falling
 * back to built-in defaults when that object is absent or a key is missing or malformed. The tab
 * getters return a JSONArray of name/type objects, and the timing getters return milliseconds.
 * Settings are re-read on every call, and nothing is cached.
 */
package com.selbero.azimov.util;

import com.selbero.azimov.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionLiveUtil {

	/**
	 * All timing defaults are in seconds; for example, 30*60 = 1800 s is returned as 1,800,000 ms.
	 */
	private static final int DEFAULT_INFO_UPDATE = 2*60;
	private static final int DEFAULT_MIN_CLOSE = 30*60;
	private static final int DEFAULT_MIN_START = 30*60;
	private static final int DEFAULT_COUNTDOWN = 60*60;
	/**
	 * The type values here match the TYPES constant names, so getTabsRemoveType can filter these
	 * tabs.
	 */
	private static final String DEFAULT_TABS = "[{\"name\":\"Chat\", \"type\": \"stream\" }, {\"name\": \"Poll\", \"type\": \"polls\"}, {\"name\": \"Who's Here\", \"type\": \"whos_here\"}, {\"name\": \"Twitter\", \"type\": \"twitter\"}]";
	private static final int DEFAULT_STREAM_UPDATE_FREQUENCY = 60;
	
	/**
	 * A constant's name, via toString, is compared with each tab's "type" string, so the names
	 * must match the JSON spelling exactly.
	 */
	public static enum TYPES {
		stream, polls, twitter, whos_here
	}
	
	// LOG TAG
	private static final String TAG = SessionLiveUtil.class.toString();
	
	private static JSONObject getJSON(){
		return Settings.getJSONObject("CONFIG_session_live");
	}
	
	public static JSONArray getTabs() {
		JSONObject json = getJSON();
		if(json != null){
			try {
				// If "tabs" is missing or is not an array, the exception is logged and the default
				// tabs are used instead.
				return json.getJSONArray("tabs");
			} catch(JSONException e){
				Logger.e(TAG,e);
			}
		}
		JSONArray tabs;
		try {
			tabs = new JSONArray(SessionLiveUtil.DEFAULT_TABS);
		} catch (JSONException e) {
			tabs = new JSONArray();
		}
		return tabs;
	}
	
	/**
	 * returns array with a specific type removed
	 * @param type
	 * @return
	 */
	public static JSONArray getTabsRemoveType (TYPES type) {
		JSONArray tabsArray = getTabs();
		JSONArray returnArray = new JSONArray();
		
		for (int i = 0; i < tabsArray.length(); i++) {
			try {
				// Entries that are not objects or have no "type" throw, so they are left out of
				// the result rather than kept.
				if(!tabsArray.getJSONObject(i).getString("type").equals(type.toString())){
					returnArray.put(tabsArray.get(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return returnArray;
	}

	public static int getFrequency() {
		double seconds = SessionLiveUtil.DEFAULT_STREAM_UPDATE_FREQUENCY;
		JSONObject json = getJSON();
		if(json != null){
			try {
				double tmp = json.getDouble("stream_update_frequency");
				// Zero or negative values keep the 60 s default; a fractional value such as 0.5
				// gives 500 ms.
				if(tmp > 0){
					seconds = tmp;
				}
			} catch (JSONException e) {
				Logger.e(TAG,e);
			}
		}
		return (int) (1000*seconds);
	}

	public static int getMinStart() {
		int seconds = SessionLiveUtil.DEFAULT_MIN_START;
		JSONObject json = getJSON();
		if(json != null){
			try {
				// Unlike getFrequency, any integer here, including zero or negative, replaces the
				// default.
				seconds = json.getInt("cell_session_live_min_start");
			} catch (JSONException e) {
				Logger.e(TAG,e);
			}
		}
		return seconds*1000;
	}

	public static int getCountdown() {
		int seconds = SessionLiveUtil.DEFAULT_COUNTDOWN;
		JSONObject json = getJSON();
		if(json != null){
			try {
				seconds = json.getInt("cell_session_live_min_countdown");
			} catch (JSONException e) {
				Logger.e(TAG,e);
			}
		}
		return seconds*1000;
	}


	public static int getMinClose() {
		int seconds = SessionLiveUtil.DEFAULT_MIN_CLOSE;
		JSONObject json = getJSON();
		if(json != null){
			try {
				seconds = json.getInt("session_live_min_close");
			} catch (JSONException e) {
				Logger.e(TAG,e);
			}
		}
		return seconds*1000;
	}
	
	public static int getDefaultInfoUpdate() {
		int seconds = SessionLiveUtil.DEFAULT_INFO_UPDATE;
		JSONObject json = getJSON();
		if(json != null){
			try {
				seconds = json.getInt("session_live_info_update");
			} catch (JSONException e) {
				Logger.e(TAG,e);
			}
		}
		return seconds*1000;
	}

}
