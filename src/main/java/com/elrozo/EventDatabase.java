package com.elrozo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The CloudService's on-disk queue of events waiting to be sent. getAllEvents returns the
 * columns in the order CloudService reads them: id, key, value, timestamp, api key, browser id,
 * type, counter, property slug.
 */
public class EventDatabase extends SQLiteOpenHelper {

	private static final String DB_NAME = "elrozo_events.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "events";

	private SQLiteDatabase m_last;

	public EventDatabase(Context context) {
		// The context may not be attached yet (CloudService's constructor); it is used only when
		// the database is first opened.
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_key TEXT,"
				+ " event_value TEXT, timestamp TEXT, api_key TEXT, browser_id TEXT, type TEXT,"
				+ " counter INTEGER, property_slug TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public synchronized void insert(String api_key, String browser_id, String key, String value, String timestamp,
			String type, int counter, String property_slug) {
		ContentValues values = new ContentValues();
		values.put("event_key", key);
		values.put("event_value", value);
		values.put("timestamp", timestamp);
		values.put("api_key", api_key);
		values.put("browser_id", browser_id);
		values.put("type", type);
		values.put("counter", counter);
		values.put("property_slug", property_slug);
		getWritableDatabase().insert(TABLE, null, values);
	}

	/**
	 * All queued events, oldest first. The caller closes the cursor, then calls closeLast.
	 */
	public synchronized Cursor getAllEvents() {
		m_last = getWritableDatabase();
		return m_last.query(TABLE, new String[] { "_id", "event_key", "event_value", "timestamp", "api_key",
				"browser_id", "type", "counter", "property_slug" }, null, null, null, null, "_id");
	}

	public synchronized void delete_batch(ArrayList<Integer> ids) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (Integer id : ids) {
				db.delete(TABLE, "_id = ?", new String[] { String.valueOf(id) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Closes the database opened by the last getAllEvents.
	 */
	public synchronized void closeLast() {
		if (m_last != null) {
			m_last.close();
			m_last = null;
		}
	}
}
