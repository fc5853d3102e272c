/*
 * Manages the app's local SQLite schedule database: where its file lives, opening and validating
 * it, and keeping it current from the server. Startup goes through init, which wipes stored
 * databases when the app version changes and sets the pid, then checkDatabaseAvailableAppStart or
 * openAvailableDatabase, which promote a validated ".new" file over the current one. Update checks
 * start in checkForUpdate, which either applies a server changelist inside one transaction or
 * falls back to a full download. Downloads land in a ".temp" file, are validated, and are renamed
 * to ".new" for the next promotion. Static state shared by all methods is the open SqliteDB
 * handle, a downloading flag that stops overlapping checks, and a cached packaged flag; progress
 * and results reach callers through OnModelInitializeListener.
 */
package com.selbero.azimov.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.services.FileDownloader;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.services.SyncRefreshTokenRequest;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.io.File;

public class Database {
	
	public static final String TAG = "Database";
	
	/**
	 * Only the presence of this key matters; isNewDatabaseAvailable consumes it by removing it.
	 */
	public static final String PREF_NEW_DATABASE_AVAILABLE = "com.selbero.azimov.model.Database.PREF_NEW_DATABASE_AVAILABLE";
    /**
     * Holds the epoch millis of the user's last press of skip on the update prompt;
     * promptDatabaseDownload compares the elapsed time with MAX_DB_UPDATE_PROMPT_SKIPPED_MILLIS.
     */
    private static final String PREF_LAST_DB_UPDATE_PROMPT_SKIPPED = "com.selbero.azimov.model.Database.PREF_LAST_DB_UPDATE_PROMPT_SKIPPED";
    /**
     * Shared handle for the current database. openDB replaces it, and getDB sets it to null when
     * opening fails, so callers of getDB must expect null.
     */
    private static SqliteDB DB = new SqliteDB();
	/**
	 * Stores the app version code seen on the last run; init compares it with the running version
	 * to decide whether to wipe databases.
	 */
	public static final String PREFS_LAST_VERSION_CODE = "lastversioncode";
    public static final String INTENT_ACTION_URI = "com.selbero.azimov.model.Database.INTENT_ACTION_URI";
    /**
     * Passed as the fallback to Settings.getInt for the minimum gap between update checks; 300 s
     * becomes 300000 ms in checkForUpdate.
     */
    public final static int DEFAULT_DB_UPDATE_CHECK_DELAY_SEC = 300;
    /**
     * True while an update check or download is in progress. checkForUpdate and non-initial
     * downloadDb set it, and each finishing path clears it, so a second checkForUpdate attaches to
     * the running download instead of starting another.
     */
    private static boolean sDatabaseDownloading = false;
    /**
     * 10 * 60 * 1000 = 600000 ms.
     */
    private static final int MAX_DB_UPDATE_PROMPT_SKIPPED_MILLIS = 10 * 60 * 1000;  // 10 minutes

    public static final String DB_PREFS_KEY_CURRENT_DB_NAME = "currentDbName";
	
	/**
	 * PrefsCache key for the epoch millis of the last update check; a stored 0 makes the next
	 * checkForUpdate run at once.
	 */
	public static final String DB_PREFS_KEY_LASTCHECKUPDATE = "lastCheckUpdate";
	
    /**
     * Callbacks through which the open, check and download flow reports to the UI.
     */
    public interface OnModelInitializeListener {
        /**
         * Called when a full download is needed but is not forced by Wi-Fi or a packaged database;
         * the downloading flag is cleared first.
         */
        public void promptDownloadDatabase();
        
        /**
         * Called after a validated download is renamed to ".new", or after an incremental update
         * has been committed.
         */
        public void onNewDatabaseReady();
        
        /**
         * Receives a percentage, derived either from downloaded bytes or from the count of
         * incremental statements run.
         */
        public void setDatabaseDownloadProgress(int progress);

        public void databaseAvailableLocally(boolean newDatabase);

        // called if download of new DB was not handled correctly
        public void onDatabaseDownloadError(String userFriendlyMessage);
    }
    
    public static boolean isDatabaseDownloading() {
        return sDatabaseDownloading;
    }

    public static void setDatabaseStatusDownloading() {
        sDatabaseDownloading = true;
    }

    public static void stopDatabaseStatusDownloading() {
        sDatabaseDownloading = false;
    }
	
    /**
     * use {@code getDB(Context context)} instead where possible
     */
	@Deprecated
    public static SqliteDB getDB() {
        // Since this method cant take a context as a param, use controller appContext
        Context appContext = Controller.getInstance().getApplicationContext();
        return getDB( appContext );
    }

