package com.elrozo;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Elrozo data-collection CloudService stores incoming events locally in an
 * on-disk SQLite database for store-and-forward behaviour.
 * 
 * CloudService checks with the network connectivity manager that connectivity is available prior to 
 * data transmission to Elrozo servers.
 * 
 * CloudService bundles events into a single payload once more than n (default=10) events are queued,
 * or when a flush is requested, and sends it off to Elrozo.
 * 
 * You *should* not have to call or edit this class ever. It is driven by the core API.
 * 
 */

public class CloudService extends IntentService {
	/**
	 * Serves as the log tag and as the worker thread name passed to IntentService.
	 */
	private static final String TAG = "ElrozoCloudService";
	public final static String ELROZO_EVENT  = "com.elrozo.CloudService.action.EVENT";
	private boolean m_debug = false;
	private static final String ELROZO_SDK_VERSION = "android.6";	
	private final static String URL_TEMPLATE = "https://%s.capture.elrozo.com/v0/event/";
	private boolean m_flush=false;
	private Context m_ctx;
	private EventDatabase m_db;
	private int m_minBucket = 10;
	private int m_items = 0;
	private String m_URL = null;
	private int m_micro_timer = 0;
	private int m_timer_tries = 0;
	private int m_counter;
	
	// Timeout control data
	static final String ACTION = "com.elrozo.ALARM";
	
	// ********* ANDROID SERVICE MECHANICS **********
	
	public CloudService() {
		// IntentService handles intents one at a time on this worker thread, so onHandleIntent
		// never runs twice at once.
		super(TAG);
		Log.d(TAG, "Contruct");
		m_ctx = this;	
		m_db  = new EventDatabase(m_ctx);
		// These counters start from zero in each new instance, while queued rows stay in the
		// database.
		m_flush = false;
		m_minBucket = 10;
		m_items = 0;
		m_URL = null;
		m_micro_timer = 0;
		m_timer_tries = 0;
		m_debug = false;
	}
	
	

	@Override
	// Message types:
	// Type 1: process user event
	// Type 2: flush everything out
	// Otherwise: process the queue
	protected void onHandleIntent(Intent workIntent) {
		// A missing message_type reads as 0 and takes the plain queue check below.
		int message_type = workIntent.getIntExtra("message_type", 0);
		
		if(message_type == 1)
		{
			final String api_key 	     = workIntent.getStringExtra("api_key");
			final String browserid		 = workIntent.getStringExtra("browser_id");
			final String event_key		 = workIntent.getStringExtra("event_key");
			final String event_value     = workIntent.getStringExtra("event_value");
			final String event_type_     = workIntent.getStringExtra("event_type");
			final String property_slug   = workIntent.getStringExtra("property_slug");
			m_debug = workIntent.getBooleanExtra("enable_debug", false);
			// Only event intents update the threshold. A flush keeps the last value this instance
			// saw.
			m_minBucket 				 = workIntent.getIntExtra("sample_rate", 10);
			m_counter					 = workIntent.getIntExtra("counter", 0);

			sendEvent(api_key, browserid, event_key, event_value, event_type_, m_counter, property_slug);
		}

		// send off to transmission queue
		else if(message_type == 2)
		{
			m_debug = workIntent.getBooleanExtra("enable_debug", false);
			// If there is no network this flag stays set, so the next pass that reaches
			// processQueue sends everything.
			m_flush=true;
            try_processQueue();
		}

		// check if any events
		else 
			try_processQueue();

		// Advances after every intent so that successive timestamps get different suffixes.
		inc_timer();

	}
	
