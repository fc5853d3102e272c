/*
 * Hands out one SharedPreferences-backed store per file name. The name is "prefs", followed by the
 * pid (from Model.getPid or an explicit argument) and then the stored Sync_username from
 * PrefsGlobal, each only when non-empty, so settings are kept apart per pid and per user.
 * Instances are cached in a static map keyed by that name. clear() empties every cached file, and
 * reset() only forgets the cache. Reads and writes are synchronized, and writes commit before
 * returning.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.selbero.azimov.interfaces.Preference;

import java.util.HashMap;

/**
 * User preferences, set to support per pid/per user singleton
 */
public final class Prefs implements Preference {
    private static final String PREFS_NAME = "prefs";
    /**
     * Keyed by file name; holds every instance handed out since the last reset().
     */
    private static HashMap<String, Prefs> sPrefs = new HashMap<String, Prefs>();

    private final SharedPreferences sharedPrefs;

    private Prefs(Context context, String key) {
        sharedPrefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    /**
     * Example: pid "p1" and Sync_username "u1" give "prefs.p1.u1", and with neither set the plain
     * "prefs" file is used. The name is rebuilt on every call, so a change of pid or user switches
     * which instance comes back.
     */
    public static synchronized Prefs getInstance(Context context) {
        String fileName = PREFS_NAME;
        if (!TextUtils.isEmpty(Model.getPid(context))) {
            fileName += "." + Model.getPid(context);
        }
        if (!TextUtils.isEmpty(PrefsGlobal.getInstance(context).get("Sync_username", ""))) {
            fileName += "." + PrefsGlobal.getInstance(context).get("Sync_username", "");
        }
        Prefs p = sPrefs.get(fileName);
        if (p == null) {
            p = new Prefs(context, fileName);
            sPrefs.put(fileName, p);
        }
        return p;
    }

    /**
     * Uses the same naming as getInstance(Context), except that a non-empty pid argument replaces
     * Model.getPid; a null or empty pid falls back to Model.getPid.
     */
    public static synchronized Prefs getInstance(Context context, String pid) {
        String fileName = PREFS_NAME;
        if (!TextUtils.isEmpty(pid)) {
            fileName += "." + pid;
        }
        else if (!TextUtils.isEmpty(Model.getPid(context))) {
            fileName += "." + Model.getPid(context);
        }
        if (!TextUtils.isEmpty(PrefsGlobal.getInstance(context).get("Sync_username", ""))) {
            fileName += "." + PrefsGlobal.getInstance(context).get("Sync_username", "");
        }
        Prefs p = sPrefs.get(fileName);
        if (p == null) {
            p = new Prefs(context, fileName);
            sPrefs.put(fileName, p);
        }
        return p;
    }

    /**
     * Empties the file of each instance currently in the cache; files for pids or users not
     * fetched since the last reset() are left untouched.
     */
    public static synchronized void clear() {
        for (Prefs p : sPrefs.values()) {
            p.getSharedPrefs().edit().clear().commit();
        }
    }

    /**
     * Drops the cached instances without touching their files, so the next getInstance builds a
     * fresh object for each name.
     */
    public static synchronized void reset() {
        sPrefs = new HashMap<String, Prefs>();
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

    public final synchronized float get(String id, float def) {
        return sharedPrefs.getFloat(id, def);
    }

    /**
     * Doubles are stored and read back as float, so only float precision survives; for example,
     * 0.1 comes back as 0.10000000149011612.
     */
    public final synchronized double get(String id, double def) {
        return sharedPrefs.getFloat(id, (float) def);
    }

    @Override
    public final synchronized void put(String id, String value) {
        // commit() writes synchronously, so the value is persisted by the time put returns.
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

    public final synchronized void put(String id, float value) {
        Editor editor = sharedPrefs.edit();
        editor.putFloat(id, value);
        editor.commit();
    }

    public final synchronized void put(String id, double value) {
        Editor editor = sharedPrefs.edit();
        editor.putFloat(id, (float) value);
        editor.commit();
    }

    @Override
    public final synchronized void remove(String id) {
        Editor editor = sharedPrefs.edit();
        editor.remove(id);
        editor.commit();
    }

}