    /**
     * Reopens lazily. When the handle or its SQLiteDatabase is missing, openDB is tried with the
     * application context; on failure DB becomes null and null is returned, so the next call tries
     * again.
     */
    public static SqliteDB getDB( Context appContext ) {
        if (DB == null || DB.getSQLiteDatabase() == null) {
            if (DB == null) {
                Log.i(TAG, "DB=null");
            } else {
                Log.i(TAG, "DB.getSQLiteDatabase()=null");
            }
            boolean dbOpen = openDB(appContext.getApplicationContext());
            Log.i(TAG, "DB open=" + dbOpen);
            if (!dbOpen)
                DB = null;
        }
        return DB;
    }

	/**
	 * Cached result; null means not yet computed. setIsDbPackaged can override it.
	 */
	private static Boolean mIsDbPackaged = null;
	/**
	 * Computed once per process. A version of 0, or a missing info row (which getDatabaseVersion
	 * also reports as 0), gives true; version 12 gives false; any exception while reading caches
	 * false.
	 */
	public static boolean isDbPackaged(Context context) {
		if (mIsDbPackaged == null) {
			try {
				// logic is that local database with version 0 qualifies as a package database 
				mIsDbPackaged = Database.getDatabaseVersion(context) <= 0;
				
			} catch (Exception e) {
				mIsDbPackaged = false;
			}
		}
		return mIsDbPackaged;
	}
	
	public static void setIsDbPackaged(boolean isPackaged) {
		mIsDbPackaged = isPackaged;
	}
	
	/*
	 * Checks if the app version changed since the last run; if so, deletes all local databases.
	 */
	public static boolean init(Context context) {
		int currentAppVersionCode = Util.getVersionCode(context);
        boolean newAppVersion = false;
		// The stored value defaults to the current code, so on a first install with nothing stored
		// nothing is wiped. Example: stored 41, running 42 gives a wipe, stores 42 and returns
		// true.
		if (PrefsGlobal.getInstance( context ).get(Database.PREFS_LAST_VERSION_CODE, currentAppVersionCode) != currentAppVersionCode) {
            newAppVersion = true;
			PrefsGlobal.getInstance( context ).put(PREFS_LAST_VERSION_CODE, currentAppVersionCode);
			// Removes the whole databases folder, including any ".new" and ".temp" files, because
			// every path helper builds on getDatabaseFolder.
			deleteAllDatabases(context);
            Model.clearCurrentPid(context);
		}
		
		// A debug pid from XomoAPI wins. Otherwise the pid comes from the stored choice when the
		// multi-db picker config is on, or from the pid string resource.
		String pid = XomoAPI.DEBUG_PID != null ? XomoAPI.DEBUG_PID : null;
		
		if (pid == null) {
			if (context.getResources().getBoolean(R.bool.CONFIG_multi_db_picker))
				pid = Model.getPid(context);
			else 
				pid = context.getString(R.string.pid);
		}
		
		// getDatabaseName reads Model.getPid, so the pid set here picks which .sqlite file the
		// later path calls point to.
		Model.setPid( context, pid );

        // if first run after update, refresh user token
		if (newAppVersion && !TextUtils.isEmpty( Sync.getToken(context) ) && NetworkUtil.isInternetConnected(context)) {
			SyncRefreshTokenRequest.run(context, null);
		}
		
		// Zeroing the last-check time makes the first checkForUpdate after start ignore the
		// minimum delay.
		resetNewDbChecked(context);
		
		return newAppVersion;
	}
	
	private static void deleteAllDatabases(Context context) {
		File dbs = new File(getDatabaseFolder(context));
		if (dbs.exists())
			FileUtil.delete(dbs);
	}

    public static String getDatabaseFolder(Context context) {
        // The trailing separator lets getDatabasePath append the file name directly.
        return Model.getAppFolder(context) + File.separator + "databases" + File.separator;
    }

	public static String getDatabaseName(Context context) {
		// A pid of "abc" gives "abc.sqlite".
		String dbName = Model.getPid(context) + ".sqlite";
		
		return dbName;
	}

    /**
     * @return true if deleted
     */
    public static boolean deleteCurrentDatabase(Context context) {
        // File.delete returns false both when the file is missing and when it cannot be removed.
        return new File(getDatabasePath(context)).delete();
    }

    public static String getDatabasePath(Context context) {
        return getDatabaseFolder(context) + getDatabaseName(context);
    }

    public static File getDatabasePathFile(Context context) {
        return new File(getDatabasePath(context) == null ? null : getDatabasePath(context));
    }

    /**
     * Temporary file a downloaded database is written to before validation
     */
    public static File getTempDbPath(Context context) {
        // downloadDb deletes this file before a fresh download, and the finish listener validates
        // it and renames it to ".new".
        return new File(getDatabasePathFile(context) + ".temp");
    }

