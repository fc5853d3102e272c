package com.selbero.azimov.model;

import android.content.Context;

/**
 * The price filter, kept in the per-event Prefs. -1 means no price filter.
 */
public class Price {

    public static final String PREF_NAME = "com.selbero.azimov.model.Price.SELECTED";

    public static int getSelected(Context context) {
        return Prefs.getInstance(context).get(PREF_NAME, -1);
    }

    public static void select(Context context, int price) {
        Prefs.getInstance(context).put(PREF_NAME, price);
    }
}
