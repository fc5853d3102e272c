package com.elrozo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Elrozo API provides easy access to Elrozo's cloud services and hands events to
 * the CloudService for storage and transmission.
 * 
 * This is a lean Singleton.
 */
public class ElrozoSDK
{
	public final static String VERSION = "3.0.1";
	private final static String TAG = "com.elrozo.api.API";

	String m_api_key;
	String m_browser_id;
	Context m_ctx;
	String m_client_id;
	JSONObject m_configJSON;
	private boolean m_debug;
	// number of queued events above which the bucket is sent off
	private int m_sample_rate = 10;
	private int m_counter = 0;
	private String m_property_slug;
	private boolean m_isFederated;
	private static final String PREF_UNIQUE_ID 	= "ELROZO_UNIQ_ID";
	private static ElrozoSDK _instance = null;

	/**
	 *  Returns the singleton instance, creating it on first use.
	 */
	private static ElrozoSDK instance()
	{
		// Created lazily and kept in a static field, so values set through setup persist for the
		// life of the process.
		if (_instance == null)
		{
			_instance = new ElrozoSDK();
		}
		return _instance;
	}

	/**
	 * Start metrics collection and connect it to your API key. 
	 * <p>
	 * Call dispatch to flush your queued data to the Elrozo servers. 
	 * 
	 * <p>
	 * @see dispatch() to send the data and see setDebug or more information how to see what the API is doing under the hood
	 * 
	 * @param api_key the API key used to access Elrozo cloud services (3-50 characters).
	 */
	public static void setup(final String api_key, final Context ctx)
	{
		// Keys outside 3 to 50 characters skip the whole setup silently, context included.
		if( api_key != null && api_key.length() >= 3 && api_key.length() <= 50 )
		{		
			ElrozoSDK api = instance();
			api.m_api_key = api_key;	
			// The context must be set before dumpSysStats, since storing and sending events both
			// use it.
			api.m_ctx = ctx;
			api.dumpSysStats();
			api.loadConfig();
			// issue a daily unique
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			String iso8601 = sdf.format(ts); 
			// setEvent_ sends only when the stored date changes, so at most one daily.unique goes
			// out per local day.
			api.setEvent_("daily.unique", iso8601);

			// flush queued events
			api.dispatch_();
		}
	}
	
	/**
	 * Dumps system stats so Elrozo can track what devices your users are using with you service.
	 */
	private void dumpSysStats()
	{
		 // Each stat goes through setEvent, so it is resent only when its value differs from the
		 // stored one.
		 setEvent("device.os_name", "Android");
		 setEvent("device.type", Build.MODEL);
         Log.d(TAG,Build.MODEL);
		 setEvent("device.os", Build.VERSION.RELEASE);
         Log.d(TAG, Build.VERSION.RELEASE);
		 setEvent("device.DISPLAY", Build.DISPLAY);
        Log.d(TAG,Build.DISPLAY);
		 setEvent("device.CPU_API", Build.CPU_ABI);
        Log.d(TAG,Build.CPU_ABI);
	}
	
	/**
	 * Send a string with a key.
	 * 
	 * @param key Name of the event (likely to be created in the Elrozo dashboard).
	 * @param value Value of the event (for example a search keyword).
	 */
	public static void sendEvent(final String key, final String value)
	{
		if(isInValid(key)) return;
		ElrozoSDK api = instance();
		api.sendEvent_(key, value, "S");
	}

	/**
	 * A simple utility to check if a string is valid for Elrozo's tagging system.
	 * @param key check if string inclusion is valid for Elrozo's service
	 * @return false if the string is a safe key, true if its not valid for storage
	 */
	private static boolean isInValid(final String key)
	{
		// Valid keys are 1 to 255 characters.
		if(key == null || key.contentEquals("") || key.length() > 255)
		{
			return true;
		}
		return false;
	}

	/**
	 * Sets the browser ID attached to all following events, replacing the generated one.
	 * 
	 * @param clientID 1-255 character ID
	 */
	public static void setCFUUID(final String clientID)
	{
		ElrozoSDK api = instance();
		// The ID is held in memory only. A new process falls back to the stored or a newly
		// generated ID unless this is called again.
		if(isInValid(clientID)) return;
		api.setID_(clientID);
	}
	