    /**
     * New database is a full database that is ready to be used immediately
     */
    public static File getNewDbPathFile(Context context) {
        // The ".new" file is promoted to the current path by checkDatabaseAvailableAppStart and
        // openAvailableDatabase, and isNewDatabaseAvailable checks whether one is waiting.
        return new File(getDatabasePathFile(context) + ".new");
    }
	
	/*
	 * Retrieve database version number from the info table
	 */
	public static int getDatabaseVersion(Context context) {
		// Stays 0 when the query returns no cursor or no row with serial 1.
		int version = 0;
        // getDB returns null when the file cannot be opened; the resulting exception reaches the
        // caller, and isDbPackaged turns it into false.
        Cursor c = getDB(context).query("SELECT db_version FROM info WHERE serial = 1");
        if (c != null) {
            if (c.moveToFirst()) {
                version = c.getInt(0);
            }
            c.close();
        }
		return version;
	}
	
	/**
	 * First, check if new DB is available. If available and valid, replace the current DB with it.
	 * If no new DB was available, then check if there is a previous DB that is valid.
	 * 
     * This is when we check if we will need to prompt for download of the database. (Due to
     * absence or invalidity of local DB file).
	 * 
	 * @param context
	 * @return true if a valid DB was present or a new DB was deployed, else returns false
	 */
	public static boolean checkDatabaseAvailableAppStart(Context context) {
		boolean databaseAvailable = false;
		File dbF = new File(getDatabaseFolder(context));
		
		// A missing folder is created and the method returns false without checking files, since
		// none can exist there yet.
		if (!dbF.exists())
			dbF.mkdirs();
        
        else {
		
    		// check if new db was downloaded and it's valid
            File newDbFile = getNewDbPathFile(context);
    		if (newDbFile.exists()) {
    			// Only a ".new" file that passes isDbValid replaces the current database.
    			if (Database.isDbValid(newDbFile)) {
                    Log.i(TAG, "Previous downloaded database was valid");
                    close();

                    File dbPathFile = getDatabasePathFile(context);

                    // delete current DB if exists
                    dbPathFile.delete();

                    // create new as current
                    if (newDbFile.renameTo(dbPathFile)) {
                        databaseAvailable = true;
                    } else {
                        Logger.e(TAG, "Error while replacing DB");
                    }
    			} else {
    				Logger.e(TAG, "Previous downloaded database was invalid");
    			}
    		} 
    		
    		// no new db or it wasn't valid, check the old one (if there was one) 
    		if (!databaseAvailable) {
    		    File dbPathFile = getDatabasePathFile(context);
    		    if (dbPathFile.exists()) {
    		        Log.i(TAG, "Database exists: " + dbPathFile);
    		    	databaseAvailable = isDbValid(getDatabasePathFile(context));
    		    	Log.i(TAG, databaseAvailable ? "Existing database is valid." : "Existing database is invalid." );
    		    } else {
    		        Log.i(TAG, "No database found at " + dbPathFile);
    		    }
    		}
        }
		return databaseAvailable;
	}
	
    /**
     * Assumes database already exists
     * 
     * @param context
     * @return false if database could not be loaded, do a full db update
     */
    public static boolean openAvailableDatabase(Context context) {
        // check if new db was downloaded and it's valid
        File newDbFile = getNewDbPathFile(context);

        // if file is ready to rename, rename it
        if (newDbFile.exists() && Database.isDbValid(newDbFile)) {
            // The rename result is ignored; if it fails, the older file at the current path is
            // opened below.
            newDbFile.renameTo(getDatabasePathFile(context));
        }

        File dbPathFile = getDatabasePathFile(context);
        // Short-circuit order: the file must exist and pass validation before openDB runs, and
        // postOpenDatabase runs only after a successful open.
        if (dbPathFile.exists() && isDbValid(dbPathFile) && openDB(context)) {
            Model.postOpenDatabase(context);
            return true;
        } else {
            return false;
        }
    }

    public static boolean isNewDatabaseAvailable(Context context) {
        // The flag is consumed: the first call after it was set returns true and removes it, and a
        // later call falls back to the file check.
        boolean newDB = Prefs.getInstance( context ).contains(PREF_NEW_DATABASE_AVAILABLE);
        if (newDB) {
            Prefs.getInstance( context ).remove(PREF_NEW_DATABASE_AVAILABLE);
        } else {
            File newDbFile = getNewDbPathFile(context);
            // make sure file exists & is valid
            return newDbFile.exists() && Database.isDbValid(newDbFile);
        }
        
        return newDB;
    }
	
