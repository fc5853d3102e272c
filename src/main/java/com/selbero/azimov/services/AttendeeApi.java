package com.selbero.azimov.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnFinishResultListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.interfaces.OnSocialNetworkProfileListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.AttendeeCategory;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The asbtract attendee api
 * 
 * 
 */
public abstract class AttendeeApi {

	/**
	 * Notification when the attendee list is ready
	 */
	public static class OnAttendeeDbReady {

	}

	/**
	 * Notification if an attendee logs out
	 */
	public static class OnAttendeeLogout {
	}

	/**
	 * Logged in attendee
	 */
	public static class OnAttendeeLogin {

	}

	/**
	 * Notification to trigger a profile updated event
	 */
	public static class OnAttendeeProfileUpdated {

	}

	/**
	 * Type to call back for the activating the attendee
	 */
	public static interface OnAttendeeActivatedListener {
		/**
		 * Called activated
		 * 
		 */
		public void onAttendeeActivated(boolean justCreated);

		/**
		 * Called on fail
		 */
		public void onFail();

		/**
		 * Called on cancel
		 */
		public void onCancel();
	}

	/**
	 * Getting additional attendee info hook
	 */
	public static interface OnGetAdditionalAttendeeInfoListener {

		/**
		 * Called when additional info is retrieved for an attendee
		 * 
		 * @param additionalInfo
		 *            ...
		 */
		public void onGetAdditionalAttendeeInfo(
				Map<String, String> additionalInfo);

	}

	/**
	 * The tag
	 */
	private static final String TAG = "AttendeeApi";

	/**
	 * key stored in prefs to save last successful dob download time
	 */
	private static final String DB_PREFS_KEY_LAST_DLD_SUCCESS = "lastDownloadSuccess";

	/**
	 * Attendee database name
	 */
	public static final String DATABASE_NAME = "attendees";

	/**
	 * The attendee table name
	 */
	public static final String ATTND_TABLE_NAME = DATABASE_NAME + ".attendee";

	/**
	 * This permission is to restrict attendee lists
	 */
	public static final String PERMISSION_ATTENDEE_LIST = "attendee.list";

	/**
	 * Add table to table name
	 */
	public static final String ATTND_CAT_TABLE_NAME = DATABASE_NAME
			+ ".attendee_category";

	/**
	 * Add table to table name
	 */
	public static final String ATTND_CAT_LINKS_TABLE_NAME = DATABASE_NAME
			+ ".attendee_category_links";

	/**
	 * Add table to table name
	 */
	public static final String ATTND_DATA_EXT_TABLE_NAME = DATABASE_NAME
			+ ".data_extensions";

	/**
	 * The api map by pid
	 */
	private static HashMap<String, AttendeeApi> sAttendeeApis = new HashMap<String, AttendeeApi>();

	/**
	 * The default delay between checks for database updates, in seconds
	 */
	private static final int DEFAULT_DB_UPDATE_CHECK_DELAY_SEC = 300;

	/**
	 * Indicate if the database is being downloaded
	 */
	private boolean mDbDownloading = false;

	/**
	 * datbase download calls
	 */
	private synchronized boolean isDatabaseDownloading() {
		return mDbDownloading;
	}

	/**
	 * start downloading a DB
	 */
	private synchronized void setDatabaseStatusDownloading() {
		mDbDownloading = true;
	}

	/**
	 * reset downloading status
	 */
	private synchronized void stopDatabaseStatusDownloading() {
		mDbDownloading = false;
	}

	/**
	 * Gets the attendee API instance for the current pid
	 * 
	 */
	public static synchronized AttendeeApi getInstance() {

		final String currentPid = Model.getPid(Model.CONTEXT);
		AttendeeApi api = sAttendeeApis.get(currentPid);

		if (api == null) {

			/*
			 * Check if the class cannot be read in the settings, then use the
			 * username password api
			 */
			try {
				Class<?> clz = Util.getClassFromSettings(
						"CONFIG_class_attendee_sync_api",
						AttendeeApiWithUsernamePassword.class);

				api = (AttendeeApi) clz.newInstance();
			} catch (Exception ex) {
				// Set default
				api = new AttendeeApiWithUsernamePassword();
			}

			sAttendeeApis.put(currentPid, api);
		}

		return api;

	}

	/**
	 * The current Pid
	 */
	protected String mPid = "";

	/**
	 * The attendee api with the current pid
	 */
	protected AttendeeApi() {

		// Set pid
		mPid = Model.getPid(Model.CONTEXT);
	}

	/**
	 * Get the current attendee id
	 * 
	 */
	public long getCurrentAttendeeId(Context context) {
		return Sync.getUserId(context, mPid);
	}