	private void broadcast(final String mesg)
	{
		if( m_debug == false ) return;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ELROZO_EVENT);
	    broadcastIntent.putExtra("event_mesg", mesg);
	    m_ctx.sendBroadcast(broadcastIntent);

	}
	
	// ********** INTERNAL FUNCTIONS **********
	
	private void inc_timer()
	{
		m_micro_timer += 1;
		// Keeps the suffix to three digits, 000 to 999.
		if(m_micro_timer > 999) m_micro_timer = 0;
	}
	
	// Whether an active, connected network is available
	private boolean haveNetwork()
	{
		// True for any connected active network, roaming included.
		NetworkInfo activeNetwork;
		ConnectivityManager cm = (ConnectivityManager)m_ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    activeNetwork = cm.getActiveNetworkInfo();
		if( activeNetwork != null && activeNetwork.isConnected() )
		{
			if(activeNetwork.isRoaming())
				return true;
			return true;
		}
		return false;
	}

	// returns the timestamp in ISO format
	private String getTimeStamp()
	{
		// The '#' marks where the counter goes, between the milliseconds and the zone offset.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'#'Z");
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		String iso8601 = sdf.format(ts); // now replace super-sized micro
		// For example, milliseconds .123 with counter 7 give .123007, followed by the offset.
		String col = String.format("%03d", m_micro_timer);
		String out = iso8601.replace("#", col);
		return out;
	}	
	
	private void sendEvent(String api_key, String browser_id, String key, String value, String type, int counter, String property_slug)
	{	
		// remember data for now store in SQL
		remember(api_key, browser_id, key, value, getTimeStamp(), type, counter, property_slug);

		// check with connectivity manager if services is available.
		// sends stuff off if its cool
		try_processQueue();
	}

	private void remember(String api_key, String browser_id, String key, String value, String timestamp, String type, int counter, String property_slug)
	{
		Log.d(TAG, "REMEMBER:"+key+" "+value);
		// Counts only events stored by this instance. Rows left by an earlier instance are not
		// included.
		m_items++;
		m_db.insert(api_key, browser_id, key, value, timestamp, type, counter, property_slug);
      }

	/*
	 *  This sets off the time-out mechanism to check in with
	 *  the CloudService in 15 sec for flushing to the server.
	 */
	private void setTimer()
	{

		// check for anything, including rows stored by an earlier instance
		Cursor pending = m_db.getAllEvents();
		int queued = pending.getCount();
		pending.close();
		m_db.closeLast(); // cursor must close first
		if(m_items > 0 || queued > 0)
		{
			// running backoff system so it does not run battery yet bursts data when possible
			++m_timer_tries;
			// Tries 1 to 5 arm an alarm. Later calls arm nothing until a batch is sent or nothing
			// is queued (m_items and the stored rows both 0).
			if( m_timer_tries < 6)
			{
				Calendar cal = Calendar.getInstance();
				Intent in = new Intent(m_ctx, AlarmReceiver.class);
				// A pending flush goes with the alarm, as the next pass runs in a new instance.
				if (m_flush) in.putExtra("message_type", 2);
				// The same component and request code return the same PendingIntent, so each set
				// replaces any pending alarm instead of adding one.
				PendingIntent pi = PendingIntent.getBroadcast(m_ctx, 0, in, m_flush ? PendingIntent.FLAG_UPDATE_CURRENT : 0);
				// 15 secs
				cal.add(Calendar.SECOND, 15);

				AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
				// RTC does not wake a sleeping device. The alarm fires once the device is awake.
				am.set(AlarmManager.RTC, cal.getTimeInMillis(), pi);
			}
		}
		else
		{
			m_timer_tries = 0;	
		}

	}
	
	/*
	 * Looks at connectivity manages, decides what to do based on what it has.
	 */
	private void try_processQueue()
	{
		// check with queue if theres anything worth transmitting
		if( haveNetwork() == false )
		{
			Log.d(TAG, "SLEEPING");
			// retry later
			setTimer();
			return; // dont do anything
		}
		// flush
		try {
			processQueue();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Sends all queued events when more than m_minBucket
	 * are stored.
	 * 
	 * **** ONLY EXCEPTION ******* m_minBucket does not apply 
	 * when operation flush is issued, in this case fetch all 
	 * to push off.
	 * 
	 */
	private void processQueue() throws JSONException
	{
		String api_key  = "";
		String browser_id = "";
		Cursor cursor = m_db.getAllEvents();
		// The test is strictly greater: with the default 10, the eleventh stored event triggers
		// the send.
		if(m_flush || cursor.getCount() > m_minBucket)
		{
			
			// ok now enumerate and aggregate
			cursor.moveToFirst();
			JSONArray events = new JSONArray();
			ArrayList<Integer> delete_ids = new ArrayList<Integer>();
			
			// Package each event and its details for sending..
			while (cursor.isAfterLast() == false) 
			{
				JSONObject ev = new JSONObject();
				// types event
				String etype =  cursor.getString(6);
				
				ev.put("name", cursor.getString(1));
				// string
				if("S".contentEquals(etype))
				{
					ev.put("value", cursor.getString(2));
				}
				// json array
				else if("T".contentEquals(etype))
				{
					// A stored value that does not parse as JSON throws out of processQueue before
					// anything is sent or deleted.
					JSONArray jarray = new JSONArray(cursor.getString(2));
					ev.put("value", jarray );				
				}
				// json object
				else if("O".contentEquals(etype))
				{
					JSONObject jo = new JSONObject(cursor.getString(2));
					ev.put("value", jo );				
				}
				// int
				else if("N".contentEquals(etype))
				{
					try				
					{
						int count = Integer.parseInt(cursor.getString(2));
						ev.put("value", count );		
					}
					catch(Exception e)
					{
						// A non-numeric N value is sent as the string "null".
						ev.put("value", "null");
					}
				}
				// Types other than S, T, O and N leave the event without a value field.
				ev.put("timestamp", cursor.getString(3));
				// Each row overwrites the key, so the whole batch goes out under the last row's
				// API key.
				api_key     		= cursor.getString(4);	
				browser_id 			= cursor.getString(5);
				ev.put("browser_id", browser_id);
				// The counter from ElrozoSDK is sent as "unique".
				ev.put("unique", cursor.getInt(7));
				String property_slug = cursor.getString(8);
				// An empty slug means not federated, and the field is then omitted.
				if ( property_slug.length() > 0 ) {
					ev.put("property_slug", property_slug);
				}
				// Only the ids collected here are deleted, and only once transmitEvents reports the
				// batch delivered.
				delete_ids.add(cursor.getInt(0));
				events.put(ev);
				
				cursor.moveToNext();
				m_items--;
			}

			// Rows stored by earlier instances can push the count below zero.
			if( m_items < 0 ) m_items = 0;
			
			// Transmit events to the server with the api key; clean up once delivered.
			if(transmitEvents(api_key, events))
				m_db.delete_batch(delete_ids);
			
			// finally reset micro-delay used for queing and handling retries
			m_micro_timer = 0;
			// Gives setTimer five fresh alarms after a batch is sent.
			m_timer_tries = 0;
			
		}

		// always reset
		m_flush=false;
		cursor.close();
		m_db.closeLast(); // cursor must close first
		
	}
	
	/*
	 * Transmits the collated events
	 * data to the Elrozo service.
	 * 
	 * @param api_key - api_key for transmit
	 * @param events - JSON array of the events to send.
	 */
	private boolean transmitEvents(final String api_key, final JSONArray events)
	{
		try
		{
			JSONObject req = buildRequest(api_key, events);
			Log.d(TAG, req.toString());
			// The URL is built once per instance from the first key. Later keys do not change it.
			if(m_URL == null)
				m_URL = String.format(URL_TEMPLATE, api_key);
			broadcast("SENDING:"+req);
			return sendHttpPost(m_URL, req) != null;
		}
		// if we got an exception while building this is fatal
		catch (JSONException e1) {
			SafeLog(TAG, e1.getMessage());
			broadcast("ERROR:"+e1.getMessage());
			return false;
		}

	}
	
	/*
	 * Builds a proper JSON request 
	 * string.
	 * @param api_key - api_key for transmit
	 * @param events - JSON array of the events to send.
	 * @throws JSONException
	 */
	
	private JSONObject buildRequest(final String api_key, final JSONArray events) throws JSONException
	{
		// build JSONObject for transmission
		JSONObject req = new JSONObject();
		req.put("api_key", api_key);	
		req.put("events", events);
		// Advances the suffix so that transmit_time gets a fresh one.
		inc_timer(); // safety
		req.put("transmit_time", getTimeStamp());
		req.put("version",ELROZO_SDK_VERSION);
		return req;
	}
	
	/*
	 * Returns a formatted time stamp for 
	 * a given milli-sec
	 */
	private String format(long t)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
		Timestamp ts = new Timestamp(t);
		String iso8601 = sdf.format(ts);
		return iso8601;
	}
	
	// Utility to make sure the log call executes safely.
	private void SafeLog(final String t, final String mesg)
	{
		// Exception messages may be null.
		if( mesg != null )
		    Log.e(t, mesg);
		else
			Log.e(t, "expection no message");			
	}

	
  // -------------------------------------------------------------------------------------------------------------------
  // Send Http POST request - handles Http POST request
  // -------------------------------------------------------------------------------------------------------------------
    public JSONObject sendHttpPost(String url, JSONObject jsonObjSend) {
    
        try {
    
            HttpRequest jsonParser = new HttpRequest();
            String json  = jsonParser.sendJSONPost(url, jsonObjSend);
            // Any failure, including a reply that is not JSON, is logged and returns null, which
            // transmitEvents takes as not delivered.
            JSONObject jOBJ = new JSONObject(json);
            return jOBJ;
    
        } catch (Exception e){
    
            SafeLog(TAG, e.getMessage());
            return null;
        }
    
    }
}