	public static boolean openDB(Context context) {
		Log.i(TAG, "Opening database");
		boolean ok = false;
		try {
		    close();
		    // The handle is replaced before opening, so after a failure DB holds an unopened
		    // instance, which getDB then sets to null.
		    DB = new SqliteDB();
			DB.open( getDatabasePathFile(context) );
			ok = true;
		} catch (Throwable t) {
			// Any Throwable is logged and reported as false rather than rethrown.
			Logger.e(TAG + ".openDB()", t.toString());
		}
		return ok;
	}
	
	public static void close() {
	}
	
	/**
	 * Call this method after replacing the Database. This will check for missing fields and create missing tables.
	 * @return description of missing columns, empty if none are missing
	 */
	public static String postDbInit(Context context) {
		// Settings are bound to the current database's settings and resource tables before the
		// schema checks run.
		initSettings(context);

        StringBuilder missingColumns = new StringBuilder();
		
		Ad.PROVIDER.init();

        // None of these calls change the schema. A column given without a type is logged with BOOL
        // DEFAULT NULL in its ALTER statement.
        checkIfDbFieldExist(context, missingColumns, "event", "time_display");
		checkIfDbFieldExist(context, missingColumns, "event", "subtitle");
		checkIfDbFieldExist(context, missingColumns, "event", "tbl_header_type");
		checkIfDbFieldExist(context, missingColumns, "event_type", "tbl_header_type");
		checkIfDbFieldExist(context, missingColumns, "event_type", "discover_size");
		checkIfDbFieldExist(context, missingColumns, "event_category", "background_color");
		checkIfDbFieldExist(context, missingColumns, "event_category", "text_color");
		
		checkIfDbFieldExist(context, missingColumns, "event_type_category", "top_filter_ref");
		checkIfDbFieldExist(context, missingColumns, "event_type_category", "parent_ref");

		checkIfDbFieldExist(context, missingColumns, "venue_category", "parent_ref");
		
		checkIfDbFieldExist(context, missingColumns, "action_links", "action_sections_ref");
		checkIfDbFieldExist(context, missingColumns, "action_links", "parent_ref");
		checkIfDbFieldExist(context, missingColumns, "action_links", "navigation_page_ref");
		
		checkIfDbFieldExist(context, missingColumns, "event", "access_restriction");
		checkIfDbFieldExist(context, missingColumns, "event", "access_effect");
		checkIfDbFieldExist(context, missingColumns, "event", "registration_requirement");
		checkIfDbFieldExist(context, missingColumns, "event", "display_style");
		checkIfDbFieldExist(context, missingColumns, "event", "related_events");
		
		checkIfDbFieldExist(context, missingColumns, "venue", "min_zoom");
		checkIfDbFieldExist(context, missingColumns, "venue", "max_zoom");
		
		checkIfDbFieldExist(context, missingColumns, "details_display", "options", "TEXT");
        checkIfDbFieldExist(context, missingColumns, "details_display", "access_restriction", "VARCHAR DEFAULT NULL");
        checkIfDbFieldExist(context, missingColumns, "details_display", "hidden", "BOOL DEFAULT 0");
		
		checkIfDbFieldExist(context, missingColumns, "action_links", "platform", "TEXT");
		checkIfDbFieldExist(context, missingColumns, "action_links", "tablet", "INTEGER");
		checkIfDbFieldExist(context, missingColumns, "action_links", "landscape", "INTEGER");

		checkIfDbFieldExist(context, missingColumns, "entity", "sort_order", "INTEGER");
		
		// create any missing tables
		createDbTableIfNotExist( context, "action_sections", "serial","name","sort_order");
		
		// Returns "" when nothing is missing; otherwise a header line followed by one
		// "table.field" line per missing column.
		return missingColumns.toString();
	}
	
	
	private static void checkIfDbFieldExist(Context context, StringBuilder missingColumns, String table, String field) {
        // A null type makes the logged ALTER use BOOL DEFAULT NULL.
        checkIfDbFieldExist(context, missingColumns, table, field, null);
	}

