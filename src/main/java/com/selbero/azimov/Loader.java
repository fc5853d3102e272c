/*
 * Runs the app's start-up sequence as a step machine and then hands off to the main navigation
 * screen. Each step stores an enum value in a shared field and posts a re-entry to the UI thread;
 * the big switch falls from one case into the next until a step has to wait for a user choice, a
 * fragment, a timer, a download or a database callback. Those callbacks then resume the machine at
 * a named step. The order is: event picker check, terms of use, login, splash, app update check,
 * database check, download or open, maps check, splash minimum time, interstitial video or
 * picture, and routing.
 */
package com.selbero.azimov;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.urbanairship.UAirship;
import com.urbanairship.location.UALocationManager;
import com.selbero.azimov.fragments.DirectMessageConversation_Activity_Fragment;
import com.selbero.azimov.fragments.EmptyFragmentWithCallbackOnResume;
import com.selbero.azimov.fragments.Interstitial_F;
import com.selbero.azimov.fragments.Places_GMap_Activity_Fragment;
import com.selbero.azimov.fragments.PushMessageList_Activity_Fragment;
import com.selbero.azimov.fragments.Splash_F;
import com.selbero.azimov.fragments.TermsOfUse_F;
import com.selbero.azimov.fragments.VideoPlayer_F;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.XomoAPI;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.StringDownloader;
import com.selbero.azimov.services.UrbanAirship;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.hockeyapp.android.CrashManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment, media player and database callbacks all feed back into the step machine through
 * loadSteps, so each listener method here only records a result and names the next step.
 */
