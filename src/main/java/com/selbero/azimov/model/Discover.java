/*
 * Decides whether the discover feature is on, using a setting and, for a database not packaged
 * with the app, whether the event has yet to start. It also keeps a one-time flag in Prefs for the
 * schedule-ready bubble.
 */
package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.Settings;

import java.util.Date;

public class Discover {
    private static final String KEY_PREF_BUBBLE_SCHED_READY_ALREADY_SHOWN = "key_pref_bubble_sched_ready_already_shown";

    private Discover() { // Prevent instantiation

    }

    private static Discover INSTANCE = null;

    public static Discover getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Discover();
        }

        return INSTANCE;
    }

    public boolean isDiscoverEnabled(Context context) {
        boolean discover_enabled = Settings.getBoolean("CONFIG_enable_discover", false);

        if (!Database.isDbPackaged(context)) {
            // ... and the event hasn't started yet
            Date now = new Date();
            Date firstDay = Event.firstDay(context);
            // The &= keeps a false setting false; a true one stays true only while the event's
            // first day is after now.
            discover_enabled &= firstDay.after(now);
        }

        return discover_enabled;
    }

    public static boolean isSchedReadyBubbleAlreadyShown(Context context) {
        return Prefs.getInstance(context).get(KEY_PREF_BUBBLE_SCHED_READY_ALREADY_SHOWN, false);
    }

    public static void setSchedReadyBubbleShown(Context context) {
        Prefs.getInstance(context).put(KEY_PREF_BUBBLE_SCHED_READY_ALREADY_SHOWN, true);
    }
}
