package com.selbero.azimov.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.location.AzimovLocationManager;
import com.selbero.azimov.model.json.FavConfig;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.services.LocationService;
import com.selbero.azimov.services.UrbanAirship;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.DaySelectorUtil;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.MapUtil;
import com.selbero.azimov.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Timer;

/**
 * Provides static application model helpers: initialization steps, the application context,
 * the current PID and storage folders.
 */
public class Model {

    /** Logs the name. */
    private static final String TAG = "Model";

    /** A public timer can be used to schedule repeating tasks. */
    @Deprecated
    public static final Timer TIMER = new Timer();

    /** The application context. */
    @Deprecated
    public static Context CONTEXT;

    /** Last set advertisement time. */
    public static long nextBannerTime = -1;

    /** Boolean indicating if the DEBUG_MODE should be activated. */
    public static boolean DEBUG_MODE = false;

    /** Preference indicating that the cache files have been copied to the device. */
    private static final String PREF_CACHED_FILES_COPIED =
            "com.selbero.azimov.model.Model.PREF_CACHED_FILES_COPIED";

    /**
     * Checks if the model still needs to be initialized.
     *
     * @return true if the CONTEXT or database is not initialized.
     */
    public static boolean requireInit() {
        // Short-circuit order matters: getSQLiteDatabase is only called once getDB has returned
        // non-null.
        return CONTEXT == null || Database.getDB() == null || Database.getDB().getSQLiteDatabase() == null;
    }

    /**
     * Call this at createApp. Sets the application context Model.CONTEXT and initializes the location manager.
     *
     * @param context Passed to Android Locations.
     */
    public static void step0_initModel(Context context) {
        // The application context is stored so the static field never holds an Activity.
        CONTEXT = context.getApplicationContext();

        // Called only to create the instance; the returned value is discarded.
        AzimovLocationManager.getInstance(context.getApplicationContext());
    }

    /**
     * Gets the CID (Convention ID) for the application from the string resources. Note
     * {@link #getPid(Context)} should be the one used at all time.
     *
     * @param context Passed to Android Locations.
     *
     * @return the current CID (Convention ID) for the application
     */
    public static String getCID(Context context) {

        return context.getString(R.string.cid);
    }

    /**
     * Gets the PID (Project ID) for the application. Falls back to the PID from the string
     * resources if no current one is stored.
     *
     * @param context Passed to Android Locations.
     *
     * @return the current PID for the application
     */
    public static String getPid(Context context) {

        // A stored "currentDbName" overrides the PID from the string resources.
        return PrefsGlobal.getInstance(context).get("currentDbName", context.getString(R.string.pid));
    }

    /**
     * Sets the current PID for the application.
     *
     * @param context Passed to Android Locations.
     * @param pid     passed to set the pid.
     */
    public static void setPid(Context context, String pid) {
        PrefsGlobal.getInstance(context).put("currentDbName", pid);
    }

    public static void clearCurrentPid(Context context) {
        // After removal, getPid falls back to the PID from the resources.
        PrefsGlobal.getInstance(context).remove("currentDbName");
    }

    /**
     * Gets the app folder.
     *
     * @param context Passed to Android Locations.
     *
     * @return the app folder
     */
    public static String getAppFolder(Context context) {

        // External storage is used only when it is mounted and the directory is non-null.
        // Otherwise internal files are used. The path has no trailing separator.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                context.getExternalFilesDir(null) != null
                ? context.getExternalFilesDir(null).toString()
                : context.getFilesDir().toString();
    }
    
    /**
     * Gets the app cache folder.
     *
     * @param context Passed to Android Locations.
     *
     * @return the app cache folder
     */
    public static String getAppCacheFolder(Context context) {
        // Unlike getAppFolder, the returned path always ends with File.separator.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                context.getExternalCacheDir() != null
                ? context.getExternalCacheDir().toString() + File.separator
                : context.getCacheDir().toString() + File.separator;
    }

    /**
     * Creates the location service and initializes the map overlay in the background.
     *
     * @param context Passed to Android Locations.
     */
    public static void step1_initApp(Context context) {

        // reset the location service
        LocationUtil.LOCATION_SERVICE = new LocationService(context);

        // The overlay is initialized in the background, and this method returns before it
        // finishes.
        new Thread(new Runnable() {

            @Override
            public void run() {
                MapUtil.initMapOverlay(context);
            }
        }).start();
    }