public class Loader extends AzimovBase_Activity
        implements Database.OnModelInitializeListener,
        TermsOfUse_F.OnTermsOfUseListener,
        MediaPlayer.OnCompletionListener,
        EmptyFragmentWithCallbackOnResume.OnFragmentAttachedListener,
        Splash_F.OnSplashAttachedListener,
        Interstitial_F.OnSkipListener {
    private static final String TAG = "Loader";


    /**
    * Default duration of the interstitial in seconds
    */
    private static final int MIN_INTERSTITIAL_TIME_SECS = 2;

    private static final String PREF_VIDEO_PLAYED = "com.selbero.azimov.Loader.PREF_VIDEO_PLAYED";

    public final static String LAUNCH_PARAMS = "launchParams";

    private final String LAST_TIME_INTERSTITIAL_SHOWN = "PREF_interstitial_last_shown";

    /**
     * Created lazily by the first progress callback and reused for later progress updates.
     */
    private ProgressDialog mProgressDialogDownload;

    /**
     * Set as a side effect of shouldShowInterstitial when the interval has passed, and read in
     * SAVE_INTERSTITIAL_SHOW_TIME to decide whether to store the show time.
     */
    private boolean mInterstitialShown;

    /**
     * Wall-clock millis when the splash attached; used for the minimum splash time and saved as
     * the interstitial's last show time.
     */
    protected long mSplashStartTime;

    /**
     * Starts true and is overwritten by databaseAvailableLocally before
     * DATABASE_AVAILABILITY_CHECKED reads it.
     */
    private boolean mDatabaseAvailable = true;

    /**
     * These two dialog fields double as a guard: checkGoogleMapsAvailability does nothing while
     * either is non-null, so repeated entries do not stack dialogs.
     */
    private AlertDialog mGooglePlayDialog;
    private AlertDialog mGooglePlayDownloadDialog;
    /**
     * Set when a fragment commit threw, so OnFragmentAttached knows to re-run the current step.
     */
    private boolean mFragmentCannotLoad=false;

    /**
     * Declaration order matters: loadSteps relies on switch fall-through, so a case with no return
     * continues into the cases declared below it.
     */
    protected enum LoaderStepsEnum{
            START,
            SHOW_MULTI_EVENT_PICKER,
            SHOW_TERMS_OF_USE,
            TERMS_OF_USE_ACCEPTED,
            LOGIN,
            SHOW_SPLASH,
            SPLASH_DISPLAYING,
            CHECK_APP_UPDATE,
            CHECK_DATABASE_AVAILABLE,
            DATABASE_AVAILABILITY_CHECKED,
            DATABASE_READY_TO_OPEN,
            DATABASE_OPEN,
            CHECK_GOOGLE_MAPS_AVAILABLE,
            GOOGLE_PLAY_DOWNLOAD,
            GOOGLE_MAPS_AVAILABLE_CHECKED,
            WAIT_FOR_SPLASH,
            SHOW_INTERSTITIAL_VIDEO,
            SHOW_INTERSTITIAL_PICTURE,
            SAVE_INTERSTITIAL_SHOW_TIME,
            ROUTE_TO_FIRST_ACTIVITY
        }

    /**
     * The step loadSteps() will run next; each call to loadSteps(step) overwrites it before the
     * posted run, so the last value written before the post executes wins.
     */
    private LoaderStepsEnum mLoaderSteps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leaves multi-event mode at the start of every launch, before the model is initialised.
        MultiEventPicker_Activity.exitMultieventMode(this);

        setContentView(R.layout.loader_layout);

        getSupportActionBar().hide();

        final String hockeyAppId = getString(R.string.AUTH_hockeyapp_id);
        // Crash reporting is registered only when the id resource is non-empty.
        if (!TextUtils.isEmpty(hockeyAppId)) {
            CrashManager.register(this, "https://rink.hockeyapp.net/", hockeyAppId, null);
        }

        BusProvider.getInstance().post(new Azimov_Activity.OnResumeAppFromBackground());

        // Sends the local kill broadcast without the kill-all extra that the Retry button in
        // downloadGooglePlay adds.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.selbero.azimov.Azimov_Activity.ACTIVITY_KILL"));

        // Model setup runs before the debug check, which may delete the current database.
        Model.step0_initModel(getBaseContext());

        // Check if debug mode on
        boolean isDebugMode = false;
        // Debug mode needs three things: the launch URI's host equals the debug_host resource, its
        // staging query parameter is exactly "1", and deleting the current database succeeds. If
        // any one fails, the API root is reset below, so an earlier debug launch does not carry
        // over.
        Uri debugMode = getIntent().getData();
        if (debugMode != null) {
            String debugHost = debugMode.getHost();
            if( debugHost != null && debugHost.equals(getString(R.string.debug_host))) {
                if("1".equals(debugMode.getQueryParameter("staging"))) {
                    // We got debug mode
                    if(Database.deleteCurrentDatabase(this)) {
                        isDebugMode = true;
                        XomoAPI.DEBUG_API_ROOT = "http://staging.example/";
                    }

                }
            }
        }
        if(isDebugMode) {
            Model.DEBUG_MODE = true;
        }
        else {
            Model.DEBUG_MODE = false;
            XomoAPI.DEBUG_API_ROOT = null;
        }

        // This fragment is added with no container; its attach callback (OnFragmentAttached) is
        // what retries a step whose fragment commit failed.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        final EmptyFragmentWithCallbackOnResume emptyFragment = new EmptyFragmentWithCallbackOnResume();
        ft.add(emptyFragment, "Empty Fragment");
        ft.commit();

        loadSteps(LoaderStepsEnum.START);
    }

    @Override
    public void OnFragmentAttached() {
        // Re-runs the stored step, not a fixed one, so the step that failed to commit its fragment
        // (splash, terms, video or picture) is shown again.
        if(mFragmentCannotLoad){
            mFragmentCannotLoad=false;
            loadSteps();
        }
    }


    private boolean putFragmentInContentLayout(Fragment contentFragment) {
        return putFragmentInLayout(contentFragment,R.id.container);
    }

    /**
     * Returns false instead of throwing when the commit raises IllegalStateException, which
     * FragmentTransaction.commit does after the activity's state has been saved; the flag lets
     * OnFragmentAttached retry later.
     */
    private boolean putFragmentInLayout(Fragment contentFragment, int resId) {
        boolean fragmentAdded = false;
        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(resId, contentFragment);
        try {
            ft.commit();
            fragmentAdded = true;
        }catch (IllegalStateException e){
            mFragmentCannotLoad=true;
        }
        return fragmentAdded;
    }

    /**
     * Safe to call from timer and network threads: only the field write happens on the caller's
     * thread, and the switch always runs on the UI thread.
     */
    protected void loadSteps(final LoaderStepsEnum loaderStepsEnum) {
        mLoaderSteps = loaderStepsEnum;
        Util.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                loadSteps();
            }
        });
    }

    private void loadSteps() {
        // A step posted after the activity began finishing just finishes again instead of showing
        // dialogs or fragments.
        if (isFinishing()) {
            finish();
        } else {
            switch (mLoaderSteps){
                case START:
                    // With the multi-event picker config on, the picker opens when a required
                    // global login is missing, or else when no event database name is saved.
                    // Otherwise control falls through to the terms check.
                    if (getResources().getBoolean(R.bool.CONFIG_multi_db_picker)) {
                        boolean backToMultieventPage = false;
                        if (AttendeeApi.getInstance().needGlobalLogin(this) && !AttendeeApi.getInstance().isLoggedIn(this)) {
                            backToMultieventPage = true;
                        } else {
                            PrefsGlobal prefsGlobal = PrefsGlobal.getInstance(this);
                            if (!prefsGlobal.contains("currentDbName")) {
                                backToMultieventPage = true;
                            }
                        }
                        if (backToMultieventPage) {
                            showMultiEventPicker();
                            finish();
                            return;
                        }
                    }
                case SHOW_TERMS_OF_USE:
                    // Terms are shown only if the terms file exists and the global preference has
                    // not recorded acceptance; the accept callback resumes at
                    // TERMS_OF_USE_ACCEPTED.
                    if (TermsOfUse_F.fileExists(this)) {
                        PrefsGlobal prefsGlobal = PrefsGlobal.getInstance(this);
                        if(!prefsGlobal.get("PREF_TERMSOFUSE_ACCEPTED", false)) {
                            showTermsOfUse();
                            return;
                        }
                    }
                case TERMS_OF_USE_ACCEPTED:
                case LOGIN:
                    final AttendeeApi attendeeApi = AttendeeApi.getInstance();
                    // Login is asynchronous; only a non-null true result resumes at SHOW_SPLASH,
                    // so on failure the loader stays where it is.
                    if (attendeeApi.needGlobalLogin(this) && !attendeeApi.isLoggedIn(this)) {
                        attendeeApi.login(this, new OnFinishListener() {
                            @Override
                            public void onFinish(Boolean success) {
                                if (success != null && success) {
                                    loadSteps(LoaderStepsEnum.SHOW_SPLASH);
                                }
                            }
                        });
                        return;
                    }
                // The splash step always stops here; OnSplashAttached records the start time and
                // resumes at SPLASH_DISPLAYING, which runs the update check.
                case SHOW_SPLASH:
                    showSplash();
                    return;
                case SPLASH_DISPLAYING:
                case CHECK_APP_UPDATE:
                    checkAppUpdate();
                    return;
                // Initialises the database with this activity as listener;
                // databaseAvailableLocally then resumes at DATABASE_AVAILABILITY_CHECKED.
                case CHECK_DATABASE_AVAILABLE:
                    Model.step1_initApp(this);
                    Model.step2_initDatabaseAndCache(this,this);
                    return;
                case DATABASE_AVAILABILITY_CHECKED:
                    // A missing local database starts a download whose progress, error and ready
                    // callbacks come back here; an available one falls through to opening it.
                    if (!mDatabaseAvailable) {
                        Database.downloadDb(this, true, this);
                        return;
                    }
                case DATABASE_READY_TO_OPEN:
                    openAndPrepareDatabase();
                    return;
                // No return after onDatabaseOpen, so the message sync alarm is set up and the maps
                // check runs in the same pass.
                case DATABASE_OPEN:
                    onDatabaseOpen();
                case CHECK_GOOGLE_MAPS_AVAILABLE:
                    checkGoogleMapsAvailability();
                    return;
                case GOOGLE_PLAY_DOWNLOAD:
                    downloadGooglePlay();
                    return;
                case GOOGLE_MAPS_AVAILABLE_CHECKED:
                // The minimum splash time is enforced here, after the database and maps work, so
                // slow steps use up the splash time.
                case WAIT_FOR_SPLASH:
                    waitForSplash(LoaderStepsEnum.SHOW_INTERSTITIAL_VIDEO);
                    return;
                case SHOW_INTERSTITIAL_VIDEO:
                    showInterstitialVideo();
                    return;
                case SHOW_INTERSTITIAL_PICTURE:
                    // Checks the interval again because this step can also be reached directly; if
                    // no bitmap is available, control falls through to saving the time and
                    // routing.
                    if (!shouldShowInterstitial()) {
                        loadSteps(LoaderStepsEnum.SAVE_INTERSTITIAL_SHOW_TIME);
                        return;
                    }else {
                        Bitmap interstitialBmp = Interstitial_F.getInterstitialBitmap(this);
                        if (interstitialBmp != null) {
                            showInterstitialPicture(interstitialBmp);
                            return;
                        }
                    }
                case SAVE_INTERSTITIAL_SHOW_TIME:
                    // The stored time is the splash start, not now; the next interval is measured
                    // from when this launch began.
                    if(mInterstitialShown){
                        Prefs.getInstance(this).put(LAST_TIME_INTERSTITIAL_SHOWN, mSplashStartTime);
                    }
                case ROUTE_TO_FIRST_ACTIVITY:
                    try {
                        // Records a fine-accuracy location only when both the push helper and the
                        // push library's location service are enabled. A RemoteException is
                        // logged, and routing still happens.
                        if(UrbanAirship.isAirMailEnabled(this.getApplicationContext()) &&
                                UAirship.shared().getAirshipConfigOptions().locationOptions.locationServiceEnabled) {
                            final Criteria criteria = new Criteria();
                            criteria.setAccuracy(Criteria.ACCURACY_FINE);
                            UALocationManager.shared().recordCurrentLocation(criteria);
                        }
                    }catch (RemoteException e){
                        Logger.e(getApplicationContext(), TAG, "Error when enabling geo push", e);
                    }
                    launchNavigationActivity();
            }
        }
    }

    /**
     * Skipped when there is no connection or no version URL setting; both cases go straight to the
     * database check.
     */
    private void checkAppUpdate() {
        if(NetworkUtil.isInternetConnected(this) &&
                !TextUtils.isEmpty(Settings.getString("CONFIG_PLAY_STORE_VERSION_URL"))) {
            HttpQueue.addTask(new StringDownloader(Settings.getString("CONFIG_PLAY_STORE_VERSION_URL"), new OnStringListener() {
                @Override
                public void onStringReady(boolean success, String body, boolean fromCache) {
                    // The response must be JSON with version, title and description. If parsing
                    // fails, the update flag stays false, so the loader continues. Example:
                    // version 42 against an installed versionCode of 41 shows the dialog, and 41
                    // does not.
                    boolean update = false;
                    String title = "App Update Available";
                    String description = "There is a new update available. Please click upgrade to be directed to the Play store.";
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        int version = jsonObject.getInt("version");
                        title = jsonObject.getString("title");
                        description = jsonObject.getString("description");

                        if (version > Util.getVersionCode(Loader.this)) {
                            update = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (update) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(Loader.this);
                        // The dialog cannot be cancelled: upgrade opens the store and finishes,
                        // while later resumes the database check.
                        builder.setCancelable(false);
                        builder.setTitle(title).setMessage(description);

                        builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Util.market(Loader.this, getString(R.string.upgrade) + "...");
                                finish();
                            }
                        });
                        builder.setNegativeButton(R.string.upgrade_later, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                loadSteps(LoaderStepsEnum.CHECK_DATABASE_AVAILABLE);
                            }
                        });
                        // The download callback may arrive off the UI thread, so the dialog is
                        // created and shown by a posted runnable.
                        Util.runOnUiThread(Loader.this,new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        });
                    } else {
                        loadSteps(LoaderStepsEnum.CHECK_DATABASE_AVAILABLE);
                    }
                }
            }));
        }
        else{
            loadSteps(LoaderStepsEnum.CHECK_DATABASE_AVAILABLE);
        }
    }

    private void checkGoogleMapsAvailability(){
        if (mGooglePlayDialog == null && mGooglePlayDownloadDialog == null) {
            // Without OpenGL ES 2 support the Play Services check is skipped entirely and the flow
            // continues without prompting.
            if (!Util.isOpenGlV2Ready(this)) {
                loadSteps(LoaderStepsEnum.GOOGLE_MAPS_AVAILABLE_CHECKED);
            } else if (!Util.isGooglePlayStoreAvailable(this)) {
                mGooglePlayDialog = new AlertDialog.Builder(this)
                                .setTitle("")
                                .setMessage("Your device needs a Google Play upgrade in order to view maps of " +
                                        getString(R.string.app_name) + ".")
                        .setNegativeButton("Continue without maps", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AnalyticsUtils.getInstance(getBaseContext()).trackEvent(AnalyticsUtils.EVENT_CATEGORY_ERRORS, "Google Play Services not available", "Continue without maps", 1);
                                loadSteps(LoaderStepsEnum.GOOGLE_MAPS_AVAILABLE_CHECKED);
                            }
                        }).setPositiveButton("Get the upgrade", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AnalyticsUtils.getInstance(getBaseContext()).trackEvent(AnalyticsUtils.EVENT_CATEGORY_ERRORS, "Google Play Services not available", "Get the upgrade", 1);
                                // The step is set before the web page opens, so the download
                                // dialog is queued as the next UI-thread run.
                                loadSteps(LoaderStepsEnum.GOOGLE_PLAY_DOWNLOAD);
                                Util.OpenWebSite.with(getBaseContext(), "http://live.example/data/stories/common/resources/com.android.vending-3.10.10.apk")
                                        .setOpenExternal(false, "Get Google Play upgrade").open();
                            }
                        }).setCancelable(false).create();
                mGooglePlayDialog.show();
            } else {
                loadSteps(LoaderStepsEnum.GOOGLE_MAPS_AVAILABLE_CHECKED);
            }
        }
    }

    /**
     * Retry sends the kill-all broadcast and clears both dialog fields, which reopens the guard in
     * checkGoogleMapsAvailability so the check runs again from scratch.
     */
    private void downloadGooglePlay(){
        mGooglePlayDownloadDialog = new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage("The Google Play Store upgrade started to download. When completed, install it and click Retry.")
                .setPositiveButton("Continue without maps", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadSteps(LoaderStepsEnum.GOOGLE_MAPS_AVAILABLE_CHECKED);
                    }
                }).setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent killIntent = new Intent("com.selbero.azimov.Azimov_Activity.ACTIVITY_KILL");
                        killIntent.putExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_KILL_ALL", true);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(killIntent);
                        mGooglePlayDialog = null;
                        mGooglePlayDownloadDialog = null;
                        loadSteps(LoaderStepsEnum.CHECK_GOOGLE_MAPS_AVAILABLE);
                    }
                }).setCancelable(false).create();
        mGooglePlayDownloadDialog.show();
    }

    private void showMultiEventPicker() {
        MultiEventPickerMain_Activity.launch(this);
    }

    private void showSplash() {
        Splash_F splash_f = new Splash_F();
        putFragmentInContentLayout(splash_f);
    }

    public void OnSplashAttached() {
        // Milliseconds since the epoch; waitForSplash measures elapsed splash time from this
        // value.
        mSplashStartTime = new Date().getTime();
        loadSteps(LoaderStepsEnum.SPLASH_DISPLAYING);
    }

    /**
     * The 1500 ms minimum applies only on the first launch that has no PREF_splash_shown flag;
     * later launches move on at once. Example: reaching here 400 ms after the splash attached
     * schedules the next step in 1100 ms. The flag is written right after scheduling, before the
     * timer fires.
     */
    protected void waitForSplash(final LoaderStepsEnum nextStep) {
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                loadSteps(nextStep);
            }
        };
        final String prefSplashShown = "PREF_splash_shown";
        final PrefsGlobal prefs = PrefsGlobal.getInstance(this);
        if (!prefs.contains(prefSplashShown)) {
            final int minSplashTime = 1500;
            final long curTime = new Date().getTime();
            final long runTime = curTime - mSplashStartTime;
            if(runTime < minSplashTime){
                final Timer timer = new Timer();
                // The timer cancels itself after one run so its thread does not stay alive.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        task.run();
                    }
                }, minSplashTime - runTime);
            }
            else{
                //Splash shown more then neccessary, we can go on
                task.run();
            }
            prefs.put(prefSplashShown, true);
        }
        else{
            task.run();
        }
    }

    /**
     * Returns true when at least the configured hours (default 4, so 14,400,000 ms) have passed
     * since the stored show time; a missing pref reads as 0, so the first launch always qualifies.
     * A true result also sets mInterstitialShown.
     */
    private boolean shouldShowInterstitial() {
        boolean shouldShow = true;
        long lastHadToShowTime = Prefs.getInstance(this).get(LAST_TIME_INTERSTITIAL_SHOWN, 0L);

        final long showSplashInterval = 3600 * 1000L * Settings.getInt("INFO_interstitial_interval_hours", 4);
        long curTime = new Date().getTime();
        if (curTime - lastHadToShowTime >= showSplashInterval) {
            mInterstitialShown = true;
        }
        else {
            shouldShow =  false;
        }

        return shouldShow;
    }

    @Override
    public void databaseAvailableLocally(boolean databaseAvailable) {
        mDatabaseAvailable=databaseAvailable;
        loadSteps(LoaderStepsEnum.DATABASE_AVAILABILITY_CHECKED);
    }

    @Override
    public void setDatabaseDownloadProgress(final int to) {
        // Progress may arrive on a worker thread; the dialog is created on first use and dismissed
        // once progress reaches 100 or more.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!isFinishing()) {
                    if (mProgressDialogDownload == null) {
                        mProgressDialogDownload = new ProgressDialog(Loader.this);
                        mProgressDialogDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        mProgressDialogDownload.setTitle(R.string.downloading_new_database);
                        mProgressDialogDownload.setCancelable(false);
                        mProgressDialogDownload.show();
                    }
                    mProgressDialogDownload.setProgress(to);
                    if(to >= 100) {
                        mProgressDialogDownload.dismiss();
                    }
                }
            }
        });
    }

    @Override
    public void onNewDatabaseReady() {
        if (mProgressDialogDownload != null) {
            mProgressDialogDownload.dismiss();
        }
        loadSteps(LoaderStepsEnum.DATABASE_READY_TO_OPEN);
    }

    /**
     * Opening the database and downloading theme files run on a new thread. Success or any thrown
     * exception both resume at DATABASE_OPEN, so a theme failure does not block start-up.
     */
    public void openAndPrepareDatabase(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Database.openAvailableDatabase(Loader.this);
                try {
                    final OnFinishListener onThemeReadyListener = new OnFinishListener() {
                        @Override
                        public void onFinish(Boolean success) {
                            loadSteps(LoaderStepsEnum.DATABASE_OPEN);
                        }
                    };
                    Theme.downloadThemeFiles(Loader.this, onThemeReadyListener);
                } catch (Exception e) {
                    Logger.e(TAG, "Error while downloading theme files from the db", e);
                    loadSteps(LoaderStepsEnum.DATABASE_OPEN);
                }
            }
        }).start();
    }

    protected void onDatabaseOpen() {
        // The direct message sync alarm starts only when its enabled flag is set.
        if (AttendeeMessagingApi.isSyncMessagesAlarmEnabled(getApplicationContext())) {
            AttendeeMessagingApi.getInstance().startSyncDirectMessagesAlarm(getApplicationContext());
        }
    }

    @Override
    public void onDatabaseDownloadError(final String message) {
        Util.runOnUiThread(this,new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(Loader.this);
                builder.setMessage(message);

                final AlertDialog loginPrompt = builder.create();
                // In multi-event mode OK clears the current event id and recreates the loader,
                // which returns to the picker; otherwise the choices are quit or retry. In both
                // modes, cancelling the dialog finishes the activity.
                if (getResources().getBoolean(R.bool.CONFIG_multi_db_picker)) {
                    loginPrompt.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.internet_connection_required_schedule_try_again),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Database.downloadDb(Loader.this,true,Loader.this);
                                }
                            });
                    loginPrompt.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Model.clearCurrentPid(Loader.this);
                                    Util.recreateActivity(Loader.this, Loader.class);
                                }
                            });
                    loginPrompt.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                } else {
                    loginPrompt.setButton(AlertDialog.BUTTON_NEGATIVE, getString
                                    (R.string.internet_connection_required_schedule_quit),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Loader.this.finish();
                                }
                            });
                    loginPrompt.setButton(AlertDialog.BUTTON_POSITIVE, getString
                                    (R.string.internet_connection_required_schedule_try_again),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Database.downloadDb(Loader.this,true,Loader.this);
                                }
                            });
                    loginPrompt.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
                loginPrompt.show();
            }
        });
    }

    @Override
    public void promptDownloadDatabase() {
        //Do Nothing
    }

    /**
     * Plays the bundled raw video only if the resource flag is on and it has never finished
     * before; otherwise it goes to the picture step, or to saving the time when the interval has
     * not passed.
     */
    protected void showInterstitialVideo() {

        if (!shouldShowInterstitial()) {
            loadSteps(LoaderStepsEnum.SAVE_INTERSTITIAL_SHOW_TIME);
        } else {
            boolean videoPlayed = Prefs.getInstance(this).get(PREF_VIDEO_PLAYED, false);

            if (getResources().getBoolean(R.bool.info_interstitial_video_enabled) && !videoPlayed) {
                VideoPlayer_F videoPlayer_f = new VideoPlayer_F();
                Bundle args = new Bundle();
                // The URI addresses the packaged raw resource by its numeric id, under the app's
                // package.
                args.putString("com.selbero.azimov.model.Constants.KEY_URL", "android.resource://" + getApplication().getPackageName() + "/" + R.raw.video);
                videoPlayer_f.setArguments(args);

                putFragmentInContentLayout(videoPlayer_f);
            } else {
                loadSteps(LoaderStepsEnum.SHOW_INTERSTITIAL_PICTURE);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Marks the video as played so later launches skip it, then lets the picture step run its
        // own interval check.
        Prefs.getInstance(this).put(PREF_VIDEO_PLAYED, true);
        loadSteps(LoaderStepsEnum.SHOW_INTERSTITIAL_PICTURE);
    }

    private void showInterstitialPicture(Bitmap interstitialBmp){
        Interstitial_F interstitial_f = new Interstitial_F(interstitialBmp);
        boolean fragmentAdded = putFragmentInContentLayout(interstitial_f);

                // A timer is started only when the commit succeeded; after a failed commit, the
                // retry through OnFragmentAttached runs this method again and starts the timer
                // then.
                if(fragmentAdded) {
                    final TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            loadSteps(LoaderStepsEnum.SAVE_INTERSTITIAL_SHOW_TIME);
                        }
                    };
                    // The display time comes from settings in seconds, defaulting to 2, and is
                    // converted to milliseconds for the timer.
                    int duration = Settings.getInt("info_interstitial_duration_secs",MIN_INTERSTITIAL_TIME_SECS);
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            task.run();
                        }
                    }, duration * 1000);
                }
    }

    /**
     * Skipping jumps to saving the show time, so a skipped interstitial still counts as shown.
     */
    public void onSkip() {
        loadSteps(LoaderStepsEnum.SAVE_INTERSTITIAL_SHOW_TIME);
    }

    private void showTermsOfUse() {
        TermsOfUse_F termsOfUse_f = new TermsOfUse_F();
        putFragmentInContentLayout(termsOfUse_f);
    }

    @Override
    public void OnTermsOfUseDeclined() {
        // Declining the terms ends start-up without storing anything, so the terms appear again on
        // the next launch.
        finish();
    }

    @Override
    public void OnTermsOfUseAccepted() {
        loadSteps(LoaderStepsEnum.TERMS_OF_USE_ACCEPTED);
    }

    /**
     * Forwards all extras and data of the launch intent. A host of "pin" with a non-null scheme
     * opens the map fragment with the URI's last path segment as LAUNCH_PARAMS; for example, a
     * last segment of 123 passes "123". Otherwise a push message id or an attendee serial extra
     * selects the message list or the conversation fragment.
     */
    public void launchNavigationActivity() {
        String launchScheme = null, launchHost = null;
        String launchParams = null;
        Uri intentData = getIntent().getData();
        if (intentData != null) {
            launchScheme = intentData.getScheme();
            launchHost = intentData.getHost();
            launchParams = intentData.getLastPathSegment();
        }

        final Intent navIntent = new Intent(this, Navigation_Activity.class);
        if (getIntent().getExtras() != null) {
            navIntent.putExtras(getIntent().getExtras());
        }
        if (getIntent().getData() != null) {
            navIntent.setData(getIntent().getData());
        }

        if (launchHost != null && launchHost.equals("pin") && launchScheme != null) {
            navIntent.putExtra("ARGS_FRAGMENT_NAME_TO_OPEN", Places_GMap_Activity_Fragment.class.getSimpleName());
            navIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            navIntent.putExtra(LAUNCH_PARAMS, launchParams);
        } else if (getIntent().hasExtra("PushMessageList_Activity.KEY_MESSAGE_ID")) {
            navIntent.putExtra("ARGS_FRAGMENT_NAME_TO_OPEN", PushMessageList_Activity_Fragment.class.getSimpleName());
            navIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else if (getIntent().hasExtra("com.selbero.azimov.model.Attendee.KEY_SERIAL")) {
            navIntent.putExtra("ARGS_FRAGMENT_NAME_TO_OPEN", DirectMessageConversation_Activity_Fragment.class.getSimpleName());
            navIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        startActivity(navIntent);
        this.finish();

        // Called after finish so that neither the close nor the switch to navigation animates.
        overridePendingTransition(0, 0);
    }
}
