package com.selbero.azimov;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.model.KeyValueDbTable;
import com.selbero.azimov.model.PrefsCache;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to current settings inside the app.
 * 
 * It can retrieve from normal resources, or from a key-value
 * table that is added dynamically, so that these settings can
 * be modified at runtime.
 * 
 * Settings is a singleton that relies on the Application context.
 * 
 * To initialize and start using Settings, call the following
 * in your Application's onCreate method, or make sure it is called
 * before any other use of Settings class:
 * 
 * <code>Settings.initialize(this);</code>
 */
public class Settings {


	/**
	 * Singleton instance
	 */
	private static Settings instance;


	/**
	 * Matched case-insensitively by getBooleanByKey; any other text, such as "on", counts as not
	 * found and the lookup moves to the next source.
	 */
	public static final String[] BOOL_FALSE_STRINGS = new String[] {
		"0",
		"false",
		"no",
	};
	public static final String[] BOOL_TRUE_STRINGS = new String[] {
		"1",
		"true",
		"yes",
	};

	/**
	 * Table name prefixes that a key may start with
	 */
	public static final String[] INFO_TABLES = new String[] {
		"info_auth",
		"config",
		"info"
	};


	/**
	 * Log strings prefix
	 */
	private static final String TAG = Settings.class.toString();

	/**
	 * Exception for a case where a Database that is being passed
	 * as argument is invalid or in undefined state
	 *
	 */
	private class InvalidDbException extends RuntimeException {
	}

	/**
	 * Exception for a case where the the table and field combination
	 * is invalid (= one of them is null while the other is non-null)
	 *
	 */
	private class InvalidTableFieldCombinationException extends RuntimeException {
	}
	
	
	private class InvalidValueTypeException extends RuntimeException {
	}


	/**
	 * Local copy of the default application context.
	 * It is used when retrieving resources and appropriate meta-data for the default settings
	 */
	private final Context mContext;


	/**
	 * Key-value tables that hold the settings and the resources.
	 * These should be added dynamically to Settings when needed.
	 */
	private KeyValueDbTable mSettingsKVTable, mResourceKVTable;


	/**
	 * Static method is used as the interface to Settings class to make it usable without
	 * initializing every time the instance.
	 * Usage: include this in the onCreate method of your Application implementation
	 * (or make sure it is called before you use Settings class to access your settings)
	 * <code>Settings.initialize(this)</code>
	 * @param context
	 */
	public static void initialize(Context context){
		// Fails at once here rather than later on first use.
		if(context == null)
			throw new NullPointerException("context == null");

		// Calling again replaces the instance and its context; previously set tables are dropped.
		instance = new Settings(context);
	}

	/**
	 * Set properties db table
	 * 
	 * @param db SQLite database object
	 * @param tableName name of the settings table
	 * @param keyFieldName name of the key field
	 * @param valueFieldName name of the value field
	 * @param defaultFieldName name of the default field
	 */
	public static void setSettingsDbTable(
			SQLiteDatabase db,
			String tableName,
			String keyFieldName,
			String valueFieldName,
			String defaultFieldName
			) {
		// Throws NullPointerException if initialize has not run. The table is kept only when
		// R.bool.settings_kv_enabled is true, otherwise the call does nothing.
		checkInstance();
		instance.setSettingsKvDbTable(db, tableName, keyFieldName, valueFieldName, defaultFieldName);
	}


	/**
	 * Set resource db table
	 * 
	 * @param db SQLite database object
	 * @param tableName name of the settings table
	 * @param keyFieldName name of the key field
	 * @param valueFieldName name of the value field
	 * @param defaultFieldName name of the default field
	 */
	public static void setResourceDbTable(
			SQLiteDatabase db,
			String tableName,
			String keyFieldName,
			String valueFieldName,
			String defaultFieldName
			) {
		checkInstance();
		// The table is kept only when R.bool.resource_kv_enabled is true.
		instance.setResourceKvDbTable(db, tableName, keyFieldName, valueFieldName, defaultFieldName);
	}

	/**
	 * Get string value by key
	 * @param key
	 * @return resource
	 */
	public static String getString(String key){
		return getString(key, (String)null);
	}

