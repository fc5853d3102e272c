/*
 * A key/value store over SharedPreferences. Values of type String, boolean, int and long are each
 * read with a default for a missing key and written with a matching put. contains and remove work
 * by key.
 */
package com.selbero.azimov.interfaces;

import android.content.SharedPreferences;

/**
 * Key/value preferences store (Prefs, PrefsGlobal).
 */
public interface Preference {

	public SharedPreferences getSharedPrefs();

	public boolean contains(String id);

	public String get(String id, String def);

	public boolean get(String id, boolean def);

	public int get(String id, int def);

	public long get(String id, long def);

	public void put(String id, String value);

	public void put(String id, boolean value);

	public void put(String id, int value);

	public void put(String id, long value);

	public void remove(String id);

}