	private synchronized void setID_(final String clientID)
	{
		m_browser_id = clientID;
	}
	
	/**
	 * Sends the event only when its value differs from the stored one.
	 * @param key
	 * @param value
	 */
	private void setEvent_(final String key, final String value)
	{
		// Goes through the public sendEvent, so these values are always sent as type S.
		boolean val = remember(key, value);
		if(val)
			sendEvent(key, value);
	}
	
	/**
	 * Same as sendEvent() but doesn't send to the server unless its newer than last time.
	 * Use this method for frequently reported events like days or names.
	 * <p>
	 * This does not track if its a frequent post to Elrozo, only if the values are 
	 * different over the history of the meta tag. You will need to manage your service's timing
	 * to track if it was posted within a session, day or whatever time you determine.
	 * 
	 * 
	 * @param key Name of the event (likely to be created in the Elrozo dashboard).
	 * @param value Value of the event (for example a search keyword).
	 */
	public static void setEvent(final String key, final String value)
	{
		if(isInValid(key)) return;
		ElrozoSDK api = instance();
		api.setEvent_(key, value);
	}

	/**
	 * Log a tag. A single string is sent as "action.tag"; any other
	 * number of strings is sent as a JSON array in "action.tag_hierarchy".
	 */
	
	public static void tag(final String strings[])
	{
		ElrozoSDK api = instance();
		JSONArray array = new JSONArray();
		// Zero strings send an empty array as the hierarchy. Exactly one string is sent as a plain
		// tag.
		if( strings.length != 1)
		{	
			for(int i=0;i < strings.length; ++i)
				array.put(strings[i]);
			api.sendEvent_("action.tag_hierarchy", array.toString(), "T");
		}
		else
			api.sendEvent_("action.tag", strings[0], "S");
	}
	
	/**
	 * Log a purchase event named by the product ID. The details are sent as a JSON
	 * object when they parse as one, otherwise as a string.
     *
     * Keyword arguments:
     * product_id A string representing the product
     * purchase_details  A JSON string of other metadata
     *
	 */
	public static void purchaseEvent(final String product_id, final String purchase_details)
	{
		ElrozoSDK api = instance();
		try
		{
			// check if this json is valid, if so then treat it as such.
			new JSONObject(purchase_details);
			api.sendEvent_(product_id, purchase_details, "O");
		}
		catch(Exception e)
		{
			api.sendEvent_(product_id, purchase_details, "S");
		}
	}
	
