/*
 * Synchronises four favorite categories (events, indexes, venues, attendees) with a server
 * endpoint. syncFavorites reads each category's unsynchronised rows, and buildJSONForCursor turns
 * them into one JSON object keyed by category while recording which local row ids were sent. The
 * object is posted, or a GET is made when nothing is pending. On a usable response, the server's
 * favorites are written into the local stores and announced on the bus, and only then are the sent
 * rows marked synchronised. The instance class can be swapped through settings, and subclasses can
 * override the useResponse and isAutoSyncOnFavoriteEnabled hooks.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.database.Cursor;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.AttendeeFavorites;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.model.userData.IndexFavorites;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.model.userData.VenueFavorites;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteSyncApi {

	// Logging
	private static final String TAG = "FavoriteSyncApi";

	/**
	 * Preference key for the favorites sync version
	 */
	private static final String PREF_FAVORITES_SYNC_VERSION = "PREF_FAVORITES_SYNC_VERSION";

	/**
	 * Singleton instance
	 */
	protected static FavoriteSyncApi INSTANCE;

	/**
	 * Get the singleton instance
	 *
	 * @return the instance
	 */
	public static FavoriteSyncApi getInstance() {
		// The concrete class can come from the CONFIG_class_favorite_sync_api setting and is
		// created reflectively, which needs a no-argument constructor. Any exception falls back to
		// this base class.
		if (INSTANCE == null) {
			try {
				Class<?> favoriteSyncApiClass = Util.getClassFromSettings("CONFIG_class_favorite_sync_api", FavoriteSyncApi.class);
				INSTANCE = (FavoriteSyncApi) favoriteSyncApiClass.newInstance();
			} catch (Exception e) {
				INSTANCE = new FavoriteSyncApi();
			}
		}
		return INSTANCE;
	}

	/**
	 * To be used internally only
	 */
	protected FavoriteSyncApi() {

	}

	/**
	 * Whether the FavoriteSyncApi is enabled.
	 *
	 * @return true, if is enabled
	 */
	public boolean isEnabled() {
		return APIEndpoint.favorite_sync.isEnabled();
	}

	/**
	 * Whether favorites are synchronised automatically when one changes.
	 *
	 * @return true, if is enabled
	 */
	public boolean isAutoSyncOnFavoriteEnabled() {
		// The base class never auto-syncs; subclasses may override this.
		return false;
	}

	/**
	 * Synchronise favorites
	 *
	 * @param activity
	 *            the activity
	 * @param onFinishListener
	 *            the listener
	 */
	public void syncFavorites(final Activity activity, final OnFinishListener onFinishListener) {
		// With the endpoint disabled, the listener still receives success, so callers carry on as
		// if the sync had run.
		if (!isEnabled()) {
			if (onFinishListener != null) {
				onFinishListener.onFinish(true);
			}
		} else {
			// Build the payload
			JSONObject favorites = new JSONObject();
			// Records the local row ids sent for each category, so only those rows are marked
			// synchronised after the response; rows that change during the request stay pending.
			final Map<String, List<Integer>> unSynchronisedFavoritesIds = new HashMap<String, List<Integer>>();
			// These category names are also the JSON keys in both the request and the response.
			final String[] favoriteTypes = new String[] { "schedule_list", "index_list", "venue_list", "attendee_list" };
			for (int i = 0; i < favoriteTypes.length; i++) {
				String favoriteType = favoriteTypes[i];
				Cursor unSynchronisedCursor = null;
				if (favoriteType.equals("schedule_list")) {
					unSynchronisedCursor = EventFavorites.getUnSynchronised(activity);
				} else if (favoriteType.equals("index_list")) {
					unSynchronisedCursor = IndexFavorites.getUnSynchronised(activity);
				} else if (favoriteType.equals("venue_list")) {
					unSynchronisedCursor = VenueFavorites.getUnSynchronised(activity);
				} else if (favoriteType.equals("attendee_list")) {
					unSynchronisedCursor = AttendeeFavorites.getUnSynchronised(activity);
				}
				buildJSONForCursor(activity, favoriteType, favorites, unSynchronisedCursor, unSynchronisedFavoritesIds);
			}

			// Post the data
			Map<String, Object> postValues = new HashMap<String, Object>(2);
			postValues.put("favorites", favorites.toString());
			// The favorites object is sent as one string value. buildJSONForCursor adds a key only
			// for categories with pending rows, so with nothing pending the object is empty and
			// the request is switched to GET, which only fetches server state.
			final ApiRequest syncFavoritesRequest = ApiRequest.with(activity, APIEndpoint.favorite_sync.getUrl()).withValues(postValues);

			// We are not sending any data, this is a a get request
			if (favorites.length() == 0) {
				syncFavoritesRequest.asGet();
			}

			// Handle the response
			ApiRequest.OnJsonObjectListener onJsonObjectListener = new ApiRequest.OnJsonObjectListener() {
				@Override
				public void onJsonObjectReady(boolean success, JSONObject jsonObject) {
					// Check for any update to the favorites
					if (useResponse() && success) {
						try {
							for (int j = 0; j < favoriteTypes.length; j++) {
								String favoriteType = favoriteTypes[j];
								JSONObject favorites = jsonObject.optJSONObject("favorites");
								if (favorites != null) {
									JSONArray favoriteArray = favorites.optJSONArray(favoriteType);
									if (favoriteArray != null && favoriteArray.length() > 0) {
										for (int i = 0; i < favoriteArray.length(); i++) {
											JSONObject favorite = favoriteArray.getJSONObject(i);
											int serial = favorite.getInt("object_id");
											int value = favorite.getInt("value");
											String timestamp = favorite.getString("timestamp");
											String objectType = null;
											if (favoriteType.equals("schedule_list")) {
												EventFavorites.addEvent(activity, serial, 1, value, timestamp);
												objectType = "event";
											} else if (favoriteType.equals("index_list")) {
												IndexFavorites.addIndex(activity, new Index(serial), 1, value, timestamp);
												objectType = "event_type";
											} else if (favoriteType.equals("venue_list")) {
												VenueFavorites.addVenue(activity, new Venue(serial), 1, value, timestamp);
												objectType = "venue";
											} else if (favoriteType.equals("attendee_list")) {
												AttendeeFavorites.addAttendee(activity, new Attendee(serial), 1, value, timestamp);
												objectType = "attendee";
											}
											BusProvider.getInstance().post(new UserData.OnFavoriteChanged(objectType, serial, value, null));
										}
									}
								}
								List<Integer> unSynchronisedFavoritesIdsFactory = unSynchronisedFavoritesIds.get(favoriteType);
								if (unSynchronisedFavoritesIdsFactory != null && !unSynchronisedFavoritesIdsFactory.isEmpty()) {
									if (favoriteType.equals("schedule_list")) {
										EventFavorites.setSynchronised(activity, unSynchronisedFavoritesIdsFactory);
									} else if (favoriteType.equals("index_list")) {
										IndexFavorites.setSynchronised(activity, unSynchronisedFavoritesIdsFactory);
									} else if (favoriteType.equals("venue_list")) {
										VenueFavorites.setSynchronised(activity, unSynchronisedFavoritesIdsFactory);
									} else if (favoriteType.equals("attendee_list")) {
										AttendeeFavorites.setSynchronised(activity, unSynchronisedFavoritesIdsFactory);
									}
								}
							}
						} catch (JSONException e) {
							// A malformed entry aborts the whole loop, so later categories keep
							// their pending rows and are sent again on the next sync. The listener
							// still receives the request's success flag.
							Logger.e(activity, TAG, "Error when reading the favorites sync response", e);
						}
					}
					if (onFinishListener != null) {
						onFinishListener.onFinish(success);
					}
				}
			};
			syncFavoritesRequest.withJsonObjectListener(onJsonObjectListener);

			// Make the request
			syncFavoritesRequest.withVersionPrefKey(PREF_FAVORITES_SYNC_VERSION).startRequest();

		}
	}

	/**
	 * Should the response be used
	 *
	 * @return true if use the response
	 */
	protected boolean useResponse() {
		// A subclass returning false skips applying the response, which also leaves the sent rows
		// unmarked.
		return true;
	}

	/**
	 * Build the favorites JSON for the passed cursor based on it's type
	 */
	protected void buildJSONForCursor(Activity activity, String favoriteType, JSONObject favorites, Cursor unSynchronisedFavorites,
			Map<String, List<Integer>> unSynchronisedFavoritesIds) {
		// Expects the cursor columns in this order: local favorite id, object serial, timestamp,
		// value. For example, two pending event rows with ids 4 and 7 put 4 and 7 under
		// schedule_list in the id map and a two-element array under the same JSON key. An empty
		// cursor adds neither.
		if (unSynchronisedFavorites.getCount() > 0) {
			try {
				JSONArray favoriteList = new JSONArray();
				while (unSynchronisedFavorites.moveToNext()) {
					int favoriteID = unSynchronisedFavorites.getInt(0);
					long serial = unSynchronisedFavorites.getInt(1);
					String timestamp = unSynchronisedFavorites.getString(2);
					int value = unSynchronisedFavorites.getInt(3);
					if (unSynchronisedFavoritesIds.get(favoriteType) == null) {
						unSynchronisedFavoritesIds.put(favoriteType, new ArrayList<Integer>(unSynchronisedFavorites.getCount()));
					}
					unSynchronisedFavoritesIds.get(favoriteType).add(favoriteID);
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("object_id", serial);
					// The stored timestamp is parsed and written back out in ISO 8601 form through
					// DateUtil.
					jsonObject.put("timestamp", DateUtil.iso8601FromDateTime(DateUtil.datetime_from_iso(timestamp)));
					jsonObject.put("value", value);
					favoriteList.put(jsonObject);
				}
				favorites.put(favoriteType, favoriteList);
			} catch (JSONException e) {
				Logger.e(activity, TAG, "Error when building the favorites JSON payload", e);
			}
		}
		// The cursor is owned and closed here, whether it was empty, filled or failed during JSON
		// building.
		unSynchronisedFavorites.close();
	}

}
