/*
 * Wraps a single process-wide SharedPreferences file named prefsGlobal that holds settings shared
 * across all pids and users; Prefs reads its Sync_username entry to choose its own file name.
 * Every method is synchronized, and each put or remove commits before returning.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.selbero.azimov.interfaces.Preference;

/**
 * App preferences that do not vary between different events / all pids
 */
public final class PrefsGlobal implements Preference {
    private static final String PREFS_NAME = "prefsGlobal";

    private static PrefsGlobal sPrefs;

    private final SharedPreferences sharedPrefs;

    private PrefsGlobal(Context context) {
        sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Creates the instance on the first call using that call's context; later calls ignore their
     * context argument.
     */
    public static synchronized PrefsGlobal getInstance(Context context) {
        if (sPrefs == null) {
            sPrefs = new PrefsGlobal(context);
        }
        return sPrefs;
    }

    /**
     * Forgets the instance without clearing its file, so the next getInstance wraps the same file
     * again with a new context.
     */
    public static synchronized void resetInstance() {
        sPrefs = null;
    }

    @Override
    public synchronized SharedPreferences getSharedPrefs() {
        return sharedPrefs;
    }

    @Override
    public final synchronized boolean contains(String id) {
        return sharedPrefs.contains(id);
    }

    @Override
    public final synchronized String get(String id, String def) {
        return sharedPrefs.getString(id, def);
    }

    @Override
    public final synchronized boolean get(String id, boolean def) {
        return sharedPrefs.getBoolean(id, def);
    }

    @Override
    public final synchronized int get(String id, int def) {
        return sharedPrefs.getInt(id, def);
    }

    @Override
    public final synchronized long get(String id, long def) {
        return sharedPrefs.getLong(id, def);
    }

    @Override
    public final synchronized void put(String id, String value) {
        // Because commit() is synchronous, a later get, including the Sync_username lookup in
        // Prefs.getInstance, sees the new value.
        Editor editor = sharedPrefs.edit();
        editor.putString(id, value);
        editor.commit();
    }

    @Override
    public final synchronized void put(String id, boolean value) {
        Editor editor = sharedPrefs.edit();
        editor.putBoolean(id, value);
        editor.commit();
    }

    @Override
    public final synchronized void put(String id, int value) {
        Editor editor = sharedPrefs.edit();
        editor.putInt(id, value);
        editor.commit();
    }

    @Override
    public final synchronized void put(String id, long value) {
        Editor editor = sharedPrefs.edit();
        editor.putLong(id, value);
        editor.commit();
    }

    @Override
    public final synchronized void remove(String id) {
        Editor editor = sharedPrefs.edit();
        editor.remove(id);
        editor.commit();
    }

}
