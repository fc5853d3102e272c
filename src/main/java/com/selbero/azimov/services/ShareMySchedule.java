/*
 * Keeps a local SQLite cache of the user's social-network friends and the favorites they share,
 * and runs the asynchronous flow that turns the feature on, turns it off and refreshes it.
 * activate and sync lead through getSocialNetworkIdAndEmail (when no network id is stored) to
 * authorize, which on success calls enable, which updates the attendee profile and then calls
 * getFriendsFromSocialNetwork. That method rewrites the Friends table and hands the ids to
 * syncFriendsSchedules, whose parsed reply goes to saveFriendsSchedToDb to replace the Favorites
 * rows and the share flags. The query methods and cursor loaders read those two tables through the
 * singleton's one DatabaseHelper. Each step reports back through an OnFinishListener, and sync
 * passes null when it is offline or throttled and does nothing.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnFriendsResultListener;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.SqlCursorLoader;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a lazily created singleton so one DatabaseHelper serves every caller; getInstance must
 * run before any instance method, because they all go through mDbHelper.
 */
public class ShareMySchedule {

	public static final String TAG = ShareMySchedule.class.getSimpleName();

	/**
	 * Profile field that enable sets to "1" and disable sets to "0" on the server.
	 */
	public static final String PROFILE_KEY_IS_SHARE_MY_SCHED_ENABLED = "share_my_schedule";

	public static final String FAVORITES_TABLE_NAME = "Favorites";

	public static final String FRIENDS_TABLE_NAME = "Friends";

	/**
	 * Holds the content kind mapped from the JSON list names in syncFriendsSchedules ("event",
	 * "event_type", "venue" or "attendees.attendee"); every query here filters on "event".
	 */
	public static final String FAVORITES_COL_TABLE_NAME = "table_name";

	public static final String FAVORITES_COL_SERIAL = "serial";

	public static final String FAVORITES_COL_FRIEND_SN_ID = "friend_sn_id";

	public static final String FRIENDS_COL_SN_ID = "_id";

	/**
	 * 1 for friends whose id was a key in the last schedule reply, 0 for every other friend row.
	 */
	public static final String FRIENDS_COL_SHARE = "share";

	public static final String FRIENDS_COL_NAME = "name";

	public static final String FRIENDS_COL_THUMB_URL = "thumb_url";

	public static final String FRIENDS_COL_PIC_URL = "pic_url";

	/**
	 * The composite primary key over serial, kind and friend id makes a repeated favorite fail in
	 * insertOrThrow, which saveFriendsSchedToDb ignores.
	 */
	public static final String FAVORITES_CREATE_TABLE = "CREATE TABLE " + FAVORITES_TABLE_NAME + " ( " + FAVORITES_COL_SERIAL + " TEXT, "
	        + FAVORITES_COL_TABLE_NAME + " TEXT, " + FAVORITES_COL_FRIEND_SN_ID + " TEXT, " + "PRIMARY KEY (" + FAVORITES_COL_SERIAL + ","
	        + FAVORITES_COL_TABLE_NAME + "," + FAVORITES_COL_FRIEND_SN_ID + ")" + ");";

	/**
	 * Friends are keyed by their social-network id; share defaults to 0, so a freshly inserted
	 * friend counts as not sharing until saveFriendsSchedToDb marks it.
	 */
	public static final String FRIENDS_CREATE_TABLE = "CREATE TABLE " + FRIENDS_TABLE_NAME + " ( " + FRIENDS_COL_SN_ID + " TEXT PRIMARY KEY, "
	        + FRIENDS_COL_NAME + " TEXT, " + FRIENDS_COL_THUMB_URL + " TEXT, " + FRIENDS_COL_PIC_URL + " TEXT, " + FRIENDS_COL_SHARE
	        + " INT DEFAULT(0)" + ");";