	/**
	 * Sends an "action.counter" event holding the item name and its count.
	 * 
	 * @param key the name of the item
	 * @param quantity the count for the item
	 */
	public static void counterEvent(final String key, final int quantity)
	{
		try {
			ElrozoSDK api = instance();
			JSONObject obj = new JSONObject();
			obj.put("item", key);
			obj.put("count", quantity);
			// Sent as type O so that CloudService rebuilds it as a JSON object.
			api.sendEvent_("action.counter", obj.toString(), "O");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets how many events may be queued before they are sent off.
	 * Default is 10 events.
	 * 
	 * @param rate sample rate (number of events).
	 */
	public static void setSampleRate(int rate)
	{
		// The rate is not range checked. It travels with each later event intent, and 0 sends
		// whenever anything is stored.
		ElrozoSDK api = instance();
		api.setSampleRate_(rate);
	}
	
	/**
	 * Enable or disable sending the property slug with events.
	 * 
	 * @param flag whether to enable sharing in federated context or not
	 */
	public static void setFederated(boolean flag)
	{
		ElrozoSDK api = instance();
		api.setFederated_(flag);
	}
	
	private void setFederated_(boolean flag)
	{
		// Read when each event is queued. Without a slug the empty string is sent, and
		// CloudService omits it.
		m_isFederated = flag;
	}
	
	/**
	 * Set the property slug sent with events when federated mode is on.
	 * 
	 * @param propertySlugUrl slug URL
	 */
	public static void setPropertySlug(String propertySlugUrl) {
		ElrozoSDK api = instance();
		api.setPropertySlug_(propertySlugUrl);

	}
	private void setPropertySlug_(String value) {
		m_property_slug = value;
	}
	
	/**
	 * Dispatch queued events to Elrozo.
	 *
	 */
	public static void dispatch()
	{
		ElrozoSDK api = instance();
		api.dispatch_();
	}
    
	// **** Utility methods ******

	/**
	 * Set this to true so that the SDK broadcasts com.elrozo.CloudService.action.EVENT to your app.
	 * 
	 * @param v debug boolean
	 */
	public static void setDebug(boolean v)
	{
		ElrozoSDK api = instance();
		// Debug is copied into each intent, so a change applies from the next event or dispatch.
		api.setDebug_(v);
	}

	private void setSampleRate_(int rate)
	{
		m_sample_rate = rate;
	}
      
	/*
	 * Returns the browser ID, generating and storing a random UUID on first use.
	 */
	private synchronized String id(final Context context)
	{
		// Lookup order is memory, then preferences, then a new random UUID that is stored.
		if( null == m_browser_id ) {
		  SharedPreferences prefs = context.getSharedPreferences(
				  PREF_UNIQUE_ID, Context.MODE_PRIVATE);
		  m_browser_id = prefs.getString(PREF_UNIQUE_ID, null);
		
		  if (null == m_browser_id) {
		    m_browser_id = UUID.randomUUID().toString();
		
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putString(PREF_UNIQUE_ID, m_browser_id);
		    // commit writes synchronously, so the ID is on disk before it is used.
		    editor.commit();
		  }
		}
		return m_browser_id;
	}
	/*
	 * Stores the value and returns true if it is new or changed.
	 */
	private synchronized boolean remember(final String key, final String value)
	{
		// Event keys share this file with the browser ID, so an event key of ELROZO_UNIQ_ID would
		// replace it.
		SharedPreferences prefs = m_ctx.getSharedPreferences(
				  PREF_UNIQUE_ID, Context.MODE_PRIVATE);
		
		String val = prefs.getString(key, null);
		if( val == null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, value);
			editor.commit();
			return true;
		}
		else 
		{
			// its previously remember, check if its a new value.. if it is, update it.
			if(value.equalsIgnoreCase(val) == false)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(key, value);
				editor.commit();
				return true;
			}
		}
		return false;
	}

	private void setDebug_(boolean v)
	{
		m_debug = v;
	}

	/*
	 * Asks the CloudService to flush all queued events.
	 */
	private void dispatch_()
	{
    
		Intent msgIntent = new Intent(m_ctx, CloudService.class);
		// Type 2 makes CloudService send all stored events regardless of the sample rate.
		msgIntent.putExtra("message_type", 2);
		msgIntent.putExtra("enable_debug", m_debug);
    	m_ctx.startService(msgIntent);
	}
    
	/*
	 * Hands a single event to the CloudService.
	 */
	private void sendEvent_(final String key, final String value, final String type)
	{
		// purchaseEvent relies on this check for its product ID.
		if(isInValid(key)) return;
		Intent msgIntent = new Intent(m_ctx, CloudService.class);
		msgIntent.putExtra("api_key", m_api_key);
		msgIntent.putExtra("browser_id", id(m_ctx));
		msgIntent.putExtra("event_key", key);
		msgIntent.putExtra("event_value", value);
		msgIntent.putExtra("message_type", 1);
		msgIntent.putExtra("event_type", type);
		msgIntent.putExtra("enable_debug", m_debug);
		msgIntent.putExtra("sample_rate", m_sample_rate);
		// Starts at 0 in each process and rises by one for every event handed over.
		msgIntent.putExtra("counter", m_counter++);
		if (m_isFederated) {
			msgIntent.putExtra("property_slug", (m_property_slug == null ? "" :  m_property_slug));
		} else {
			msgIntent.putExtra("property_slug", "");
		}

		m_ctx.startService(msgIntent);
	}	


	// Reads the stored JSON config; the value is currently unused.
	private void loadConfig()
	{
		// check if its in memory
		if(m_configJSON == null)
		{
			SharedPreferences prefs = m_ctx.getSharedPreferences(
		                  PREF_UNIQUE_ID, Context.MODE_PRIVATE);	
			prefs.getString("ELROZO_JSON_CONFIG", null);
		}
		
	}
}
