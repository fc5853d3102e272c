/*
 * Wraps a single process-wide SharedPreferences file named prefsCache with typed get and put
 * methods, plus named accessors for a debug flag and the selected favorites tab. Each write
 * commits before returning. None of its methods are synchronized.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public final class PrefsCache {
    public static final String PREFS_NAME = "prefsCache";

    private static PrefsCache sPrefs;

    private final SharedPreferences sharedPrefs;

    private static final String
    FAVORITES_TAB = "favorites_tab",
    DEBUG = "debug";

    private PrefsCache(Context context) {
        sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Creates the instance on the first call using that call's context; later calls return the
     * same object and ignore their context argument.
     */
    public static PrefsCache getInstance(Context context) {
        if (sPrefs == null) {
            sPrefs = new PrefsCache(context);
        }
        return sPrefs;
    }

    /**
     * Removes every key in the file, including debug and favorites_tab, so both fall back to their
     * defaults.
     */
    public void clearPrefsCache() {
        Editor editor = sharedPrefs.edit();
        editor.clear();
        editor.commit();
    }

    public final boolean contains(String id) {
        return sharedPrefs.contains(id);
    }

    public final String get(String id, String def) {
        return sharedPrefs.getString(id, def);
    }

    public final boolean get(String id, boolean def) {
        return sharedPrefs.getBoolean(id, def);
    }

    public final int get(String id, int def) {
        return sharedPrefs.getInt(id, def);
    }

    public final long get(String id, long def) {
        return sharedPrefs.getLong(id, def);
    }

    public final float get(String id, float def) {
        return sharedPrefs.getFloat(id, def);
    }

    /**
     * Read as float, matching put(String, double), so a value such as 0.1 returns as
     * 0.10000000149011612.
     */
    public final double get(String id, double def) {
        return sharedPrefs.getFloat(id, (float) def);
    }

    public final void put(String id, String value) {
        Editor editor = sharedPrefs.edit();
        editor.putString(id, value);
        editor.commit();
    }

    public final void put(String id, boolean value) {
        Editor editor = sharedPrefs.edit();
        editor.putBoolean(id, value);
        editor.commit();
    }

    public final void put(String id, int value) {
        Editor editor = sharedPrefs.edit();
        editor.putInt(id, value);
        editor.commit();
    }

    public final void put(String id, long value) {
        Editor editor = sharedPrefs.edit();
        editor.putLong(id, value);
        editor.commit();
    }

    public final void put(String id, float value) {
        Editor editor = sharedPrefs.edit();
        editor.putFloat(id, value);
        editor.commit();
    }

    public final void put(String id, double value) {
        Editor editor = sharedPrefs.edit();
        editor.putFloat(id, (float) value);
        editor.commit();
    }

    public final void remove(String id) {
        Editor editor = sharedPrefs.edit();
        editor.remove(id);
        editor.commit();
    }

    /*
     * Debug
     */

    public final boolean debug() {
        // False until debug(true) has been stored.
        return get(DEBUG, false);
    }

    public final void debug(boolean b) {
        put(DEBUG, b);
    }

    /*
     * Favorites
     */

    public final int favorites_tab() {
        // Returns tab 0 when nothing has been saved.
        return get(FAVORITES_TAB, 0);
    }

    public final void favorites_tab(int tab) {
        put(FAVORITES_TAB, tab);
    }
}
