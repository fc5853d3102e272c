package com.selbero.azimov.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The distance filter of the schedule, kept in the per-event Prefs. -1 means no distance limit.
 * Distances are in miles or kilometres, as LocationUtil.useMiles decides.
 */
public class Proximity {

    public static final String PREF_NAME = "com.selbero.azimov.model.Proximity.SELECTED";

    public static final int ALL = -1;

    public static int getSelected(Context context) {
        return Prefs.getInstance(context).get(PREF_NAME, ALL);
    }

    public static void select(Context context, int distance) {
        Prefs.getInstance(context).put(PREF_NAME, distance);
    }

    public static boolean isActive(Context context) {
        return getSelected(context) != ALL;
    }

    /**
     * The choices offered by the filter tabs, "all" first.
     */
    public static ArrayList<Integer> distances() {
        return new ArrayList<Integer>(Arrays.asList(ALL, 1, 2, 5, 10));
    }
}