    /**
     * Initializes the database and cache files.
     *
     * @param context Passed to Android Locations.
     * @param listener listener notified whether the database is available locally
     */
    public static void step2_initDatabaseAndCache(final Context context,
                                                  final Database.OnModelInitializeListener listener) {

        // The order matters: the database is initialized and the asset files are copied before
        // availability is checked, so packaged database files are already in place for the check.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                //do all of the db initialisation.
                Database.init(context);

                //copy assets cache
                copyAssetsCacheToDevice(context);

                boolean hasDatabase = Database.checkDatabaseAvailableAppStart(context);
                // The listener is called on this background thread, not on the main thread.
                listener.databaseAvailableLocally(hasDatabase);
            }
        });
        thread.start();
    }

    /**
     * This copies the cache files provided in assets/cache/ to the device once, and the database
     * files provided in assets/databases/ if the database folder does not exist yet.
     */
    private static void copyAssetsCacheToDevice(Context context) {

        AssetManager assetManager = context.getAssets();

        // Cache assets are copied only once. The flag is set even after an IOException, so a
        // failed copy is not retried.
        if (PrefsGlobal.getInstance(context).get(PREF_CACHED_FILES_COPIED, false) == false) {
            try {
                String[] files = assetManager.list("cache");

                if (files != null) {

                    FileCache fileCache = FileCache.getInstance(context);

                    for (String file : files) {
                        fileCache.addDatFileToCache(file, assetManager.open("cache/" + file));
                    }
                }

            } catch (IOException e) {
                Log.e(TAG + ".copyAssetsCacheToDevice()", "Failed to copy assets cache", e);
            }

            PrefsGlobal.getInstance(context).put(PREF_CACHED_FILES_COPIED, true);
        }

        // now try and copy the database files from assets - do not overwrite database folder
        // if it already exists
        String databaseFolder = Database.getDatabaseFolder(context);
        File databaseFile = new File(databaseFolder);

        // Only a missing folder triggers the copy. An existing folder, even an empty one, blocks
        // it.
        if (databaseFile.exists() == false) {
            try {
                String[] files = assetManager.list("databases");

                // The folder is created only when the asset listing succeeds and is non-null.
                if (files != null) {

                    // create the database folder
                    databaseFile.mkdirs();

                    for (String file : files) {
                        // The folder and file name are joined without a separator, so
                        // getDatabaseFolder must return a path ending in one.
                        File fileOut = new File(databaseFolder + file);

                        FileUtil.writeInputToFile((assetManager.open("databases/" + file)), fileOut);
                    }
                }

            } catch (IOException e) {
                Logger.e(TAG + ".copyAssetsCacheToDevice()", "Failed to copy assets DB", e);
            }
        }
    }

    /**
     * Resets caches and state that depend on the opened database.
     *
     * @param context Passed to Android Locations.
     */
    public static void postOpenDatabase(Context context) {

        // reset any prefs that are cached in memory (outside of shared prefs)
        PrefsCache.getInstance(context).clearPrefsCache();

        // call the static db functions
        String statement = Database.postDbInit(context);

        if (Util.isDebugBuild(context) && TextUtils.isEmpty(statement) == false) {
        }

        // refresh the time zone cache
        DateUtil.refreshTimeZoneCache();

        // reset the filters and day selector
        resetTopFiltersAndDaySelector(context);

        // reset the navigation tabs
        NavigationTabs.resetInstance();

        // check pending notifications (in case on a fresh boot, but only run once)
        if (Settings.getBoolean("CONFIG_enable_reminders", false)
                && PrefsGlobal.getInstance(context).get("AlarmSetter.PREF_FRESH_BOOT", false)) {

            // The flag is cleared before the reminders are added, so they are added only once per
            // fresh boot.
            PrefsGlobal.getInstance(context).put("AlarmSetter.PREF_FRESH_BOOT", false);

            EventFavorites.addRemindersOnFreshStart(context);
        }

        // reset reflect resource ids
        Reflect.sResourceIds.clear();

        // update the pid - Airship
        UrbanAirship.updatePid(context);

        // Create day selector objects in the background
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Day selector objects are built in the background, and this method does not wait
                // for them.
                DaySelectorUtil.init(context, true);
            }
        }).start();

        // reset previously created instance so when we use it again it will be in new context
        AnalyticsUtils.clearAnalyticsInstance();

        // prepare map tiles
        MapRegion.prepareMapTiles(context);

        // reset the favorites config
        FavConfig.resetInstance();
    }

    /**
     * Resets the top filters and day selector prefs so that the filters always start in a default position when entering
     * the app.
     *
     * @param context the context
     */
    public static void resetTopFiltersAndDaySelector(Context context) {

        // enable resetting
        if (Settings.getBoolean("CONFIG_top_filter_reset_on_resume", true)) {
            // The top filter preference is removed unless CONFIG_top_filter_reset_on_resume is
            // explicitly false.
            Prefs.getInstance(context).remove("com.selbero.azimov.model.TopFilter.PREF_NAME");
        }

        DaySelectorUtil.clearSelectedDay(context);
    }

    /**
     * Shows a toast message at the bottom of the screen.
     *
     * @param activity  the activity
     * @param msg       the message
     * @param toastTime the toast time
     */
    public static void showToastOnUiThread(final Activity activity, final String msg, final int toastTime) {

        // This can be called from any thread; the toast is always shown on the UI thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showToast(activity, msg, toastTime);
            }
        });
    }

    /**
     * Shows a toast message at the bottom of the screen.
     *
     * @param activity  the activity
     * @param msg       the message
     * @param toastTime the toast time
     */
    public static void showToast(Activity activity, String msg, int toastTime) {

        try {
            Toast myToast = Toast.makeText(activity, msg, toastTime);

            // convert the pixel value so that it is taken into account devices
            // pixel density
            int pixelOffset = Util.pixelToDp(activity, 40);

            myToast.setGravity((Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL), 0, pixelOffset);
            myToast.show();
        } catch (RuntimeException e) {
            // Any RuntimeException while building or showing the toast is only printed, so the
            // toast is best effort.
            e.printStackTrace();
        }
    }

}
