package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.R;

/**
 * The time-of-day window of the schedule (hours 0-23), kept in the per-event Prefs. A festival
 * day starts at R.integer.midnight_hour, so by default the window runs from that hour to the hour
 * before it on the next day.
 */
public class TimeFilter {

    public static final String PREF_START = "com.selbero.azimov.model.TimeFilter.START";

    public static final String PREF_END = "com.selbero.azimov.model.TimeFilter.END";

    /**
     * The hour the time slider starts at.
     */
    public static int offset(Context context) {
        return context.getResources().getInteger(R.integer.midnight_hour);
    }

    public static int getDefaultStartTime(Context context) {
        return offset(context);
    }

    public static int getDefaultEndTime(Context context) {
        return (offset(context) + 23) % 24;
    }

    public static int getStartTime(Context context) {
        return Prefs.getInstance(context).get(PREF_START, getDefaultStartTime(context));
    }

    public static int getEndTime(Context context) {
        return Prefs.getInstance(context).get(PREF_END, getDefaultEndTime(context));
    }

    public static void setStartTime(Context context, int hour) {
        Prefs.getInstance(context).put(PREF_START, hour);
    }

    public static void setEndTime(Context context, int hour) {
        Prefs.getInstance(context).put(PREF_END, hour);
    }
}