	public Attendee getCurrentAttendee(Context context) {
		attachDB(context, true);
		return new Attendee((int) getInstance().getCurrentAttendeeId(context));
	}

	/**
	 * Syncs with the attendee list
	 * 
	 * @param activity
	 *            the activity
	 * @param onProgressListener
	 * @param onFinishListener
	 */
	public boolean sync(final Activity activity,
			final OnProgressListener onProgressListener,
			final OnFinishListener onFinishListener) {
		return sync(activity, onProgressListener, onFinishListener, false);
	}

	/**
	 * Syncs with the attendee list
	 * 
	 * @param activity
	 *            the activity
	 * @param onProgressListener
	 * @param onFinishListener
	 * @param forceFullDBDownload
	 *            if the sync should force by bypassing Change List sync
	 * @return false if no sync was started; the listener is then not called
	 */
	public boolean sync(final Activity activity,
			final OnProgressListener onProgressListener,
			final OnFinishListener onFinishListener,
			boolean forceFullDBDownload) {

		if (!hasAttendeeListPermission(activity))
			return false;

		// Get storage delta
		final int lastSucessSyncDelta = Settings.getInt(
				"CONFIG_attendee_db_check_min_delay_seconds",
				DEFAULT_DB_UPDATE_CHECK_DELAY_SEC) * 1000;

		// Should we even sync
		boolean doSync;

		// Check if the database is already being downloaded
		if (isDatabaseDownloading()) {

			// Do not sync
			doSync = false;

		} else if (isDBPresent(activity)
				&& System.currentTimeMillis() <= Prefs.getInstance(activity,
						mPid).get(DB_PREFS_KEY_LAST_DLD_SUCCESS, 0L)
						+ lastSucessSyncDelta) {

			// Do not sync
			doSync = false;

		} else {

			// Sync
			doSync = true;
		}

		if (!doSync) {
			/*
			 * Do not sync
			 */
			return false;
		}

		Log.d(TAG, "Attempting Sync");

		// Set the downloading
		setDatabaseStatusDownloading();

		final String getVersionUrl = APIEndpoint.attendee_list_get_updates
				.getUrl();

		String currentVersion = null;
		// Only send version if sync is not being forced
		if (!forceFullDBDownload) {
			currentVersion = getCurrentDBVersion(activity);
		}
		final String sendVersion = currentVersion;

		ApiRequest.with(activity.getApplicationContext(), getVersionUrl)
				.asGet().withVersion(currentVersion)
				.withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {

					@Override
					public void onJsonObjectReady(boolean success,
							JSONObject jsonObject) {
						if (success == false) {
							// Stop download
							stopDatabaseStatusDownloading();
							if (onFinishListener != null)
								onFinishListener.onFinish(false);
							return;
						}

						String changeList = null;
						String fullDBUrl;

						try {
							changeList = jsonObject.getString("version");

							fullDBUrl = jsonObject.getString("content");
						} catch (Exception e) {
							Logger.e(activity, TAG, "Error during DB sync", e);
							changeList = null;
							fullDBUrl = null;
						}

						if (TextUtils.isEmpty(changeList)) {
							// Stop download
							stopDatabaseStatusDownloading();
							if (onFinishListener != null)
								onFinishListener.onFinish(false);
							return;
						}

						/*
						 * No changes
						 */
						if (changeList.equals(sendVersion)) {
							Log.d(TAG, "No change");

							/*
							 * Stop the db status downloading
							 */
							stopDatabaseStatusDownloading();

							/*
							 * Set that the current DB is OK and good
							 */
							Prefs.getInstance(activity, mPid).put(
									DB_PREFS_KEY_LAST_DLD_SUCCESS,
									System.currentTimeMillis());

							/*
							 * Notify
							 */
							if (onFinishListener != null)
								onFinishListener.onFinish(true);
							return;
						}
						final OnFinishListener onFinishListenerAfterUpdate = new OnFinishListener() {

							@Override
							public void onFinish(final Boolean success) {

								/*
								 * Update last download success, but only if it
								 * succeeded
								 */
								if (success != null && success) {

									/*
									 * Set that the current DB is OK and good
									 */
									Prefs.getInstance(activity, mPid).put(
											DB_PREFS_KEY_LAST_DLD_SUCCESS,
											System.currentTimeMillis());
								}

								/*
								 * Stop the db status downloading
								 */
								stopDatabaseStatusDownloading();
								if (onFinishListener != null)
									onFinishListener.onFinish(success);
							}
						};

						/*
						 * A sqlite content url means a full download,
						 * otherwise it is a change list
						 */
						boolean doFullDbUpdate = (fullDBUrl != null && fullDBUrl
								.contains("/sqlite/"));
						if (doFullDbUpdate) {

							fullDBUrl = fullDBUrl
									+ "?"
									+ "token="
									+ Sync.getToken(activity, mPid);

							fullDbUpdate(activity, onProgressListener,
									onFinishListenerAfterUpdate, fullDBUrl);
						} else {
							changeListUpdate(activity, onProgressListener,
									onFinishListenerAfterUpdate, fullDBUrl);
						}

					}
				}).startRequest();
		return true;
	}

	/**
	 * Getting the current DB version
	 * 
	 * @param activity
	 * @return the version stored in the DB, or null if unavailable
	 */
	private String getCurrentDBVersion(Activity activity) {

		if (isDBPresent(activity)) {

			SqliteDB tmpDB = new SqliteDB();
			Cursor cursor = null;
			try {
				String currentVersion = null;

				tmpDB.open(new File(getAttendeeDbPath(activity)));
				cursor = tmpDB
						.query("SELECT value FROM info WHERE key='version'");
				if (cursor.moveToFirst()) {
					currentVersion = cursor.getString(0);
				}
				cursor.close();
				tmpDB.close();
				return currentVersion;
			} catch (Throwable e) {
				Logger.e("AttendeeApi" + "AttendeeApi.getCurrentDBVersion()", e);
				closeQuietly(tmpDB, cursor);
				return null;
			}
		}
		return null;
	}

	/**
	 * Try a change list download
	 */
	private void changeListUpdate(final Activity activity,
			final OnProgressListener onProgressListener,
			final OnFinishListener onFinishListener, String content) {

		Log.d(TAG, "Changelist");

		// Start download
		XomoApiStringDownloaderWithAuth changeListDownloader = new XomoApiStringDownloaderWithAuth(
				activity, content, new OnStringListener() {

					@Override
					public void onStringReady(boolean success, String result,
							boolean onNewThread) {
						if (success & applyChangeList(activity, result)) {

							onFinishListener.onFinish(true);
						} else {// Start the regular sync and download if the
								// change list was not successful
							stopDatabaseStatusDownloading();
							sync(activity, onProgressListener,
									onFinishListener, true);
						}
					}
				}) {

			@Override
			protected Object onWrite() throws IOException {
				return null;
			}

		};

		changeListDownloader.startRequest();
	}

	private boolean applyChangeList(Activity activity, String changeList) {

		final File input = new File(getAttendeeDbPath(activity));
		final File f = new File(getAttendeeDbPathTemp(activity));

		try {
			FileUtil.copyFileToFile(input, f);
		} catch (IOException e) {
			Logger.e(activity, TAG, "Error copying current db to a temp one "
					+ "when applying change list", e);
			return false;
		}

		SqliteDB db = new SqliteDB();
		db.open(f);
		db.beginTransaction();

		String singleQuery = "";

		boolean success;
		try {
			// Queries are separated by ";;;;;"
			String[] lines = changeList.split("\\s*;;;;;\\s*");
			for (String line : lines) {
				if (!TextUtils.isEmpty(line)) {
					singleQuery = line;

					db.execSQL(line);
				}
			}

			db.setTransactionSuccessful();

			success = true;
		} catch (Exception e) {
			Logger.e(
					"AttendeeApi",
					"Error while executing attendee incremental database update (query='"
							+ singleQuery + "', changeList='" + changeList
							+ "')", e);
			success = false;
		} finally {
			try {
				db.endTransaction();

				db.close();
			} catch (IllegalStateException e) {
				Logger.e("AttendeeApi",
						"Error while executing attendee incremental database update (endTransaction, changeList='"
								+ changeList + "')", e);
				success = false;
			}
		}

		// Success we can save the temp database
		if (success && isDBTempPresent(activity)) {
			// Move new DB in place
			success &= f.renameTo(new File(getAttendeeDbPathNew(activity)));
		}
		return success;
	}

	/**
	 * Full DB update rather than change list
	 */
	private void fullDbUpdate(final Context context,
			OnProgressListener onProgressListener,
			final OnFinishListener onFinishListener, String fullDBUrl) {

		Log.d(TAG, "Full DB change");

		final File dest = new File(getAttendeeDbPathTemp(context));

		// Setting up the downloader with the correct params
		FileDownloader ftd = new FileDownloader(dest, fullDBUrl,
				onProgressListener, new OnFinishListener() {

					@Override
					public void onFinish(Boolean success) {

						if (success != null && success) {

							// Move new DB in place
							success &= dest.renameTo(new File(
									getAttendeeDbPathNew(context)));

							if (success) {

								/**
								 * Attempt to attach the new database
								 */
								success = attachDB(context, false);
							}
						}

						// Notify
						onFinishListener.onFinish(success);
					}

				});
		HttpQueue.addTask(ftd);
	}

	/**
	 * Detaches attendee database
	 * 
	 * @param context
	 * @return success, returns false if database was unable to be detached but
	 *         not if it was already detached
	 */
	private boolean detachDB(final Context context) {

		boolean success = true;

		try {
			SqliteDB db = Database.getDB(context);
			if (SqliteDB.isDatabaseAttached(db, DATABASE_NAME)) {
				db.execSQL("DETACH DATABASE " + DATABASE_NAME);
			}
		} catch (SQLiteException e) {
			// Set failed
			success = false;
			// Log it
			Logger.e(context, TAG, "error detaching attendees database", e);
		}

		return success;
	}

	/**
	 * Checks that an attendee database can now be attached
	 * 
	 * @param context
	 *            the context
	 * @return true if the DB is attached, false otherwise
	 */
	public boolean attachDB(final Context context, boolean must) {

		// Return var
		boolean success = true;

		// If we are on the wrong pid leave
		if (!Model.getPid(context).equals(mPid)) {
			return false;
		}

		if (isDBNewPresent(context)) {

			Log.d(TAG, "New DB found. Use it.");
			// This will detach the database
			detachDB(context);

			// Remove the old database and move the new one into place
			File fDest = new File(getAttendeeDbPath(context));
			fDest.delete();

			// Move over the file
			File f = new File(getAttendeeDbPathNew(context));
			f.renameTo(fDest);
		}

		/**
		 * Attempt to attach the database under the name "attendees"
		 */
		try {
			SqliteDB db = Database.getDB(context);
			if (!must || !SqliteDB.isDatabaseAttached(db, DATABASE_NAME)) {
				db.execSQL("ATTACH DATABASE '" + getAttendeeDbPath(context)
						+ "' AS " + DATABASE_NAME);
			}
		} catch (SQLiteException e) {
			// Set failed
			success = false;
			// Log it
			Logger.e(context, TAG, "error attaching attendees database", e);
		}

		// Return result
		return success;
	}

	/**
	 * The database path
	 */
	private String getAttendeeDbPath(Context ctx) {
		return Database.getDatabaseFolder(ctx) + mPid + "_attendees.sqlite";
	}

	/**
	 * The database path during transfer
	 */
	private String getAttendeeDbPathTemp(Context ctx) {
		return getAttendeeDbPath(ctx) + ".tmp";
	}

	/**
	 * The database path when finished but being replaced
	 */
	private String getAttendeeDbPathNew(Context ctx) {
		return getAttendeeDbPath(ctx) + ".new";
	}

	/**
	 * Checks that the attendee api is activated
	 * 
	 * @param context
	 *            the context
	 * @return true if activated, false otherwise
	 */
	public boolean isActivated(final Context context) {
		return isLoggedIn(context) && isDBPresent(context);
	}

	/**
	 * Return true to force login before showing the event
	 * 
	 * @return boolean
	 */
	public boolean needGlobalLogin(final Context context) {
		return false;
	}

	/**
	 * Return true if the user is logged in
	 * 
	 * @param context
	 *            the context
	 * @return boolean if logged in
	 */
	public boolean isLoggedIn(Context context) {
		return Sync.containsToken(context, mPid);
	}

	/**
	 * Return true if the attendee list is allowed
	 * 
	 * @param context
	 *            the context
	 * @return boolean if allowed
	 */
	public boolean hasAttendeeListPermission(final Context context) {
		return Restrictions.isAllowed(context,
				Restrictions.Permission.attendee_list);
	}

	/**
	 * Return true if the DB is present
	 * 
	 * @param context
	 *            the context
	 * @return boolean if present
	 */
	public boolean isDBPresent(Context context) {
		File f = new File(getAttendeeDbPath(context));
		return f.exists();
	}

	/**
	 * Return true if the temp DB is present and valid
	 * 
	 * @param context
	 *            the context
	 * @return boolean if tmp db is present
	 */
	public boolean isDBTempPresent(Context context) {

		File f = new File(getAttendeeDbPathTemp(context));
		return f.exists() && isDbValid(f);
	}

	/**
	 * Return true if the new DB is present and valid
	 * 
	 * @param context
	 *            the context
	 * @return boolean if new db is present
	 */
	public boolean isDBNewPresent(Context context) {

		File f = new File(getAttendeeDbPathNew(context));
		return f.exists() && isDbValid(f);
	}

	/**
	 * Checks that the db is valid using sqlite pragma check
	 * 
	 * @param f
	 * @return true if the quick check reports "ok"
	 */
	public boolean isDbValid(File f) {

		boolean isValid;
		SqliteDB tmpDB = new SqliteDB();
		Cursor cursor = null;
		try {
			tmpDB.open(f);
			cursor = tmpDB.query("PRAGMA QUICK_CHECK");

			cursor.moveToFirst();
			isValid = TextUtils.equals(cursor.getString(0), "ok");
			cursor.close();
			tmpDB.close();
		} catch (Throwable e) {
			Logger.e("AttendeeApi" + "isDbValid( " + f + " )", e);
			closeQuietly(tmpDB, cursor);
			isValid = false;
		}

		return isValid;
	}

	/**
	 * Closes the cursor and the database, logging any error
	 */
	private static void closeQuietly(SqliteDB db, Cursor cursor) {
		try {
			if (cursor != null)
				cursor.close();
			db.close();
		} catch (Throwable e) {
			Logger.e(TAG, "error closing database", e);
		}
	}

	/**
	 * Removes the database
	 * 
	 * @param context
	 *            the context
	 */
	private void removeDB(Context context) {
		FileDownloader.deleteFileAndHeader(getAttendeeDbPath(context));
		FileDownloader.deleteFileAndHeader(getAttendeeDbPathTemp(context));
		FileDownloader.deleteFileAndHeader(getAttendeeDbPathNew(context));
	}

	/**
	 * Indicates if the user's profile has ever been created
	 */
	public boolean hasProfileCreated(final Context context) {
		return Sync.hasProfileCreated(context, mPid);
	}

	/**
	 * Set that a user will never be asked to create the profile
	 */
	public void setProfileCreated(final Context context) {
		Sync.setProfileCreated(context, mPid);
	}

	/**
	 * Attendee logs out of the system
	 * 
	 * @param context
	 *            the context
	 */
	public void logout(Context context) {

		/*
		 * Reset
		 */
		Sync.onLogout(context);

		// Clear data;
		UserData.getInstance(context).clearDatabase();

		// Detach db
		detachDB(context);

		// Reset tags
		UrbanAirship.clearRolesTags(context);

		// Remove db
		removeDB(context);

		// Notify for single login
		if (!context.getResources().getBoolean(R.bool.CONFIG_multi_db_picker)) {
			BusProvider.getInstance().post(new OnAttendeeLogout());
		}

	}

	public void activate(final FragmentActivity activity,
			final OnProgressListener onProgressListener,
			final OnAttendeeActivatedListener onAttendeeActivatedListener) {

		OnFinishListener onFinishListener = new OnFinishListener() {

			@Override
			public void onFinish(Boolean success) {

				if (success == null || !success) {
					finishActivate(activity, success,
							onAttendeeActivatedListener, false);
					return;
				}

				// Logged in
				// The attendee api for this event
				AttendeeApi attendeeApi = AttendeeApi.getInstance();

				if (attendeeApi.hasAttendeeListPermission(activity)) {
					checkProfileCreated(activity, onProgressListener,
							onAttendeeActivatedListener);
				} else {

					BusProvider.getInstance().post(new OnAttendeeLogin());

					finishActivate(activity, true,
							onAttendeeActivatedListener, false);
				}
			}
		};

		if (!isLoggedIn(activity)) {

			// Do login
			login(activity, onFinishListener);
		} else {
			onFinishListener.onFinish(true);
		}
	}

	private void checkProfileCreated(final Activity activity,
			final OnProgressListener onProgressListener,
			final OnAttendeeActivatedListener onAttendeeActivatedListener) {

		if ((hasProfileCreated(activity))) {

			/*
			 * Already profile created, try to update
			 */
			OnFinishListener onSynced = new OnFinishListener() {

				@Override
				public void onFinish(Boolean success) {

					profileAlreadyCreated(activity, success,
							onAttendeeActivatedListener);
				}
			};
			// A sync that does not run (the list is recent, or not permitted) does not call back.
			if (!sync(activity, onProgressListener, onSynced)) {
				onSynced.onFinish(true);
			}
		} else {
			/*
			 * Create profile
			 */
			createAttendeeProfile(activity, onProgressListener,
					new OnFinishListener() {

						@Override
						public void onFinish(Boolean success) {

							finishActivate(activity, success,
									onAttendeeActivatedListener, true);
						}
					});
		}
	}

	private void profileAlreadyCreated(Activity activity, Boolean success,
			OnAttendeeActivatedListener onAttendeeActivatedListener) {
		BusProvider.getInstance().post(new OnAttendeeProfileUpdated());
		finishActivate(activity, success, onAttendeeActivatedListener, false);
	}

	/**
	 * Notifies the listener when the activation is finished
	 * 
	 * @param activity
	 */
	private void finishActivate(final Activity activity, Boolean success,
			OnAttendeeActivatedListener onAttendeeActivatedListener,
			boolean justCreated) {
		// Notify
		if (onAttendeeActivatedListener != null) {
			if (success != null) {
				if (success) {

					// Sync the whole user data
					UserData.syncAllUserData(activity);

					onAttendeeActivatedListener.onAttendeeActivated(justCreated);
				} else {
					onAttendeeActivatedListener.onFail();
				}
			} else {
				onAttendeeActivatedListener.onCancel();
			}
		}
	}

	/**
	 * Shows the popup to say that the user profile has been created
	 */
	public void showProfileCreatedPopup(final FragmentActivity activity,
			final Runnable onSkippedListener) {

		// Inflate the view
		View promptView = View.inflate(activity,
				R.layout.attendee_profile_created_popup, null);

		// Set text
		TextView subtitleText = (TextView) promptView
				.findViewById(R.id.attendee_profile_created_popup_subtitle);
		subtitleText.setText(getProfileCreatedPopupSubtitle(activity));

		// Build the dialog
		final AlertDialog.Builder prompt = new AlertDialog.Builder(activity);
		prompt.setView(promptView);

		prompt.setNegativeButton(activity.getString(R.string.skip),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (onSkippedListener != null) {
							onSkippedListener.run();
						}
						dialog.dismiss();
					}
				});

		prompt.setPositiveButton(
				activity.getString(R.string.attendee_profile_created_popup_button),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Show the current attendee's details
						Attendee.launchDetailsActivity(activity,
								getCurrentAttendeeId(activity), false);

						dialog.dismiss();
					}
				});

		prompt.setCancelable(true);
		prompt.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(final DialogInterface dialogInterface) {
				if (onSkippedListener != null) {
					onSkippedListener.run();
				}

			}
		});

		// Run on the ui thread
		Util.runOnUiThread(activity, new Runnable() {

			public void run() {
				// Build and show
				prompt.create();
				prompt.show();
			}
		});

	}

	/**
	 * Get the text to show on the profile created popup
	 */
	protected abstract String getProfileCreatedPopupSubtitle(Activity activity);

	/**
	 * Create an attendee profile
	 * 
	 * @param activity
	 * @param onProgressListener
	 * @param onFinishListener
	 */
	private void createAttendeeProfile(final Activity activity,
			final OnProgressListener onProgressListener,
			final OnFinishListener onFinishListener) {
		importProfile(activity, onProgressListener, onFinishListener);
	}

	/**
	 * Login method to start the log in process
	 */
	public abstract void login(final FragmentActivity activity,
			OnFinishListener onFinishListener);

	/**
	 * Start a body to import an attendee profile into the user profile
	 */
	protected abstract void importProfile(final Activity activity,
			final OnProgressListener onProgressListener,
			final OnFinishListener onFinishListener);

	/**
	 * Return a finish listener instance for social profiles which will import
	 * social profiles into the attendee profile
	 * 
	 * @param activity
	 *            to use for callbacks
	 * @param onProgressListener
	 * @param onFinishListener
	 * @return listener to handle social network callbacks
	 */
	public OnSocialNetworkProfileListener getOnSocialNetworkProfileListener(
			final Activity activity,
			final OnProgressListener onProgressListener,
			final OnFinishListener onFinishListener) {

		// Return a listener
		return new OnSocialNetworkProfileListener() {

			@Override
			public void onSocialNetworkProfileSuccess(
					final Map<String, String> userData) {

				/*
				 * Callback when updating the profile
				 */
				final OnFinishListener onProfileUpdatedListener = new OnFinishListener() {

					@Override
					public void onFinish(Boolean status) {
						if (status != null && status) {
							// Notify that the profile has been created
							AttendeeApi.this.setProfileCreated(activity);
							onFinishListener.onFinish(true);
						} else {
							onFinishListener.onFinish(status);
						}
					}
				};

				/*
				 * Check category and update profile
				 */
				if (Settings.getBoolean("CONFIG_attendee_category_mandatory",
						false)) {
					// We need to assign the attendee to a category so display
					// the appropriate options to the user
					AttendeeApi.this.getCategoriesFromAPI(activity,
							new OnGetCategoriesListener() {

								@Override
								public void onGetCategoriesListener(
										List<AttendeeCategory> categories) {
									// If there were no categories returned then
									// fail
									if (categories == null) {
										onFinishListener.onFinish(false);
									} else {

										showCategorySelectionPopup(
												activity,
												categories,
												new OnCategorySelectedListener() {

													@Override
													public void onCategorySelected(
															AttendeeCategory category) {
														AttendeeApi.this
																.updateAttendeeProfile(
																		activity,
																		userData,
																		category,
																		onProgressListener,
																		onProfileUpdatedListener);
													}
												});
									}
								}
							});
				} else {
					AttendeeApi.this.updateAttendeeProfile(activity, userData,
							null, onProgressListener, onProfileUpdatedListener);
				}
			}

			@Override
			public void onSocialNetworkProfileFail(String message) {
				onFinishListener.onFinish(false);
			}

			@Override
			public void onSocialNetworkProfileCancel() {
				onFinishListener.onFinish(null);
			}
		};

	}

	/**
	 * Shows the popup for selecting the attendee category
	 * 
	 * @param activity
	 *            the activity to show on
	 * @param categories
	 *            the list of categories
	 * @param onCategorySelectedListener
	 *            a callback for whenever a category is selected
	 */
	private void showCategorySelectionPopup(final Activity activity,
			final List<AttendeeCategory> categories,
			final OnCategorySelectedListener onCategorySelectedListener) {

		// Run on UI thread
		Util.runOnUiThread(activity, new Runnable() {

			@Override
			public void run() {
				// Inflate view and set the message
				View categoriesSelectionView = View.inflate(activity,
						R.layout.attendee_select_category, null);
				String message = Settings
						.getString(
								"SEMANTICS_attendee_category_selection_message",
								activity.getString(R.string.attendee_profile_select_categories_message));

				TextView messageTextView = (TextView) categoriesSelectionView
						.findViewById(R.id.message);
				messageTextView.setText(message);
				final Spinner categoriesSpinner = (Spinner) categoriesSelectionView
						.findViewById(R.id.category_selector);
				ArrayAdapter<AttendeeCategory> adapter = new ArrayAdapter<AttendeeCategory>(
						activity,
						android.R.layout.simple_spinner_dropdown_item,
						android.R.id.text1, categories);
				categoriesSpinner.setAdapter(adapter);

				// Create the Dialog
				final AlertDialog.Builder categorySelectionPopupBuilder = new AlertDialog.Builder(
						activity);
				categorySelectionPopupBuilder
						.setView(categoriesSelectionView);
				categorySelectionPopupBuilder
						.setTitle(R.string.attendee_profile_select_categories_title);
				categorySelectionPopupBuilder
						.setCancelable(false);
				categorySelectionPopupBuilder.create();
				categorySelectionPopupBuilder
						.setPositiveButton(
								R.string.attendee_profile_select_categories_button,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
										AttendeeCategory selectedCategory = (AttendeeCategory) categoriesSpinner
												.getSelectedItem();
										onCategorySelectedListener
												.onCategorySelected(selectedCategory);
									}
								});
				categorySelectionPopupBuilder.show();
			}
		});

	}

	/**
	 * Pulls categories from the API
	 * 
	 * @param activity
	 *            the activity to run off
	 * @param onGetCategoriesListener
	 *            an OnGetCategoriesListener to update when the categories load
	 */
	public void getCategoriesFromAPI(final Activity activity,
			final OnGetCategoriesListener onGetCategoriesListener) {
		// Build URL
		String getCategoriesUrl = APIEndpoint.profile_get_categories.getUrl();

		// Build an ApiRequest
		ApiRequest.with(activity, getCategoriesUrl).withJsonArrayListener(
				new ApiRequest.OnJsonArrayListener() {

					@Override
					public void onJsonArrayReady(boolean success,
							JSONArray jsonArray) {
						try {
							List<AttendeeCategory> categories = new ArrayList<AttendeeCategory>(
									jsonArray.length());

							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jSONObject = jsonArray
										.getJSONObject(i);
								if (jSONObject.getString("active").equals("1")) {

									/*
									 * Create the category
									 */
									int serial = jSONObject.getInt("id");
									String categoryName = jSONObject
											.getString("category");

									AttendeeCategory attendeeCategory = new AttendeeCategory(
											serial);
									attendeeCategory.setName(categoryName);

									/*
									 * Store in our categories array
									 */
									categories.add(attendeeCategory);
								}
							}

							// Update our callback
							onGetCategoriesListener
									.onGetCategoriesListener(categories);

						} catch (Exception e) {
							Logger.e(activity, TAG,
									"Error retrieving attendee categories", e);
							onGetCategoriesListener.onGetCategoriesListener(null);
						}
					}
				}).startRequest();
	}

	/**
	 * Update the attendee profile, and apply the changed it in the DB
	 * 
	 * @param activity
	 * @param userData
	 * @param category
	 * @param onProgressListener
	 * @param onFinishListener
	 */
	public void updateAttendeeProfile(final Activity activity,
			final Map<String, String> userData, final AttendeeCategory category,
			final OnProgressListener onProgressListener,
			final OnFinishListener onFinishListener) {
		updateAttendeeProfile(activity, userData, category, true,
				onProgressListener, onFinishListener);
	}

	/**
	 * Update the attendee profile, and apply the changed it in the DB
	 * 
	 * @param activity
	 * @param userData
	 * @param category
	 * @param applyChangeInDB
	 *            if false, will only send the data to the server without
	 *            applying any changes in the DB
	 * @param onProgressListener
	 * @param onFinishListener
	 */
	public void updateAttendeeProfile(final Activity activity,
			final Map<String, String> userData, final AttendeeCategory category,
			final boolean applyChangeInDB,
			final OnProgressListener onProgressListener,
			final OnFinishListener onFinishListener) {
		// Get the URL
		String updateProfileApiUrl = APIEndpoint.profile_update.getUrl();

		// Build the updated data JSONObject
		JSONObject dataJSON = new JSONObject();
		try {
			JSONObject update = new JSONObject();

			// Add user data to updated data under the
			// "data" JSONObject
			for (Map.Entry<String, String> entry : userData.entrySet()) {
				update.put(entry.getKey(), entry.getValue());
			}
			dataJSON.put("data", update);

			// Add categories if they exist
			if (category != null) {
				dataJSON.put("categories", category.serial());
			}
		} catch (JSONException e) {
		}

		// Set the post values to include the auth token
		Map<String, Object> postValues = new HashMap<String, Object>(4);
		postValues.put("updates", dataJSON.toString());
		postValues.put("auth_token",
				PrefsGlobal.getInstance(activity).get("external_token", ""));

		if (applyChangeInDB) {
			// Add param to response with a "changelist" which we can apply
			// to our local database
			postValues.put("changelist", "1");
		}

		ApiRequest.with(activity, updateProfileApiUrl).withValues(postValues)
				.withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {

					@Override
					public void onJsonObjectReady(boolean success,
							JSONObject jsonObject) {
						if (!applyChangeInDB) {
							onFinishListener.onFinish(success);
						} else {
							try {
								String changeListBase64 = jsonObject.optString(
										"changelist", "");

								final String changeList = new String(Base64
										.decode(changeListBase64, Base64.DEFAULT));

								OnFinishListener onApplyChangeListFinishListener = new OnFinishListener() {

									@Override
									public void onFinish(Boolean status) {
										if (status != null && status) {
											boolean changeListApplied = AttendeeApi.this
													.applyChangeList(activity,
															changeList);
											if (changeListApplied) {
												// Notify change
												BusProvider.getInstance()
														.post(new OnAttendeeProfileUpdated());

												onFinishListener
														.onFinish(true);
											} else {
												onFinishListener.onFinish(false);
											}
										} else {
											onFinishListener.onFinish(status);
										}
									}

								};

								/*
								 * If db is not present, trigger sync
								 */
								if (!isDBPresent(activity)) {
									// Sync, and apply change list
									AttendeeApi.this.sync(activity,
											onProgressListener,
											onApplyChangeListFinishListener);
								} else {
									// Else apply changelist
									onApplyChangeListFinishListener
											.onFinish(true);
								}
							} catch (Exception e) {
								Logger.e(
										activity,
										TAG,
										"Error during attendee profile update",
										e);
								onFinishListener.onFinish(false);
							}
						}
					}
				}).startRequest();
	}

	/**
	 * Call back to update the categories when they load
	 */
	private interface OnGetCategoriesListener {
		public void onGetCategoriesListener(List<AttendeeCategory> categories);
	}

	/**
	 * Callback for when a category is chosen
	 */
	private interface OnCategorySelectedListener {
		public void onCategorySelected(AttendeeCategory category);
	}

	/**
	 * Gets additional attendee info from the server based on badgeId
	 */
	public void getAdditionalAttendeeInfoFromBadgeId(
			final Context context,
			final String badgeId,
			final OnFinishResultListener<Map<String, String>> onFinishResultListener) {
		// do nothing, apis should override this to get more information if
		// necessary
		onFinishResultListener.onFinish(true, new HashMap<String, String>(0));
	}
}