	// only reports and logs the missing column with the query that would add it
	private static void checkIfDbFieldExist(Context context, StringBuilder missingColumns, String table, String field, String type) {
		if (!SqliteDB.fieldExists(getDB(context), table, field)) {
			// Example: a missing venue.min_zoom logs "ALTER TABLE venue ADD min_zoom BOOL DEFAULT
			// NULL;".
			String query = "ALTER TABLE " + table + " ADD " + field + " " + (type != null ? type : "BOOL DEFAULT NULL" ) + ";";
			// The header is added only while the builder is empty, so each run must pass a fresh
			// builder to get exactly one header.
			if (missingColumns.length() == 0) {
				missingColumns.append("Missing columns (check logs):\n");
				Log.i(TAG, "Some columns are missing, update db:\n");
			}

			missingColumns.append(table).append(".").append(field).append("\n");

			Log.i(TAG, query);
		}
	}
	/**
	 * Every column is typed BOOL. For action_sections the statement is "CREATE TABLE
	 * action_sections(serial  BOOL,name  BOOL,sort_order  BOOL)".
	 */
	private static void createDbTableIfNotExist(Context context,String table, String ... fields) {
		if (!SqliteDB.tableExists(context, getDB(context), table)) {
			StringBuffer buff = new StringBuffer();
			for (String field : fields) {
				buff.append(field).append(" ").append(" BOOL,");
			}
			// Removes the trailing comma. With no fields the buffer is empty and deleteCharAt(-1)
			// throws.
			buff.deleteCharAt(buff.length()-1);
			getDB(context).execSQL("CREATE TABLE " + table + "(" + buff + ")");
		}
	}

    public static void fullDBDownloadAvailable(final Context context, final OnModelInitializeListener onModelInitializeListener) {
        // The Wi-Fi shortcut applies only while CONFIG_skip_download_db_dialog_on_wifi is true,
        // which is also its default.
        boolean forceDbDownload = NetworkUtil.isWifiNetwork(context) && Settings.getBoolean("CONFIG_skip_download_db_dialog_on_wifi", true);
        if ((forceDbDownload || isDbPackaged(context))) {
            downloadDb(context, false, onModelInitializeListener);
        } else {
            // With a null listener neither a download nor a prompt happens.
            if (onModelInitializeListener != null) {
                stopDatabaseStatusDownloading();
                onModelInitializeListener.promptDownloadDatabase();
            }
        }
    }