	/* JSON Response */
	private enum JSON_AttendeeList {
		/**
		 * Keys of the per-friend object in the friend_share reply; syncFriendsSchedules maps each
		 * one to a Favorites table_name value.
		 */
		ATTENDEE_LIST("attendee_list"), INDEX_LIST("index_list"), SCHEDULE_LIST("schedule_list"), VENUE_LIST("venue_list");

		public final String name;

		private JSON_AttendeeList(String name) {
			this.name = name;
		}
	}

	private enum JSON_ScheduleItem {
		/**
		 * Per-item flag; only items whose value is the string "1" are stored.
		 */
		ACTIVE("active");

		public final String key;

		private JSON_ScheduleItem(String key) {
			this.key = key;
		}
	}

	/* Database */
	private static final String DATABASE_NAME = "sharemysched.db";

	/**
	 * onUpgrade is empty, so raising this version leaves the existing tables and rows as they are.
	 */
	private static final int DATABASE_VERSION = 1;

	/* Prefs */
	private static final String PREF_SHARE_MY_SCHED_LAST_SYNC = "pref_share_my_sched_last_sync";

	/**
	 * Read by isFilterOn, which honours it only while the feature is enabled.
	 */
	private static final String PREF_SCHEDULE_FILTER_ON = "pref_schedule_filter_on";

	/**
	 * Created and opened once by getInstance.
	 */
	private static ShareMySchedule instance;

	public static class OnShareMyScheduleStatusChanged {

		public boolean isEnabled;

		public OnShareMyScheduleStatusChanged(boolean isEnabled) {
			this.isEnabled = isEnabled;
		}
	}

	public enum SocialNetwork {
		FACEBOOK, LINKEDIN
	}

	/**
	 * A Friend's identity is its id alone: equals and hashCode ignore name and URLs, so two
	 * objects with the same id and different details compare equal and collide in sets.
	 */
	public static class Friend implements Parcelable {

		public String id;

		public String name;

		public String thumbnailUrl;

		public String pictureUrl;

		public Friend(String id) {
			this.id = id;
		}

		public Friend(String id, String name, String thumbnailUrl, String pictureUrl) {
			this.id = id;
			this.name = name;
			this.thumbnailUrl = thumbnailUrl;
			this.pictureUrl = pictureUrl;
		}

		/**
		 * Fields are read in the same order writeToParcel writes them; changing one order without
		 * the other shifts values into the wrong fields.
		 */
		public Friend(Parcel parcel) {
			id = parcel.readString();
			name = parcel.readString();
			thumbnailUrl = parcel.readString();
			pictureUrl = parcel.readString();
		}

		@Override
		public boolean equals(Object o) {
			// Requires a non-null id on the receiver; the other object's id is the one checked by
			// equals.
			return o instanceof Friend && ((Friend) o).id.equals(id);
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		/* Parcelable */
		public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
			@Override
			public Friend createFromParcel(Parcel in) {
				return new Friend(in);
			}

			@Override
			public Friend[] newArray(int size) {
				return new Friend[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flag) {
			parcel.writeString(id);
			parcel.writeString(name);
			parcel.writeString(thumbnailUrl);
			parcel.writeString(pictureUrl);
		}

		@Override
		public String toString() {
			return id + ":" + name;
		}

		/**
		 * @return The part of the id after the ":::" separator
		 */
		public String getOriginalId() {
			// Example: id "net:::12345" gives "12345"; an id without the separator has no element
			// 1 and throws ArrayIndexOutOfBoundsException.
			return id.split(":::")[1];
		}
	}

	private DatabaseHelper mDbHelper;

	/**
	 * Synchronized so concurrent first calls build a single instance; the helper keeps the context
	 * from that first call, and later contexts are not used.
	 */
	public static synchronized ShareMySchedule getInstance(Context context) {
		if (instance == null) {
			instance = new ShareMySchedule();
			instance.open(context);
		}

		return instance;
	}

	/** Database Helper **/

	private static void createDbTables(SQLiteDatabase db) {
		db.execSQL(ShareMySchedule.FRIENDS_CREATE_TABLE);
		db.execSQL(ShareMySchedule.FAVORITES_CREATE_TABLE);
	}

	/**
	 * Drops both tables and recreates them empty, discarding every friend, favorite and share
	 * flag.
	 */
	public void clearDatabase() {
		clearDatabase(getDb());
	}

	private static void clearDatabase(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + FRIENDS_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + FAVORITES_TABLE_NAME);
		createDbTables(db);
	}