	/**
	 * Get JSONObject by the key
	 * @param key
	 * @return JSONObject from json encoded string.. null if not found
	 */
	public static JSONObject getJSONObject(String key) {
		try {
			// A missing or empty value returns null; malformed JSON is logged and also returns
			// null.
			String JSONString = getString(key,null);
			if(!TextUtils.isEmpty(JSONString)) return new JSONObject(JSONString); 
		} catch (JSONException e) {
			Logger.e(TAG, e);
		}
		return null;
	}

	/**
	 * Get JSONArray by the key
	 * @param key
	 * @return new JSONArray from json encoded string.. will return empty if not found
	 */
	public static JSONArray getJSONArray(String key){
		return getJSONArray(key,null);
	}
	/**
	 * Get JSONArray by the key
	 * @param key
	 * @return new JSONArray from json encoded string.. will return empty if not found
	 */
	public static JSONArray getJSONArray(String key, String defaultJSON) {
		try {
			String json = getString(key, defaultJSON);
			// Never returns null: a missing value or malformed JSON gives an empty array.
			if(json != null) return new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new JSONArray();
	}

	/**
	 * Get string value by key
	 * @param key
	 * @param defaultValueId
	 * @return resource
	 */
	public static String getString(String key, int defaultValueId){
		// The default string is read from resources before the lookup, even when the key is found.
		return getString(key, instance.mContext.getString(defaultValueId));
	}
	/**
	 * Get string value by key
	 * @param key
	 * @param defaultValue
	 * @return resource
	 */
	public static String getString(String key, String defaultValue) {
		checkInstance();
		// The cache key joins key and default, so "foo" with default "bar" becomes
		// "SettingsKV_foo__bar" and each default is cached separately; a null default becomes
		// "null". Once cached, later changes in the settings table are not seen here.
		final String keyCached = "SettingsKV_" + key + "__" + defaultValue;
		String result;
		if(PrefsCache.getInstance(instance.mContext).contains(keyCached)) {
			result = PrefsCache.getInstance(instance.mContext).get(keyCached, defaultValue);
		} else {
			result = instance.getStringByKey(key, defaultValue);
			PrefsCache.getInstance(instance.mContext).put(keyCached, result);
		}
		
		return result;
	}

	/**
	 * Get comma separated string value by key
	 * @param key
	 * @param defaultValueArr
	 * @return resource
	 */
	public static String[] getStringArray(String key, String[] defaultValueArr){
		// Uncached. The value is split on commas with no trimming, so "a, b" gives "a" and " b",
		// and trailing empty items are dropped.
		checkInstance();

		String str = instance.getStringByKey(key, null);
		if(str != null){
			return str.split(",");
		}
		return defaultValueArr;
	}

	/**
	 * Get boolean value by key
	 * @param key
	 * @param defaultValue
	 * @return setting
	 */
	public static Boolean getBoolean(String key, Boolean defaultValue) {
		checkInstance();
		// defaultValue must not be null; it is unboxed both on a cache hit and when passed to
		// getBooleanByKey.
		final String keyCached = "SettingsKV_" + key + "__" + defaultValue;
		boolean result;
		if(PrefsCache.getInstance(instance.mContext).contains(keyCached)) {
			result = PrefsCache.getInstance(instance.mContext).get(keyCached, defaultValue.booleanValue());
		} else {
			result = instance.getBooleanByKey(key, defaultValue);
			PrefsCache.getInstance(instance.mContext).put(keyCached, result);
		}
		return result;
	}

	/**
	 * Get long value by key
	 * @param key
	 * @param defaultValue
	 * @return resource
	 */
	public static long getLong(String key, long defaultValue){
		checkInstance();
		final String keyCached = "SettingsKV_" + key + "__" + defaultValue;
		long result;
		if(PrefsCache.getInstance(instance.mContext).contains(keyCached)) {
			result = PrefsCache.getInstance(instance.mContext).get(keyCached, defaultValue);
		} else {
			result = instance.getLongByKey(key, defaultValue);
			PrefsCache.getInstance(instance.mContext).put(keyCached, result);
		}
		return result;
	}

	/**
	 * Get int value by key
	 * @param key
	 * @param defaultValue
	 * @return resource
	 */
	public static Integer getInt(String key, int defaultValue){
		checkInstance();
		final String keyCached = "SettingsKV_" + key + "__" + defaultValue;
		int result;
		if(PrefsCache.getInstance(instance.mContext).contains(keyCached)) {
			result = PrefsCache.getInstance(instance.mContext).get(keyCached, defaultValue);
		} else {
			result = instance.getIntByKey(key, defaultValue);
			PrefsCache.getInstance(instance.mContext).put(keyCached, result);
		}
		return result;
	}
	
	public static Double getDouble(String key, Double defaultValue) {
		checkInstance();
		// defaultValue must not be null; it is unboxed both on a cache hit and when passed to
		// getDoubleByKey.
		final String keyCached = "SettingsKV_" + key + "__" + defaultValue;
		double result;
		if(PrefsCache.getInstance(instance.mContext).contains(keyCached)) {
			result = PrefsCache.getInstance(instance.mContext).get(keyCached, defaultValue.doubleValue());
		} else {
			result = instance.getDoubleByKey(key, defaultValue);
			PrefsCache.getInstance(instance.mContext).put(keyCached, result);
		}
		return result;
	}

	/**
	 * Get string array value by separated key
	 * @param key
	 * @param separator
	 * @return resource, or null if separator or value is empty
	 */
	public static String[] getArray(String key, String separator){
		// Uncached and without the initialization check. The separator is a regular expression, so
		// "." or "|" must be escaped.
		String[] result = null;
		if(!TextUtils.isEmpty(separator)) {
			String strValue = instance.getStringByKey(key, "");
			if(!TextUtils.isEmpty(strValue)) {
				result = strValue.split(separator);
			}
		}
		return result;
	}

	/**
	 * Get bitmap by key. The bitmap may need to be resized using Bitmap.createScaledBitmap().
	 * <br><br>
	 * NOTE! Use Bitmap creation sparingly, always prefer to declare the resource in drawables instead
	 *
	 * @param key
	 * @return resource
	 */
	public static Bitmap getBitmap(String key){
		checkInstance();
		return instance.getBitmapByKey(key);
	}

	/**
	 * Checks whether an instance of the Settings is created and
	 * prepared to access the resources and other information
	 * by calling one of the static methods.
	 *
	 * If Settings class is not initialized yet, a NullPointerException will be thrown
	 */
	private static void checkInstance() {
		if(instance == null){
			throw new NullPointerException("Settings instance is not initialized. Please initialize with Settings.initialize(context)");
		}
	}

	/**
	 * Return true if initialized
	 * @return
	 */
	public static boolean isInitialized(){
		return instance != null;
	}

	/**
	 * @param context
	 * @see #initialize
	 */
	private Settings (Context context) {
		mContext = context;
	}

	public void setSettingsKvDbTable(
			SQLiteDatabase db,
			String tableName,
			String keyFieldName,
			String valueFieldName,
			String defaultFieldName
			){
		// When the flag is false, any previously set table stays in place.
		if(mContext.getResources().getBoolean(R.bool.settings_kv_enabled)){
			mSettingsKVTable = new KeyValueDbTable(db, tableName, keyFieldName, valueFieldName, defaultFieldName);
		}
	}


	public void setResourceKvDbTable(
			SQLiteDatabase db,
			String tableName,
			String keyFieldName,
			String valueFieldName,
			String defaultFieldName
			){
		if(mContext.getResources().getBoolean(R.bool.resource_kv_enabled)){
			mResourceKVTable = new KeyValueDbTable(db, tableName, keyFieldName, valueFieldName, defaultFieldName);
		}
	}

	/**
	 * Find and provide a double value for requested key from the settings table
	 * 
	 * @param key
	 * @param defaultResult
	 * @return
	 */
	public synchronized double getDoubleByKey(String key, double defaultResult) {
		double result = 0d;
		boolean foundResult = false;

		// Check if we have settings to parse at all
		if(mContext.getResources().getBoolean(R.bool.settings_kv_enabled)){


			// Get from DB
			if(mSettingsKVTable != null && mSettingsKVTable.isDbOpen()) {
				try {
					String stringValue = mSettingsKVTable.getString(key);

					if(stringValue != null && stringValue.length() > 0){
						try {
							result = Double.valueOf(stringValue);
							foundResult = true;
						} catch (NumberFormatException e) {
							e.printStackTrace();
							foundResult = false;
						}
					}

				} catch (KeyValueDbTable.KeyNotFoundException e) {
					// not in database, fall back to default
				} catch (Exception e) {
					Logger.e(TAG, e);
				}
			}

		}

		if(!foundResult){
			// If not found, set to default
			result = defaultResult;
		}

		return result;
	}




	/**
	 * Find and provide a long value for requested key from the settings table
	 * 
	 * @param key
	 * @param defaultResult
	 * @return
	 */
	public synchronized long getLongByKey(String key, long defaultResult) {
		long result = 0L;
		boolean foundResult = false;

		// Check if we have settings to parse at all
		if(mContext.getResources().getBoolean(R.bool.settings_kv_enabled)){


			// Get from DB
			if(mSettingsKVTable != null && mSettingsKVTable.isDbOpen()) {
				try {
					String stringValue = mSettingsKVTable.getString(key);

					if(stringValue != null && stringValue.length() > 0){
						try {
							result = Long.valueOf(stringValue);
							foundResult = true;
						} catch (NumberFormatException e) {
							e.printStackTrace();
							foundResult = false;
						}
					}

				} catch (KeyValueDbTable.KeyNotFoundException e) {
					// not in database, fall back to default
				} catch (Exception e) {
					Logger.e(TAG, e);
				}
			}

		}

		if(!foundResult){
			// If not found, set to default
			result = defaultResult;
		}

		return result;
	}



	/**
	 * Find and provide an int value for requested key
	 * 
	 * @param key
	 * @param defaultResult
	 * @return
	 */
	public synchronized int getIntByKey(String key, int defaultResult) {
		int result = 0;
		boolean foundResult = false;

		// look in app resources
		int propResourseId = Reflect.getResourceId(mContext, "integer", "ANDROID_" + key);
		if(propResourseId > 0){
			result = mContext.getResources().getInteger(propResourseId);
			foundResult = true;
		}


		// Check if we have settings to parse at all
		if(!foundResult && mContext.getResources().getBoolean(R.bool.settings_kv_enabled)){

			// Get from DB
			if(mSettingsKVTable != null && mSettingsKVTable.isDbOpen()) {
				try {
					String stringValue = mSettingsKVTable.getString(key);

					if(stringValue != null && stringValue.length() > 0){
						try {
							result = Integer.valueOf(stringValue);
							foundResult = true;
						} catch (NumberFormatException e) {
							e.printStackTrace();
							foundResult = false;
						}
					}

				} catch (KeyValueDbTable.KeyNotFoundException e) {
					// not in database, continue with resources
				} catch (Exception e) {
					Logger.e(TAG, e);
				}
			}

		}


		if(!foundResult){
			// look in app resources for custom property
			propResourseId = Reflect.getResourceId(mContext, "integer", key);
			if(propResourseId > 0){
				result = mContext.getResources().getInteger(propResourseId);
				foundResult = true;
			}
		}

		if(!foundResult){
			// If not found, set to default
			result = defaultResult;
		}

		return result;
	}


	/**
	 * Find and provide a boolean value for requested key<br>
	 * 
	 * Algorithm for choosing value of a key:<br>
	 * 
	 * <ol>
	 * <li>Look for "ANDROID_" + key in app resources, under 'bool' definitions. If found, return value</li>
	 * <li>Look for "ANDROID_" + key in the settings table. If found, return value</li>
	 * <li>Look for key in the settings table. If found, return value</li>
	 * <li>Look for key in app resources, under 'bool' definitions. If found, return value</li>
	 * <li>If not found in any of these sources, then return defaultResult</li>
	 * </ol>
	 * 
	 * @param key
	 * @param defaultResult
	 * @return
	 */
	public synchronized boolean getBooleanByKey(String key, boolean defaultResult) {

		boolean result = false;
		boolean foundResult = false;

		// look in app resources
		int propResourseId = Reflect.getResourceId(mContext, "bool", "ANDROID_" + key);
		if(propResourseId > 0){
			result = mContext.getResources().getBoolean(propResourseId);
			foundResult = true;
		}


		// Check if we have settings to parse at all
		if(!foundResult && mContext.getResources().getBoolean(R.bool.settings_kv_enabled)){

			// Get from DB
			if(mSettingsKVTable != null && mSettingsKVTable.isDbOpen()) {
				try {
					String stringValue = mSettingsKVTable.getString("ANDROID_" + key);

					// A value that is neither a true nor a false string leaves foundResult false,
					// so the lookup continues with the next source.
					if(stringValue != null && stringValue.length() > 0){
						for(String value : BOOL_TRUE_STRINGS){
							if(stringValue.equalsIgnoreCase(value)){
								result = true;
								foundResult = true;
							}
						}
						if(!foundResult){
							for(String value : BOOL_FALSE_STRINGS){
								if(stringValue.equalsIgnoreCase(value)){
									result = false;
									foundResult = true;
								}
							}
						}
					}

				} catch (KeyValueDbTable.KeyNotFoundException e) {
					// not in database, continue with standard key
				} catch (Exception e) {
					Logger.e(TAG, e);
				}
			}

		}


		// Get from DB
		if(!foundResult && mContext.getResources().getBoolean(R.bool.settings_kv_enabled)){
			// Get from DB
			if(mSettingsKVTable != null && mSettingsKVTable.isDbOpen()) {
				try {
					String stringValue = mSettingsKVTable.getString(key);

					if(stringValue != null && stringValue.length() > 0){
						for(String value : BOOL_TRUE_STRINGS){
							if(stringValue.equalsIgnoreCase(value)){
								result = true;
								foundResult = true;
							}
						}
						if(!foundResult){
							for(String value : BOOL_FALSE_STRINGS){
								if(stringValue.equalsIgnoreCase(value)){
									result = false;
									foundResult = true;
								}
							}
						}
					}

				} catch (KeyValueDbTable.KeyNotFoundException e) {
					// Only the plain key logs when it is missing; the "ANDROID_" key is skipped
					// silently.
					Log.w(TAG, "Not found in database " + key);
				} catch (Exception e) {
					Logger.e(TAG, e);
				}
			}
		}


		if(!foundResult){
			// look in app resources for custom property
			propResourseId = Reflect.getResourceId(mContext, "bool", key);
			if(propResourseId > 0){
				result = mContext.getResources().getBoolean(propResourseId);
				foundResult = true;
			}
		}



		if(!foundResult){
			// If not found, set to default
			result = defaultResult;
		}

		return result;
	}

	/**
	 * Find and provide a string value for requested key
	 * @param key
	 * @param defaultResult
	 * @return
	 */
	public synchronized String getStringByKey(String key, String defaultResult) {

		String result = null;
		boolean foundResult = false;

		// look in app resources
		int propResourseId = Reflect.getResourceId(mContext, "string", "ANDROID_" + key);
		if(propResourseId > 0){
			result = mContext.getString(propResourseId);
			foundResult = true;
		}

		// Check db
		if(!foundResult && 
				mSettingsKVTable != null && mSettingsKVTable.isDbOpen()) {
			try {
				// Any stored value, even an empty one, counts as found, so an "ANDROID_" row
				// always overrides the plain key.
				result = mSettingsKVTable.getString("ANDROID_" + key);
				foundResult = true;
			} catch (KeyValueDbTable.KeyNotFoundException e) {
				// not in database, continue with standard key
			} catch (Exception e) {
				Logger.e(TAG, e);
			}
		}

		// Check db for standard key
		if(!foundResult && 
				mSettingsKVTable != null && mSettingsKVTable.isDbOpen()) {
			try {
				result = mSettingsKVTable.getString(key);
				// An empty value under the plain key counts as missing and falls through to
				// resources.
				if(!TextUtils.isEmpty(result)) {
					foundResult = true;
				} else {
					foundResult = false;
				}
			} catch (KeyValueDbTable.KeyNotFoundException e) {
				Log.w(TAG, "Not found in database " + key);
			} catch (Exception e) {
				Logger.e(TAG, e);
			}
		}

		if(!foundResult){
			// look in app resources for custom property
			propResourseId = Reflect.getResourceId(mContext, "string", key);
			if(propResourseId > 0){
				result = mContext.getString(propResourseId);
				foundResult = true;
			}
		}

		if(!foundResult){
			// If not found, set to default
			result = defaultResult;
		}

		return result;
	}



	/**
	 * Check if a value is currently within the array value for the specific key
	 * Example: CASE: send_errors_to_support has values "first@example.com,second@example.com"
	 * (where the separator is a comma)
	 * 
	 * 
	 * NOTE! This is case insensitive check.
	 * 
	 * Usage:
	 * Settings.hasItemInValue("send_errors_to_support", "first@example.com", ",")
	 * Will return true
	 * 
	 * @param key
	 * @param item
	 * @param separator
	 * @return
	 */
	public static boolean hasItemInValue(String key, String item, String separator) {
		// Returns false for an empty key or item. Items are compared whole without trimming, so
		// with "a@x, b@x" the item "b@x" does not match " b@x".
		boolean ret = false;
		if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(item)) {

			String[] array = Settings.getArray(key, separator);
			if(array != null && array.length > 0) {
				for(int i = 0; i < array.length; i ++) {
					if(item.equalsIgnoreCase(array[i])) {
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}


	/**
	 * Will look into the resource KV table first
	 * then in the settings KV table
	 * then in res/drawable and if not found will return null
	 * 
	 * @param key
	 * @return
	 */
	public synchronized Bitmap getBitmapByKey(String key) {

		// Returns null when no source yields a bitmap. BitmapFactory returns null for undecodable
		// bytes, so bad data falls through to the next source.
		Bitmap result = null;

		// Try from resource
		if(result == null && mContext.getResources().getBoolean(R.bool.resource_kv_enabled)){
			if(mResourceKVTable != null && mResourceKVTable.isDbOpen()) {
				try {
					byte[] byteArray = mResourceKVTable.getBlob(key);
					// A null blob throws inside the try and is caught, so the next source is
					// tried.
					result = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
				} catch (KeyValueDbTable.KeyNotFoundException e) {
					// not in resource table
				} catch (Exception e) {
					// ignore and try the next source
				}
			}

		}



		// Try from settings
		if(result == null && mContext.getResources().getBoolean(R.bool.settings_kv_enabled)){
			// Get from DB
			if(mSettingsKVTable != null && mSettingsKVTable.isDbOpen()) {
				try {
					byte[] byteArray = mSettingsKVTable.getBlob(key);
					result = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
				} catch (KeyValueDbTable.KeyNotFoundException e) {
					// not in settings table
				} catch (Exception e) {
					// ignore and try the next source
				}
			}
		}

		// Try from drawables
		if(result == null){
			// look in app resources
			int propResourseId = Reflect.getResourceId(mContext, "drawable", key);
			if(propResourseId != 0){
				result = BitmapFactory.decodeResource(mContext.getResources(), propResourseId);
			}
		}


		return result;
	}


	/**
	 * Method to test if a given key starts with one of the info table names
	 * 
	 * The prefixes are in INFO_TABLES field
	 * 
	 * If a prefix matches, returns an array of strings of length == 2:
	 * first record : "info_auth" "config" or "info"
	 * second record : <name of property>, or null if nothing follows the prefix
	 * 
	 * If no prefix matches, returns null
	 * 
	 * @param key
	 * @return
	 */
	private String[] parseTableAndPropertyNameFromKey(String key){
		String[] result = new String[2];
		for(String tableName : INFO_TABLES){
			if(key.startsWith(tableName)){
				result[0] = tableName;
				try{
					result[1] = key.substring(tableName.length() + 1);
				} catch (IndexOutOfBoundsException e) {
					// Ignore
					result[1] = null;
				}
				return result;
			}
		}
		result[0] = null;
		result[1] = key;
		return null;
	}

}
