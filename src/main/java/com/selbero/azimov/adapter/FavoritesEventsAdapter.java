/*
 * Creates the adapter for favorite events, and can swap in another class named in a setting.
 * newInstance reads CONFIG_favorites_events_adapter_class. When it is set, the class is loaded by
 * name and built through its (Fragment, Cursor, OnClickListener, String) constructor. Any
 * exception falls back to this class.
 */
package com.selbero.azimov.adapter;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.Settings;
import com.selbero.azimov.util.Util;

import java.lang.reflect.Constructor;

public class FavoritesEventsAdapter extends EventAdapter {

  private static final String TAG = "FavoritesEventsAdapter";

  public static FavoritesEventsAdapter newInstance(Fragment fragment, Cursor cursor, View.OnClickListener itemClickListener, String GAPageUri) {
    FavoritesEventsAdapter favoriteEventsAdapter = null;
    try {
      String customFavoriteEventAdapterClass = Settings.getString("CONFIG_favorites_events_adapter_class", null);
      if (!TextUtils.isEmpty(customFavoriteEventAdapterClass)) {
        Class<?> eventAdapterClass = Util.getClassFromString(customFavoriteEventAdapterClass);
        // getConstructor finds only a public constructor with exactly these four parameter types.
        Constructor<?> eventAdapterConstructor = eventAdapterClass.getConstructor(Fragment.class, Cursor.class, View.OnClickListener.class, String.class);
        // If the named class is not a FavoritesEventsAdapter, the cast throws ClassCastException,
        // which the catch below turns into the default adapter.
        favoriteEventsAdapter = (FavoritesEventsAdapter) eventAdapterConstructor.newInstance(fragment, cursor, itemClickListener, GAPageUri);
      } else {
        favoriteEventsAdapter = new FavoritesEventsAdapter(fragment, cursor, itemClickListener, GAPageUri);
      }
    } catch (Exception e) {
      e.printStackTrace();
      favoriteEventsAdapter = new FavoritesEventsAdapter(fragment, cursor, itemClickListener, GAPageUri);
    }
    return favoriteEventsAdapter;
  }

  public FavoritesEventsAdapter(Fragment fragment, Cursor cursor,  View.OnClickListener itemClickListener, String GAPageUri) {
    super(fragment, cursor, itemClickListener, GAPageUri);
    // Date-time formatting is switched on for every instance built through this constructor.
    setUseDateTimeFormat(true);
  }

}