	/**
	 * onCreate builds both tables when the database file is first created.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createDbTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	};

	/**
	 * Closes any previous helper first so reopening does not leave the old one open.
	 */
	private void open(Context context) {
		close();
		mDbHelper = new DatabaseHelper(context);
	}

	private void close() {
		if (mDbHelper != null)
			mDbHelper.close();
	}

	/** DB Queries **/
	public SQLiteDatabase getDb() {
		// The writers in this class also obtain their database through this method.
		return mDbHelper.getReadableDatabase();
	}

	/**
	 * Replaces every favorite in one transaction, then sets share flags. Example: {"a": {"event":
	 * ["10", null, "12"]}} inserts two rows for friend a, sets a's share to 1 and every other
	 * friend's to 0.
	 */
	private void saveFriendsSchedToDb(Map<String, Map<String, String[]>> friendsSched) {
		/* Purge all the previous favorites */
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		db.delete(FAVORITES_TABLE_NAME, null, null);

		Set<String> friendsIds = friendsSched.keySet();
		for (String friendId : friendsIds) {
			Map<String, String[]> friendFavs = friendsSched.get(friendId);
			for (Map.Entry<String, String[]> entry : friendFavs.entrySet()) {
				String tableName = entry.getKey();
				String[] objectSerials = entry.getValue();
				// Null slots are inactive items that syncFriendsSchedules left unset.
				for (String objectSerial : objectSerials) {
					/* Inactive content leaves an empty slot */
					if (objectSerial == null)
						continue;
					ContentValues insertValues = new ContentValues();
					insertValues.put(FAVORITES_COL_FRIEND_SN_ID, friendId);
					insertValues.put(FAVORITES_COL_SERIAL, objectSerial);
					insertValues.put(FAVORITES_COL_TABLE_NAME, tableName);
					try {
						// Duplicates rejected by the composite key are dropped silently in the
						// catch.
						db.insertOrThrow(FAVORITES_TABLE_NAME, null, insertValues);
					} catch (SQLException sqle) {
						/* We do not care if the favorite already exist */
					}
				}
			}
		}

		/* Mark which friends share their schedule */
		ContentValues updateValues = new ContentValues();
		updateValues.put(FRIENDS_COL_SHARE, 1);
		// Ids are quoted with sqlEscapeString and joined with commas, so ids a and b become
		// 'a','b' inside the IN list.
		StringBuilder friendsIdsIn = new StringBuilder();
		for (String friendId : friendsIds) {
			if (friendsIdsIn.length() > 0)
				friendsIdsIn.append(',');
			friendsIdsIn.append(DatabaseUtils.sqlEscapeString(friendId));
		}
		db.update(FRIENDS_TABLE_NAME, updateValues, FRIENDS_COL_SN_ID + " IN (" + friendsIdsIn + ")", null);
		// The same values with share 0 go to every id not listed, so each friend row ends with
		// exactly one of the two flags.
		updateValues.put(FRIENDS_COL_SHARE, 0);
		db.update(FRIENDS_TABLE_NAME, updateValues, FRIENDS_COL_SN_ID + " NOT IN (" + friendsIdsIn + ")", null);

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Replaces the whole Friends table in one transaction; share falls back to its default 0 for
	 * all rows. db.insert returns -1 instead of throwing on a conflict, so with duplicate ids the
	 * first one wins.
	 */
	private void saveAllFriendsToDb(List<Friend> friends) {
		/* Purge all the previous friends */
		SQLiteDatabase db = getDb();
		db.beginTransaction();
		db.delete(FRIENDS_TABLE_NAME, null, null);

		for (Friend friend : friends) {
			/* Add every friend */
			ContentValues insertValues = new ContentValues();
			insertValues.put(FRIENDS_COL_SN_ID, friend.id);
			insertValues.put(FRIENDS_COL_NAME, friend.name);
			insertValues.put(FRIENDS_COL_THUMB_URL, friend.thumbnailUrl);
			insertValues.put(FRIENDS_COL_PIC_URL, friend.pictureUrl);
			db.insert(FRIENDS_TABLE_NAME, null, insertValues);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Both loaders select the same columns ordered by name and differ only in the share value they
	 * match.
	 */
	public SqlCursorLoader getFriendsWhoShareCursorLoader(Context context) {
		return new SqlCursorLoader(context, getDb(), FRIENDS_TABLE_NAME, new String[] { FRIENDS_COL_SN_ID + " AS _id", FRIENDS_COL_NAME,
		        FRIENDS_COL_THUMB_URL, FRIENDS_COL_PIC_URL }, FRIENDS_COL_SHARE + " = 1", null, "name");
	}

	public SqlCursorLoader getFriendsWhoDontShareCursorLoader(Context context) {
		return new SqlCursorLoader(context, getDb(), FRIENDS_TABLE_NAME, new String[] { FRIENDS_COL_SN_ID + " AS _id", FRIENDS_COL_NAME,
		        FRIENDS_COL_THUMB_URL, FRIENDS_COL_PIC_URL }, FRIENDS_COL_SHARE + " = 0", null, "name");
	}

	/**
	 * Reads only this friend's rows whose kind is "event"; the array is sized from getCount so
	 * each row fills one slot in cursor order.
	 */
	public Integer[] getFriendFavoriteSerials(String friendId) {
		SQLiteDatabase db = getDb();
		Cursor cursor = db.query(FAVORITES_TABLE_NAME, new String[] { FAVORITES_COL_SERIAL }, FAVORITES_COL_FRIEND_SN_ID + " = ? AND "
		        + FAVORITES_COL_TABLE_NAME + " = ?", new String[] { friendId, "event" }, null, null, null);
		Integer[] favEventSerials = new Integer[cursor.getCount()];
		int i = 0;
		while (cursor.moveToNext()) {
			favEventSerials[i] = cursor.getInt(0);
			i++;
		}
		cursor.close();
		return favEventSerials;
	}

	/**
	 * DISTINCT so a serial favored by several friends appears once.
	 */
	public Integer[] getAllEventSerials() {
		SQLiteDatabase db = getDb();
		Cursor cursor = db.query(FAVORITES_TABLE_NAME, new String[] { "DISTINCT " + FAVORITES_COL_SERIAL }, FAVORITES_COL_TABLE_NAME + " = ?",
		        new String[] { "event" }, null, null, null);
		Integer[] favEventSerials = new Integer[cursor.getCount()];
		int i = 0;
		while (cursor.moveToNext()) {
			favEventSerials[i] = cursor.getInt(0);
			i++;
		}
		cursor.close();
		return favEventSerials;
	}

	/**
	 * Counts friends joined to their "event" favorites for this serial; favorites whose friend id
	 * is missing from Friends are not counted. Example: serial 42 favored by three stored friends
	 * gives 3.
	 */
	public int getFriendsCountByEvent(long serial) {
		String query = "SELECT COUNT(" + FRIENDS_COL_SN_ID + ")" + getFriendsByEventQuery();
		SQLiteDatabase db = getDb();
		// The serial is bound as a string to match the TEXT serial column.
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(serial) });
		// COUNT always yields one row, so moveToFirst succeeds and gives 0 when nothing matches.
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	public SqlCursorLoader getFriendsByEventCursorLoader(Context context, int serial) {
		String query = "SELECT " + FRIENDS_COL_SN_ID + "," + FRIENDS_COL_NAME + "," + FRIENDS_COL_THUMB_URL + "," + FRIENDS_COL_PIC_URL
		        + getFriendsByEventQuery();
		return new SqlCursorLoader(context, getDb(), query, new String[] { String.valueOf(serial) });
	}

	/**
	 * Shared FROM/JOIN/WHERE tail with one placeholder for the event serial; the unqualified
	 * column names resolve because the two tables share no column name.
	 */
	private String getFriendsByEventQuery() {
		return " FROM " + FRIENDS_TABLE_NAME + " JOIN " + FAVORITES_TABLE_NAME + " ON " + FAVORITES_COL_FRIEND_SN_ID + " = " + FRIENDS_COL_SN_ID
		        + " WHERE " + FAVORITES_COL_SERIAL + " = ? AND " + FAVORITES_COL_TABLE_NAME + " = 'event'";
	}

	/** Static Helpers **/
	public static boolean isEnabled(Context context) {
		// All three must hold: the config switch, the flag stored by Sync, and a stored
		// social-network id.
		return Settings.getBoolean("CONFIG_enable_share_my_schedule", false) && Sync.isShareMyScheduleEnabled(context)
		        && !TextUtils.isEmpty(getSocialNetworkUserId(context));
	}

	/** Write and Save helpers **/

	public static SocialNetwork getChosenSocialNetwork() {
		// The setting is upper-cased to match enum names, so "linkedin" gives LINKEDIN; a value
		// naming neither network makes valueOf throw IllegalArgumentException.
		return SocialNetwork.valueOf(Settings.getString("CONFIG_share_my_schedule_social_network", SocialNetwork.FACEBOOK.name()).toUpperCase(Locale.ROOT));
	}

	public static int getResourceIdForChosenSocialNetwork(Context context, String resourceType, String resourceName) {
		// Example: resourceName "icon" with LINKEDIN chosen looks up "icon_linkedin".
		return Reflect.getResourceId(context, resourceType, resourceName + "_" + getChosenSocialNetwork().name().toLowerCase());
	}

	private long getLastSyncTimeFromPrefs(Context context) {
		// 0 when no sync has been saved, which sync treats as not throttled.
		return Prefs.getInstance(context).get(PREF_SHARE_MY_SCHED_LAST_SYNC, 0l);
	}

	private void saveSyncTimeInPrefs(Context context) {
		Prefs.getInstance(context).put(PREF_SHARE_MY_SCHED_LAST_SYNC, System.currentTimeMillis());
	}

	/** Helpers only for Share My Schedule Settings **/

	public void activate(final FragmentActivity activity, final OnFinishListener onActivateShareMySchedule) {
		// With no stored id the user signs in to the network first; otherwise the flow goes
		// straight to server authorization.
		final String id = getSocialNetworkUserId(activity);
		if (TextUtils.isEmpty(id)) {
			getSocialNetworkIdAndEmail(activity, onActivateShareMySchedule);
		} else {
			authorize(activity, onActivateShareMySchedule);
		}
	}

	private static String getSocialNetworkUserId(Context context) {
		return PrefsGlobal.getInstance(context).get("Sync_social_network_id", null);
	}

	public void disable(final Activity activity, final OnFinishListener onDisableShareMySchedule) {
		/*
		 * Update the profile to turn off 'ShareMySchedule'
		 */
		final HashMap<String, String> values = new HashMap<String, String>(3);
		values.put(PROFILE_KEY_IS_SHARE_MY_SCHED_ENABLED, "0");
		// Only a true result clears the local enabled flag; the caller's listener gets the result
		// either way, null included.
		AttendeeApi.getInstance().updateAttendeeProfile(activity, values, null,
		        AttendeeApi.getInstance().hasAttendeeListPermission(activity), null, new OnFinishListener() {

			        @Override
			        public void onFinish(Boolean result) {
				        // On success the feature is disabled locally as well.
				        if (result != null && result)
					        Sync.setShareMyScheduleEnabled(activity, false);
				        onDisableShareMySchedule.onFinish(result);
			        }

		        });
	}

	/**
	 * Decision order: offline gives null; without stored id and email the sign-in flow runs;
	 * without a token authorize runs; otherwise throttled by time. Example: frequency 60 s and
	 * last sync 30 s ago gives null with no request; 90 s ago fetches friends.
	 */
	public void sync(final FragmentActivity activity, final OnFinishListener onGetsFriendsFinish) {
		final PrefsGlobal prefsGlobal = PrefsGlobal.getInstance(activity);

		/*
		 * If connected, just get the friends and refresh the database
		 */
		if (NetworkUtil.isInternetConnected(activity)) {
			/* If we have already used the feature before */
			if (prefsGlobal.contains("Sync_social_network_id") && prefsGlobal.contains("Sync_social_network_email")) {
				/* If there is no token we need to authenticate first */
				if (!Sync.containsToken(activity))
					authorize(activity, onGetsFriendsFinish);
				else {
					/* Check if we have the allowance to do the query */
					long lastSync = getLastSyncTimeFromPrefs(activity);
					// The setting is in seconds and is multiplied by 1000 to compare with
					// milliseconds; lastSync of 0 skips the throttle.
					if (lastSync > 0 && (System.currentTimeMillis() - lastSync) <= Settings.getInt("API_share_my_sched_frequency_sec", 60) * 1000)
						onGetsFriendsFinish.onFinish(null);
					else
						/* Otherwise we can do the query */
						getFriendsFromSocialNetwork(activity, onGetsFriendsFinish);
				}
			} else
				getSocialNetworkIdAndEmail(activity, onGetsFriendsFinish);
		} else {
			/*
			 * Otherwise inform the listener that nothing happened
			 */
			onGetsFriendsFinish.onFinish(null);
		}
	}

	/*
	 * Shall be called only the first time when using 'Share My Schedule'
	 */
	private void getSocialNetworkIdAndEmail(final FragmentActivity activity, final OnFinishListener onFinishListener) {
		/* Define the listener; we shall log and get the friends list */
		final OnFinishListener snIdAndEmailListener = new OnFinishListener() {

			@Override
			public void onFinish(Boolean result) {
				// Only a true result continues to authorize; false or null goes straight back to
				// the caller.
				if (result != null && result)
					authorize(activity, onFinishListener);
				else
					onFinishListener.onFinish(result);
			}
		};

		/* Get the ID from the selected social network */
		switch (getChosenSocialNetwork()) {
		// The switch covers both enum values, so exactly one provider gets the listener.
		case FACEBOOK:
			FacebookApi.getInstance().getFacebookIdAndEmail(activity, snIdAndEmailListener);
			break;

		case LINKEDIN:
			LinkedIn.getLinkedInEmailAndId(activity, snIdAndEmailListener);
			break;
		}

	}

	/*
	 * This method sends the Social Network identifier to the server in order
	 * to get an access token. On failure the stored Social Network identifier
	 * is removed.
	 */
	private void authorize(final FragmentActivity activity, final OnFinishListener onAuthorizedFinishListener) {
		// run queues the request on HttpQueue, so these callbacks arrive after this method
		// returns.
		SocialNetworkAuthRequest.run(activity, new SyncLoginRequest.OnSyncLoginRequest() {

			@Override
			public void onNetworkError() {
				// A network error reports false but keeps the stored network id.
				onAuthorizedFinishListener.onFinish(false);
			}

			@Override
			public void onFullyFinished(boolean success, int errorCode) {
				/*
				 * Enable it now that we have an Access Token from the server
				 */
				if (success)
					enable(activity, onAuthorizedFinishListener);
				else {
					/* There was an error we revert the status */
					PrefsGlobal.getInstance(activity).remove("Sync_social_network_id");
					// With the id removed, the next activate or sync goes back through
					// getSocialNetworkIdAndEmail.
					onAuthorizedFinishListener.onFinish(false);
				}
			}
		});
	}

	/*
	 * Shall be called only if an Access Token exist.
	 */
	public void enable(final FragmentActivity activity, final OnFinishListener onActivateShareMySchedule) {
		/*
		 * Update his profile
		 */
		final HashMap<String, String> values = new HashMap<String, String>();
		values.put(PROFILE_KEY_IS_SHARE_MY_SCHED_ENABLED, "1");
		AttendeeApi.getInstance().updateAttendeeProfile(activity, values, null, false, null, new OnFinishListener() {

			@Override
			public void onFinish(Boolean result) {
				// On a true result the flag is set locally before fetching friends, so the feature
				// counts as enabled even if the fetch then fails.
				if (result) {
					Sync.setShareMyScheduleEnabled(activity, true);
					/*
					 * Now get the friends and their schedules
					 */
					getFriendsFromSocialNetwork(activity, onActivateShareMySchedule);
				} else
					onActivateShareMySchedule.onFinish(false);
			}

		});
	}

	/*
	 * This method retrieves the friends list from the social network and
	 * builds an array of Ids. This array is then passed on in order to
	 * retrieve the schedules.
	 */
	private void getFriendsFromSocialNetwork(final Activity activity, final OnFinishListener onFriendsEndpointFinished) {

		/* Define the listener; we will get Friends Schedules */
		final OnFriendsResultListener onFriendsResultListener = new OnFriendsResultListener() {

			@Override
			public void onFriendsResultLoad(List<Friend> result) {

				// Friends are rewritten before the schedule request, so the friend list updates
				// even when the schedule step fails.
				saveAllFriendsToDb(result);

				/* Build the array */
				String[] friendsFbIds = new String[result.size()];
				int i = 0;
				for (Friend friend : result) {
					friendsFbIds[i] = friend.id;
					i++;
				}

				syncFriendsSchedules(friendsFbIds, activity, onFriendsEndpointFinished);
			}

			@Override
			public void onFriendsResultFail(String error) {
				onFriendsEndpointFinished.onFinish(false);
			}
		};

		/* Call the appropriate service provider */
		switch (getChosenSocialNetwork()) {
		case FACEBOOK:
			FacebookApi.getInstance().getFbFriends(activity, onFriendsResultListener);
			break;

		case LINKEDIN:
			LinkedIn.getLinkedInFriends(activity, onFriendsResultListener);
			break;
		}
	}

	private void syncFriendsSchedules(final String[] friendsIds, final Activity activity, final OnFinishListener onFriendsEndpointFinished) {

		/* Build the params */
		HashMap<String, Object> values = new HashMap<String, Object>();
		// The ids go as one JSON array string, for example ["a","b"].
		values.put("ids", new JSONArray(Arrays.asList(friendsIds)).toString());

		ApiRequest.with(activity, APIEndpoint.friend_share.getUrl()).withValues(values).withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {

			@Override
			public void onJsonObjectReady(boolean success, JSONObject jsonObject) {
				if (success) {
					try {
						// Stored before parsing, so a reply that fails to parse still throttles
						// the next sync.
						saveSyncTimeInPrefs(activity);

						/* Store the friends schedule in a map */
						Map<String, Map<String, String[]>> friendsSched = new HashMap<String, Map<String, String[]>>(jsonObject.length());
						Iterator<String> friendKeys = jsonObject.keys();

						while(friendKeys.hasNext()) {
							String friendId = friendKeys.next();
							JSONObject friendFavTypes = jsonObject.getJSONObject(friendId);
							friendsSched.put(friendId, new HashMap<String, String[]>(friendFavTypes.length()));

							Iterator<String> friendFavTypeKeys = friendFavTypes.keys();

							while(friendFavTypeKeys.hasNext()) {
								String friendFavType = friendFavTypeKeys.next();

								String table = null;
								if (friendFavType.equals(JSON_AttendeeList.SCHEDULE_LIST.name))
									table = "event";
								else if (friendFavType.equals(JSON_AttendeeList.INDEX_LIST.name))
									table = "event_type";
								else if (friendFavType.equals(JSON_AttendeeList.VENUE_LIST.name))
									table = "venue";
								else if (friendFavType.equals(JSON_AttendeeList.ATTENDEE_LIST.name))
									table = "attendees.attendee";

								JSONArray friendFavs = friendFavTypes.getJSONArray(friendFavType);
								// Sized to the full list; inactive items keep a null slot that
								// saveFriendsSchedToDb skips. Example: ids 7, 8, 9 with active
								// "1", "0", "1" give ["7", null, "9"].
								String[] friendFavSerials = new String[friendFavs.length()];

								for (int i = 0; i < friendFavs.length(); i++) {
									JSONObject friendFav = friendFavs.getJSONObject(i);

									/* Skip the content that is not active */
									if (friendFav.getString(JSON_ScheduleItem.ACTIVE.key).equals("1"))
										friendFavSerials[i] = friendFav.getString("id");
								}
								friendsSched.get(friendId).put(table, friendFavSerials);
							}
						}

						saveFriendsSchedToDb(friendsSched);
						// True is reported only after the database has been rewritten.
						onFriendsEndpointFinished.onFinish(true);
					} catch (JSONException e) {
						// A missing key or wrong JSON type ends here with false, before
						// saveFriendsSchedToDb, so the previous favorites stay in place.
						Logger.e(TAG, "Error when parsing friends schedule", e);
						onFriendsEndpointFinished.onFinish(false);
					}
				} else
					onFriendsEndpointFinished.onFinish(false);
			}
		}).startRequest();
	}

	public void inviteFriendToShareHisSchedule(final Activity activity, final Friend friend) {
		/* Define the listener; we will show the result of the invitation */
		final OnFinishListener onFinishListener = new OnFinishListener() {
			@Override
			public void onFinish(final Boolean result) {
				// The result is shown through runOnUiThread because Crouton works on views; a null
				// result shows nothing.
				activity.runOnUiThread(new Runnable() {

					/* The message is shown on the UI thread */
					@Override
					public void run() {
						if (result != null) {
							if (result)
								Crouton.showText(activity, activity.getString(R.string.share_my_sched_invite_success, friend.name), Style.INFO,
								        R.id.crouton_place);
							else
								Crouton.showText(activity, activity.getString(R.string.share_my_sched_invite_fail, friend.name), Style.ALERT,
								        R.id.crouton_place);
						}
					}
				});
			}
		};

		/* Call the appropriate service provider */
		switch (getChosenSocialNetwork()) {
		// Only the LinkedIn path is given onFinishListener; the Facebook invite gets no listener.
		case FACEBOOK:
			FacebookApi.getInstance().inviteFriends(activity, friend);
			break;

		case LINKEDIN:
			LinkedIn.inviteFriendToShareHisSchedule(activity, friend, onFinishListener);
		}
	}

	public static boolean isFilterOn(Context context) {
		// The filter counts as on only while the feature is enabled, so the stored preference is
		// ignored after disabling.
		return isEnabled(context) && Prefs.getInstance(context).get(PREF_SCHEDULE_FILTER_ON, false);
	}

	public static void setFilter(Context context, boolean isOn) {
		// Stores the preference without checking isEnabled; isFilterOn applies that check when
		// reading.
		Prefs.getInstance(context).put(PREF_SCHEDULE_FILTER_ON, isOn);
	}
}