    public static void promptDatabaseDownload(final Context context, final OnModelInitializeListener onModelInitializeListener) {
        // A stored 0 means the prompt was never skipped. Example: skipped at T; at T+5 min 300000
        // ≤ 600000, so no dialog; at T+11 min the dialog is shown.
        long lastSkipPrompt = Prefs.getInstance( context ).get(PREF_LAST_DB_UPDATE_PROMPT_SKIPPED, 0L);
        if (lastSkipPrompt != 0L 
            && (System.currentTimeMillis() - lastSkipPrompt) <= MAX_DB_UPDATE_PROMPT_SKIPPED_MILLIS) {
            Log.i(TAG, "DB update prompt automatically skipped (was skipped by user less than 4 hours ago)");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder( context );
            builder.setMessage(R.string.schedule_update_available);

            // The dialog is built before its buttons are attached through setButton. The context
            // must be able to show a dialog.
            final AlertDialog loginPrompt = builder.create();

            loginPrompt.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.download), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    AnalyticsUtils.getInstance( context ).trackEvent( "Schedule Update", "Db Download", "downloadYes", 0 );
                    // Runs as a non-initial download, so the failure paths in the finish listener
                    // do not call onDatabaseDownloadError.
                    Database.downloadDb(context, false, onModelInitializeListener);
                }
            });
            loginPrompt.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.skip), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    AnalyticsUtils.getInstance( context ).trackEvent( "Schedule Update", "Db Download", "downloadNo", 0 );

                    // record last skipping update time
                    Prefs.getInstance( context ).put(PREF_LAST_DB_UPDATE_PROMPT_SKIPPED, System.currentTimeMillis());
                }
            });

            loginPrompt.show();
        }
    }

    public static void checkFullDbUpdate(final Context context, final OnModelInitializeListener onModelInitializeListener) {
        XomoAPI.dbVersionAsync(context, Model.getPid(context), Model.getCID(context), new OnStringListener() {
            
            @Override
            public void onStringReady(boolean success, String string, boolean onNewThread) {
                String result = string;
                boolean isUpdate = false;
                try {
                    Log.i(TAG, "Database version from server: " + result);
                    // A non-numeric reply or a failed local read ends in the catch with isUpdate
                    // false, so the flag is cleared and nothing is downloaded. Example: server
                    // "15" and local 14 start the full-download path; server "14" and local 14 do
                    // not.
                    int dbVersion = Integer.parseInt(result);
                    int localVersion = Database.getDatabaseVersion(context);
                    Log.i(TAG, "Local version: " + Integer.toString(localVersion));
                    // do a full update only when the local version is lower than the server version
                    isUpdate = localVersion < dbVersion;
                } catch (Throwable e) {
                    Logger.e("Database.checkFullDbUpdate()", e);
                }
                
                if (isUpdate) {
                    fullDBDownloadAvailable(context, onModelInitializeListener);
                } else {
                    Database.stopDatabaseStatusDownloading();
                }
            }
        });
    }
    
    /**
     * Tests if a DB is valid using sqlite PRAGMA quick_check
     */
    public static boolean isDbValid(File dbPath) {
        // Uses its own temporary handle, so the shared DB is not touched while a candidate file is
        // tested.
        SqliteDB tmpDB = new SqliteDB();
        try {
            // check for missing info table
            tmpDB.open(dbPath);
            // Reading the info table first makes a file without it fail through the catch below.
            Cursor cursorInfo = tmpDB.query("SELECT serial FROM info");
            if (cursorInfo != null)
                cursorInfo.close();

            // PRAGMA QUICK_CHECK
            Cursor cursorPragma = tmpDB.query("PRAGMA QUICK_CHECK");
            cursorPragma.moveToFirst();
            // SQLite's quick_check returns a single "ok" row when it finds no problems;
            // TextUtils.equals also handles a null string.
            boolean isDbValid = TextUtils.equals(cursorPragma.getString(0), "ok");
            cursorPragma.close();
            
            tmpDB.close();
            return isDbValid;
        } catch (Throwable e) {
            // Any Throwable from opening or querying is logged, the temporary handle is closed,
            // and false is returned.
            Logger.e(TAG + "isDbValid( " + dbPath + " )", e.toString());
            try {
                tmpDB.close();
            } catch (Throwable ignored) {
            }
        }
        return false;
    }
    
    /**
     * @return enough free space available to download large SQLite databases
     */
    private static boolean isEnoughFreeSpaceAvailable() {
        // calculate free space
        File sdDir = null;
        long minFreeSpaceNeeded;
        // "mounted" is the value of Environment.MEDIA_MOUNTED. External storage needs more than
        // 104857600 bytes (100 MiB); otherwise the data directory needs more than 62914560 bytes
        // (60 MiB).
        if ("mounted".equals(Environment.getExternalStorageState())) {
            minFreeSpaceNeeded = 100 * 1024 * 1024;
            try {
                // If this throws, sdDir stays null and the method reports not enough space.
                sdDir = Environment.getExternalStorageDirectory();
            } catch (IllegalArgumentException e) {
                // external storage directory unavailable
            }
        } else {
            minFreeSpaceNeeded = 60 * 1024 * 1024;
            sdDir = Environment.getDataDirectory();
        }

        // verify freespace is enough
        boolean isAvailable = false;
        if (sdDir != null) {
            StatFs sf = new StatFs(sdDir.getPath());
            sf.restat(sdDir.getAbsolutePath());

            long blockSize = Reflect.getBlockSize(sf);
            long availableBlocks = Reflect.getAvailableBlocks(sf);

            // Example: 30000 free blocks of 4096 bytes give 122880000 bytes, which exceeds
            // 104857600, so there is enough space on external storage.
            long sdAvail = availableBlocks * blockSize;
            if (sdAvail > minFreeSpaceNeeded) {
                isAvailable = true;
            }
        }
        return isAvailable;
    }

    public static void checkForUpdate(final Context context, final OnModelInitializeListener onModelInitializeListener) {
        // While the flag is set, listeners go onto the running download task for the same URL. If
        // no such task exists, as while the changelist request below is still pending, nothing
        // happens.
        if (isDatabaseDownloading()) {
            // attach callback to active download listener
            String url = XomoAPI.db_content_uri(context, Model.getPid(context), Model.getCID(context), true);
            FileDownloader task = FileDownloader.getFileDownloaderTask(url);
            if (task != null) {
                task.addFileDownloadingListener(getOnDatabaseDownloadingListener(onModelInitializeListener));
                task.setOnFinishListener(getOnDatabaseDownloadFinishListener(context, false, onModelInitializeListener));
            }
        } else {
            // mark database downloading, and continue
            setDatabaseStatusDownloading();

            // do not check update if done previously within the configured delay
            int checkInterval = Settings.getInt("CONFIG_database_check_min_delay_seconds", Database.DEFAULT_DB_UPDATE_CHECK_DELAY_SEC) * 1000;
            if (System.currentTimeMillis() > PrefsCache.getInstance( context ).get(Database.DB_PREFS_KEY_LASTCHECKUPDATE, (long) 0) + checkInterval) {
                Log.i(TAG, "Checking for update...");

                // Recorded before going online, so an offline attempt still counts toward the
                // delay; the download finish listener resets it when no new database was produced.
                setNewDbChecked(context);

                if (!NetworkUtil.isInternetConnected(context)) {
                    stopDatabaseStatusDownloading();
                } else {
                    String changeListUri = XomoAPI.dbChangelistUri(context, Model.getPid(context), Model.getCID(context), Database.getDatabaseVersion(context));
                    // An empty changelist URI skips the incremental path and compares server and
                    // local versions for a full download instead.
                    if (changeListUri.equals("")) {
                        checkFullDbUpdate(context, onModelInitializeListener);
                    } else {
                        XomoAPI.dbChangeListAsync(context, Model.getPid(context), Model.getCID(context), Database.getDatabaseVersion(context), new OnStringListener() {
                            
                            @Override
                            public void onStringReady(boolean success, String string, boolean onNewThread) {
                                String result = string;
                                try {
                                    // The server replies "DO NOTHING", "FULL DOWNLOAD", or
                                    // otherwise a body of SQL statements applied by
                                    // updateDbIncremental. Exceptions in this handler are only
                                    // logged.
                                    if (result.equals("DO NOTHING")) {
                                        Log.i(TAG, "No schedule update");
                                        stopDatabaseStatusDownloading();
                                    } else if (result.equals("FULL DOWNLOAD")) {
                                        Log.i(TAG, "Schedule update requires full database download");
                                        fullDBDownloadAvailable(context, onModelInitializeListener);
                                    } else {
                                        Log.i(TAG, "Incremental schedule update...");
                                        updateDbIncremental(context, result, onModelInitializeListener);
                                    }
                                } catch (Throwable e) {
                                    Logger.e(TAG + ".checkForUpdate()", e.toString());
                                }
                            }
                        });
                    }
                }
            } else {
                // will not check (sets download to allow)
                stopDatabaseStatusDownloading();
            }
        }
    }
    
    /**
     * initialDatabase marks the first download: errors are reported through
     * onDatabaseDownloadError and free space is checked, but the flag is not set on entry. Every
     * exit path clears it.
     */
    public static void downloadDb(final Context context, final boolean initialDatabase, final OnModelInitializeListener onModelInitializeListener) {
        Log.i(TAG, "downloadDb(): first db download? " + initialDatabase);
        
        if (!initialDatabase) {
            setDatabaseStatusDownloading();
        }
        
        if (!NetworkUtil.isInternetConnected(context)) {
            if (initialDatabase && onModelInitializeListener != null) {
                String messageCouldNotDownloadDb = context.getString(R.string.internet_connection_required_schedule);
                onModelInitializeListener.onDatabaseDownloadError(messageCouldNotDownloadDb);
            }
            stopDatabaseStatusDownloading();
        } else {
            setNewDbChecked(context);
            // The free-space check runs only for the initial download.
            if (initialDatabase && !isEnoughFreeSpaceAvailable()) {
                // on free space limit reached
                if (onModelInitializeListener != null) {
                    String messageCouldNotDownloadDb = context.getString(R.string.could_not_download_database_free_space);
                    onModelInitializeListener.onDatabaseDownloadError(messageCouldNotDownloadDb);
                }
                stopDatabaseStatusDownloading();
            } else {
                OnProgressListener onProgressListener = getOnDatabaseDownloadingListener(onModelInitializeListener);
                OnFinishListener onFinishListener = getOnDatabaseDownloadFinishListener(context, initialDatabase, onModelInitializeListener);
                String url = XomoAPI.db_content_uri(context, Model.getPid(context), Model.getCID(context), true);
                FileDownloader task = FileDownloader.getFileDownloaderTask(url);
                // An existing task for the same URL is reused by adding listeners, and its ".temp"
                // file is left alone so the transfer in progress keeps its data.
                if (task != null) {
                    // resume active download listeners
                    task.addFileDownloadingListener(onProgressListener);
                    task.setOnFinishListener(onFinishListener);
                } else {
                    // delete previous attempts & run new
                    getTempDbPath(context).delete();
                    XomoAPI.dbContentAsync(context, Model.getPid(context), Model.getCID(context), true, onProgressListener, onFinishListener);
                }
            }
        }
    }

    private static OnProgressListener getOnDatabaseDownloadingListener(final OnModelInitializeListener onModelInitializeListener) {
        return new OnProgressListener() {
            
            @Override
            public void onProgressChange(long progressCurrent, long progressTotal) {
                if (onModelInitializeListener != null) {
                    // Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives
                    // 100*512/2048 = 25. A total of 0 throws ArithmeticException.
                    int progress = (int) (100 * progressCurrent / progressTotal);
                    onModelInitializeListener.setDatabaseDownloadProgress(progress);
                }
            }
        };
    }

    private static OnFinishListener getOnDatabaseDownloadFinishListener(final Context context, final boolean initialDatabase, final OnModelInitializeListener onModelInitializeListener) {
        return new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                boolean newDbReady = false;
                if (success) {
                    File tmpDb = getTempDbPath(context);

                    // The file becomes ".new" only if it validates and the rename succeeds; it is
                    // promoted later by the start-up or open path.
                    if (isDbValid(tmpDb) && tmpDb.renameTo(getNewDbPathFile(context))) {
                        newDbReady = true;
                    }
                    
                    if (onModelInitializeListener != null) {
                        if (newDbReady) {
                            onModelInitializeListener.onNewDatabaseReady();
                        } else if (initialDatabase) {
                            // invalid database
                            onModelInitializeListener.onDatabaseDownloadError("Schedule not valid");
                        }
                    }
                } else {
                    if (onModelInitializeListener != null && initialDatabase) {
                        onModelInitializeListener.onDatabaseDownloadError("Sorry, there was an error updating the schedule. Please check your connection and try again.");
                    }
                }
                
                // Without a new database the last-check time is reset, so the next checkForUpdate
                // tries again without waiting out the delay.
                if (!newDbReady) {
                    resetNewDbChecked(context);
                }

                // Cleared on every outcome, success or failure.
                Database.stopDatabaseStatusDownloading();
            }
        };
    }

    private static void setNewDbChecked(Context context) {
        PrefsCache.getInstance( context ).put(Database.DB_PREFS_KEY_LASTCHECKUPDATE, System.currentTimeMillis());
    }

    private static void resetNewDbChecked(Context context) {
        PrefsCache.getInstance( context ).put(Database.DB_PREFS_KEY_LASTCHECKUPDATE, (long) 0);
    }
    
    public static void updateDbIncremental(final Context activity, String result, final OnModelInitializeListener onModelInitializeListener) {
        // Splits on five semicolons with any surrounding newlines. Example: "UPDATE a SET
        // x=1\n;;;;;\nDELETE FROM b" gives two statements; empty pieces are skipped below.
        String[] incrementalQueries = result.split("\n*;;;;;\n*");
        boolean success = false;
        int version = -1;
        // All statements run in one transaction. If any throws, setTransactionSuccessful is never
        // reached, so endTransaction rolls everything back.
        getDB(activity).beginTransaction();
        try {
            // The version is read only for the error messages.
            version = getDatabaseVersion(activity);
            int current = 1;
            int queries = incrementalQueries.length;
            for (String incrementalQuery : incrementalQueries) {
                if (onModelInitializeListener != null) {
                    // Example: with 4 statements the listener receives 25, 50, 75 and 100.
                    onModelInitializeListener.setDatabaseDownloadProgress(current * 100 / queries);
                    current++;
                }
                if (!TextUtils.isEmpty(incrementalQuery))
                    getDB(activity).execSQL(incrementalQuery);
            }
            getDB(activity).setTransactionSuccessful();
            success = true;
        } catch (Exception e) {
            Logger.e(TAG, "Error while executing incremental database update (query, current=" + version + ")");
        } finally {
            try {
                getDB(activity).endTransaction();
            } catch (IllegalStateException e) {
                Logger.e(TAG, "Error while executing incremental database update (endTransaction, current=" + version + ")");
            }
        }
        
        if (success) {
            Log.i(TAG, "Incremental schedule update successful");
            // After the commit, postOpenDatabase runs, the flag is cleared and the listener is
            // notified.
            Model.postOpenDatabase(activity);
            stopDatabaseStatusDownloading();
            if (onModelInitializeListener != null)
                onModelInitializeListener.onNewDatabaseReady();
            
            // otherwise do full database download
        } else {
            // The listener gets the error whether or not this is a first download;
            // fullDBDownloadAvailable then starts a download or a prompt, and the flag stays set
            // until that path clears it.
            if (onModelInitializeListener != null)
                onModelInitializeListener.onDatabaseDownloadError("Incremental update skipped");
            fullDBDownloadAvailable(activity, onModelInitializeListener);
        }
    }
	

    public static void initSettings (Context context) {
		// The table and column names for both bindings come from Settings itself, and both are
		// bound to the current database's SQLiteDatabase.
		Settings.setSettingsDbTable(Database.getDB(context).getSQLiteDatabase() ,
			Settings.getString("settings_db_table"),
			Settings.getString("settings_db_field_key"),
			Settings.getString("settings_db_field_value"),
            Settings.getString("settings_db_field_default")
		);

		Settings.setResourceDbTable(Database.getDB(context).getSQLiteDatabase() ,
			Settings.getString("resource_db_table"),
			Settings.getString("resource_db_field_key"),
			Settings.getString("resource_db_field_value"),
            Settings.getString("resource_db_field_default")
		);
	}
    
    public static boolean isDBOpened() {
        // True only when the handle exists, has a SQLiteDatabase and that database is open. Unlike
        // getDB, this never tries to open anything.
        return Database.DB != null && Database.DB.getSQLiteDatabase() != null && Database.DB.getSQLiteDatabase().isOpen();
    }
}
