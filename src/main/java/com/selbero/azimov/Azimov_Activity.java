/*
 * Base activity that connects each screen to the shared model, the database lifecycle, the left
 * navigation drawer and the action bar. onCreate requests the progress window features and
 * inflates the navigation layout. It then registers local broadcast receivers for database
 * changes, kill requests and login changes, starts model initialization when Model.requireInit()
 * asks for it, and hands off to onCreateActivity, which restores the title and parent class and
 * builds the drawer. As the Database.OnModelInitializeListener, it opens the database or starts
 * the Loader, shows download progress and swaps in new databases. onResume checks login and
 * database updates again, and fires onResumeAppFromBackground after a long enough absence;
 * subclasses turn on bus registration and footer ads through overridable boolean hooks.
 */
package com.selbero.azimov;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.urbanairship.UAirship;
import com.selbero.azimov.fragments.AbsSearchList_F;
import com.selbero.azimov.fragments.Discover_Activity_Fragment;
import com.selbero.azimov.fragments.FooterAds_F;
import com.selbero.azimov.fragments.Search_Activity_Fragment;
import com.selbero.azimov.fragments.Search_AttendeeList_F;
import com.selbero.azimov.fragments.Search_IndexList_F;
import com.selbero.azimov.fragments.Search_List_F;
import com.selbero.azimov.fragments.Search_VenueList_F;
import com.selbero.azimov.fragments.TopFilter_F;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.location.AzimovLocationManager;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationTab;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.PrefsCache;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.FeedbackAnswers;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.UrbanAirship;
import com.selbero.azimov.util.CustomFont;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.QuickMusicPlayer;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.util.ArrayList;

/**
 * Base Activity for all our Azimov Activities.
 * 
 */
public abstract class Azimov_Activity extends AzimovBase_Activity implements Database.OnModelInitializeListener {

	/**
	 * Empty event posted on the bus by onResumeAppFromBackground, so subscribers can react when
	 * the app comes back after the configured idle time.
	 */
	public static class OnResumeAppFromBackground {
	}

	// ActionBar extra parameters
	public static final String EXTRA_INTENT_ACTION_KILL_NEW_PAGE_ID = "com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_KILL_NEW_PAGE_ID";
	/**
	 * Boolean extra on a kill broadcast: when true, every receiving activity except the one whose
	 * hashCode equals the new page id finishes, not only Discover and WebView activities.
	 */
	public static final String EXTRA_INTENT_ACTION_KILL_ALL = "com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_KILL_ALL";
	public static final String EXTRA_INTENT_ACTION_KILL_ALL_INCLUDE_MULTI = "com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_KILL_ALL_INCLUDE_MULTI";
	public static final String EXTRA_INTENT_OPTIONS = "com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_OPTIONS";
	public static final String EXTRA_INTENT_TOP_LEVEL_INDEX = "com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_TOP_LEVEL_INDEX";
	/**
	 * Extra holding a forced action bar title; initActionBarTitle reads it and
	 * propagateTitleToChild writes it.
	 */
	public static final String EXTRA_INTENT_ACTION_BAR_TITLE = "com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_BAR_TITLE";
	/**
	 * Simple name of the runtime subclass, not of this base class. mReceiverTopFilterChange
	 * compares it with the sender of a filter change so this activity does not move its own pager,
	 * and onNewIntent uses it as the log tag.
	 */
	final String simpleName = getClass().getSimpleName();

	static final String TAG = "Azimov_Activity";

	/**
	 * Bundle key read back into mTitle by onCreateActivity when a saved state exists.
	 */
	private static final String SAVE_TITLE = "save_title";

	/**
	 * Bundle key read back into mParentClassName by onCreateActivity when a saved state exists.
	 */
	private static final String SAVE_PARENT_CLASS_NAME = "save_parent_class_name";

	/**
	 * Action of the local broadcast that mReceiverActivityFinish listens for; senders attach the
	 * kill extras declared above.
	 */
	public static final String INTENT_ACTION_KILL = "com.selbero.azimov.Azimov_Activity.ACTIVITY_KILL";

	/**
	 * Recreates the current activity when the database has changed.
	 */
	protected void onDatabaseChange() {
		// Rebuilds the whole screen against the new database by recreating the runtime class;
		// subclasses may override this to refresh in place instead.
		Util.recreateActivity(this, getClass());
	}

	/**
	 * Registered in onCreate for the Database URI action. databaseAvailableLocally sends that same
	 * action after opening a database, so every live activity, this one included, runs
	 * onDatabaseChange.
	 */
	private BroadcastReceiver mReceiverDatabaseChange = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// DB has changed, extending Azimov_Activity should always extend this method
			onDatabaseChange();
		}
	};

	/**
	 * Finishes this activity on a kill broadcast unless it is the sender. Discover and WebView
	 * activities always finish; other activities finish only when EXTRA_INTENT_ACTION_KILL_ALL is
	 * true.
	 */
	private BroadcastReceiver mReceiverActivityFinish = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Defaults to -1 when no id was sent, so normally no activity is spared. Example:
			// activity A with hashCode 42 sends id 42; A stays, and B finishes if KILL_ALL is set
			// or B is a Discover or WebView activity.
			int launcherId = intent.getIntExtra(EXTRA_INTENT_ACTION_KILL_NEW_PAGE_ID, -1);
			// Kill every activity except the one that called the launcher.
			if (Azimov_Activity.this.hashCode() != launcherId) {
				// if EXTRA_INTENT_ACTION_KILL_ALL has been specified, we kill everything.
				if (intent.getBooleanExtra(EXTRA_INTENT_ACTION_KILL_ALL, false)
						||
						// If the current activity is a Discover Activity or a WebView Activity, we also kill it
						(Discover_Activity.class.isAssignableFrom(Azimov_Activity.this.getClass())
								|| WebView_Activity.class.isAssignableFrom(Azimov_Activity.this.getClass())))
					finish();
			}
		}
	};

	/**
	 * Updates the ActionBar and the pager when the selected TopFilter
	 * has been modified.
	 */
	protected BroadcastReceiver mReceiverTopFilterChange = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Update the ActionBar
			supportInvalidateOptionsMenu();
			Bundle bundle = intent.getExtras();

			// We retrieve the Sender Class Name to know if the change was triggered from this class or not.
			String senderClassName = bundle.getString("com.selbero.azimov.model.TopFilter.SENDER_CLASSNAME");

			// If the Class Name is different, we change the Tab from the TopFilter so the View is consistant with the
			// change.
			if (!simpleName.equals(senderClassName)) {
				// The pager item is the tab id from getTabIdFromSerial minus one; for example, a
				// serial that maps to tab id 3 selects page 2.
				int index = bundle.getInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL");
				int currentItem = TopFilter_F.getTabIdFromSerial(index) - 1;
				ViewPager pager = ((ViewPager) findViewById(R.id.pager));
				// Only layouts that contain R.id.pager are synced; other screens only get their
				// options menu refreshed.
				if (pager != null) {
					pager.setCurrentItem(currentItem);
				}
			}
		}
	};

	/**
	 * Created lazily by quickPlayMusic and given its onDestroy call in onStop.
	 */
	private QuickMusicPlayer mQuickMusicPlayer;
	/**
	 * Registered in onCreate. Resetting NavigationTabs before rebuilding the drawer makes the tab
	 * list, including the profile row, match the new login state.
	 */
	private BroadcastReceiver mReceiverLogin = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The Attendee login status has changed, we reset the navigation tabs
			// and refresh the drawer menu.
			NavigationTabs.resetInstance();
			refreshMenuDrawer();
		}
	};

	@Deprecated
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before the content view is set, which is why both
		// requests come before setContentView.
		supportRequestWindowFeature(Window.FEATURE_PROGRESS);
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// Calls the overridable no-argument setContentView (navigation_activity by default), so
		// the findViewById calls that follow see the drawer and pager views.
		setContentView();

		// Receive updates for a new database.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverDatabaseChange,
				new IntentFilter("com.selbero.azimov.model.Database.INTENT_ACTION_URI"));
		// Receive broadcast events from other activities for finishing or for updating the view.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverActivityFinish,
				new IntentFilter(Azimov_Activity.INTENT_ACTION_KILL));

		// Receive update when the Attendee Login Status has changed
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLogin,
				new IntentFilter("com.selbero.azimov.AttendeeAuthentication_Activity.INTENT_ACTION_LOGIN"));

		// Leave the multi event picking mode.
		MultiEventPicker_Activity.exitMultieventMode(this);

		// When the model is not ready, initApplication either redirects to the event picker or
		// starts the model and database initialization, whose results come back through this
		// activity's listener callbacks.
		if (Model.requireInit()) {
			// If database is not initialized we launch the model init and loader

			requiresInit = true;
			initApplication();
		}

		// Runs even if initApplication has just called finish(), because finish does not stop the
		// rest of onCreate.
		onCreateActivity(savedInstanceState);

		// Registration here is paired with unregistration in onDestroy.
		if (registerBusProviderOnCreateOnDestroy()) {
			BusProvider.getInstance().register(this);
		}
	}

	/**
	 * Hook: return true to stay registered on BusProvider from onCreate until onDestroy.
	 */
	protected boolean registerBusProviderOnCreateOnDestroy() {
		return false;
	}

	/**
	 * Hook: return true to be registered on BusProvider only between onResume and onPause.
	 */
	protected boolean registerBusProviderOnResumeOnPause() {
		return false;
	}

	/**
	 * Created on the first keystroke by sendTextToHandler and then reused to debounce contextual
	 * search text.
	 */
	protected Handler mHandler = null;

	protected void onCreateActivity(Bundle savedInstanceState) {

		hideActivityIndicators();
		// Initialization
		if (savedInstanceState == null) {
			// A fresh launch takes the parent class and title from the intent and NavigationTabs;
			// a restored launch takes them from the saved bundle instead.
			initParentClassName(getIntent());
			initActionBarTitle(getIntent());
		} else {
			mTitle = savedInstanceState.getString(SAVE_TITLE);
			mParentClassName = savedInstanceState.getString(SAVE_PARENT_CLASS_NAME);

		}
		// We build the left drawer menu will all details required: tabs,
		// selected states, etc.

		View fragmentsActivity = findViewById(R.id.fragments_activity);
		// Layouts without R.id.fragments_activity skip the themed main background.
		if (fragmentsActivity != null) {

			Reflect.setViewBackgroundDrawable(fragmentsActivity, Theme.DrawableBuilder.with(this)
					.name("default_main_bg").res(R.color.default_main_bg).build());

			if (fragmentsActivity instanceof ViewGroup)
				((ViewGroup) fragmentsActivity).requestTransparentRegion(fragmentsActivity);
		}

		// initMenuDrawer calls setDrawerListener on the DrawerLayout it finds, so the content view
		// must contain R.id.drawer_layout.
		initMenuDrawer();
	}

	@Override
	public void setContentView() {
		setContentView(R.layout.navigation_activity);
	}

	@Override
	protected FragmentTransaction getFragmentTransaction() {
		// Starts from the base class transaction and adds a FooterAds_F into layout_footer_ads
		// when the subclass turns footer ads on.
		FragmentTransaction ft = super.getFragmentTransaction();
		if (enableFooterAds()) {
			ft.add(R.id.layout_footer_ads, new FooterAds_F());
		}
		return ft;
	}

	/**
	 * Hook: subclasses return true to get the footer ad fragment.
	 */
	protected boolean enableFooterAds() {
		return false;
	}

	/**
	 * Initializes the model and the database, or launches the event picker
	 * when no event has been selected yet in multi event mode.
	 */
	protected void initApplication() {

		// In multi-event builds with no currentDbName stored there is no event database to open
		// yet, so the picker is started and this activity finishes. Otherwise model steps 0, 1 and
		// 2 run in that order, and step 2 receives this activity as its listener for
		// databaseAvailableLocally and the download callbacks.
		if (getResources().getBoolean(R.bool.CONFIG_multi_db_picker)
				&& !PrefsGlobal.getInstance(this).contains("currentDbName")) {
			MultiEventPickerMain_Activity.launch(this);
			finish();

		} else {
			Model.step0_initModel(getApplicationContext());
			Model.step1_initApp(getApplicationContext());
			Model.step2_initDatabaseAndCache(getApplicationContext(), this);
		}

	}

	/**
	 * Sets requiresInit, starts the Loader and finishes. Finishing removes this screen from the
	 * back stack, so Back from the Loader does not return to a screen that has no data.
	 */
	private void launchLoader() {
		// The database is not available locally, we go to the Loader.

		requiresInit = true;

		Intent intent = new Intent(this, Loader.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Called on every resume. Asks Database for a newer version, with results reported to this
	 * activity. For a logged-in attendee who has attendee list permission, it also syncs attendee
	 * data; progress callbacks are ignored.
	 */
	protected void checkDatabaseUpdate() {

		// If New DB is available
		Database.checkForUpdate(this, this);
		if ((AttendeeApi.getInstance().isLoggedIn(this) && AttendeeApi.getInstance().hasAttendeeListPermission(this))) {
			AttendeeApi.getInstance().sync(this, new OnProgressListener() {
				@Override
				public void onProgressChange(long currentProgress, long totalLength) {
				}
			}, new OnFinishListener() {
				@Override
				public void onFinish(Boolean result) {
					// A null or false result posts nothing; only a successful sync posts
					// OnAttendeeDbReady on the bus.
					if (result != null && result)
						BusProvider.getInstance().post(new AttendeeApi.OnAttendeeDbReady());
				}
			});
		}
	}

	/**
	 * Opens the database if it is available locally, otherwise launches the Loader.
	 * 
	 * @param ready
	 */
	@Override
	public void databaseAvailableLocally(boolean ready) {

		// When ready is true, the local database is opened and the URI action is broadcast, which
		// reaches mReceiverDatabaseChange in every registered activity and runs onDatabaseChange.
		// When ready is false, the Loader takes over and this activity finishes.
		if (ready) {
			// If DB is ready, we open it
			Database.openAvailableDatabase(this);
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent("com.selbero.azimov.model.Database.INTENT_ACTION_URI"));

		} else {
			// Else we go to the Loader.
			launchLoader();
		}
	}

	@Override
	public void setDatabaseDownloadProgress(int progress) {
		// With a packaged database, Discover_Activity_Fragment shows the progress through a bus
		// event. Otherwise the inline notification bar in this layout is updated on the UI thread.
		if (Database.isDbPackaged(getApplicationContext())) {

			Discover_Activity_Fragment.SetDatabaseDownloadProgress progressObject = new Discover_Activity_Fragment.SetDatabaseDownloadProgress();
			progressObject.progress = progress;
			BusProvider.getInstance().post(progressObject);

		} else {

			// Copied into a final local so the anonymous Runnable can capture it.
			final int progressFlag = progress;
			Util.runOnUiThread(this, new Runnable() {
				@Override
				public void run() {
					LinearLayout notificationLayout = (LinearLayout) findViewById(R.id.azimov_notification_layout);

					if (notificationLayout != null) {

						// Values below 100 show or advance the bar, and 100 or more hides it.
						// Example: 40 sets the bar to 40 when the window has focus; 100 hides the
						// layout even without focus.
						if (progressFlag < 100) {
							// If the activity has focus, we animate the
							// notification.
							if (hasWindowFocus()) {
								// The text is set only when the layout first becomes visible, not
								// on every progress tick.
								if (!notificationLayout.isShown()) {
									notificationLayout.setVisibility(View.VISIBLE);
									TextView text = (TextView) notificationLayout.findViewById(R.id.azimov_notification_text);
									text.setText(R.string.downloading_new_schedule_);
								}
								ProgressBar bar = (ProgressBar) notificationLayout
										.findViewById(R.id.azimov_notification_progress);
								bar.setProgress(progressFlag);
							}
						} else {
							notificationLayout.setVisibility(View.GONE);
						}
					}
				}
			});

		}
	}

	@Override
	public void onNewDatabaseReady() {

		// The preference flag is set every time. The live swap below runs only while the packaged
		// database is in use: it closes that database, opens the available one, and refreshes the
		// action bar, the drawer and the Discover fragment on the UI thread.
		Prefs.getInstance(this).put("com.selbero.azimov.model.Database.PREF_NEW_DATABASE_AVAILABLE", true);
		if (Database.isDbPackaged(getApplicationContext())) {
			// Cleared first, so later isDbPackaged checks, such as the one in
			// setDatabaseDownloadProgress, take the non-packaged path.
			Database.setIsDbPackaged(false);
			Database.close();
			Database.openAvailableDatabase(getApplicationContext());
			Util.runOnUiThread(this, new Runnable() {

				@Override
				public void run() {

					// Passing true treats this activity as top level, so initMenuDrawer rebuilds
					// the toggle with the drawer icon rather than the back arrow.
					setupActionBar(true);
					populateMenuDrawer();
					BusProvider.getInstance().post(new Discover_Activity_Fragment.OnNewDatabaseReady());
				}
			});
		}
	}

	@Override
	public void onDatabaseDownloadError(String errorMessage) {
		// The error text is forwarded unchanged on the bus for Discover_Activity_Fragment to
		// display.
		Discover_Activity_Fragment.OnDatabaseDownloadError errorObject = new Discover_Activity_Fragment.OnDatabaseDownloadError();
		errorObject.message = errorMessage;
		BusProvider.getInstance().post(errorObject);
	}

	/**
	 * A new database is available, prompt user to download it
	 */
	@Override
	public void promptDownloadDatabase() {

		// Skipped while finishing, so no prompt appears for an activity that is closing.
		// runOnUiThread moves the prompt to the UI thread whatever thread calls this method.
		if (!isFinishing()) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// This activity serves both as the context for the prompt and as the listener
					// for the download it may start.
					Database.promptDatabaseDownload(Azimov_Activity.this, Azimov_Activity.this);

				}
			});
		}
	}

	protected boolean hasProgressIndicator() {
		return false;
	}

	/**
	 * Set when the application model had to be initialized on creation.
	 */
	protected boolean requiresInit = false;

	/**
	 * Flag for detecting whether this activity is the top activity or not.
	 */
	protected boolean mIsTopLevel = false;

	/**
	 * Title shown in the action bar; getAzimovTitle falls back to the activity label when it is
	 * empty.
	 */
	public String mTitle;
	@Deprecated
	protected int mTopLevelIndex = -1;
	/**
	 * Parent activity name, taken from NavigationTabs or from the saved bundle.
	 */
	protected String mParentClassName;
	/**
	 * Non-empty only when the title came from the action bar title extra, or from a URI title that
	 * matches no navigation tab; propagateTitleToChild forwards the title only in that case.
	 */
	protected String mForcedTitle;
	private DrawerLayout mDrawerLayout;
	private View mDrawerList;
	private View mNowPlayingView;
	private boolean mOptionsMenuEnabled = true;
	/**
	 * Rebuilt by every initMenuDrawer call; onPostCreate and onConfigurationChanged forward to it
	 * only when it exists.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Set this flag to true if you want to automatically restart an activity
	 * after onResume()
	 */
	protected boolean mRestartActivityNextOnResume;

	@Override
	protected void onStart() {
		super.onStart();
		// Urban Airship - as early as possible
		try {
			// Analytics tracking runs only when UrbanAirship.isAirMailEnabled is true. Any
			// Throwable thrown inside the try is logged, so analytics failures cannot abort
			// onStart.
			if (UrbanAirship.isAirMailEnabled(this))
				UAirship.shared().getAnalytics().activityStarted(this);
		} catch (Throwable e) {
			Log.w(TAG, e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Urban Airship - as early as possible
		try {
			// Same guarded analytics call as in onStart, reporting the stop.
			if (UrbanAirship.isAirMailEnabled(this))
				UAirship.shared().getAnalytics().activityStopped(this);
		} catch (Throwable e) {
			Log.w(TAG, e);
		}

		// The player's onDestroy is called on every stop, not only on destroy; the field keeps its
		// reference for later quickPlayMusic calls.
		if (mQuickMusicPlayer != null)
			mQuickMusicPlayer.onDestroy();

	}

	@Override
	protected void onResume() {

		super.onResume();
		Database.getDB(this);
		checkLoggedIn();
		checkDatabaseUpdate();
		// sActivityLeft is a millisecond timestamp compared with currentTimeMillis. The hook fires
		// only when a leave time was recorded, more than the configured seconds have passed (60 by
		// default), and no activity is being created. Example: with the default, resuming 61000 ms
		// after leaving fires the hook; resuming after 59000 ms does not.
		if (sActivityLeft != 0
				&& (sActivityLeft + (Settings.getInt("CONFIG_onResumeAppFromBackgroundMinTriggerSeconds", 60) * 1000) < System
						.currentTimeMillis()) && !sActivityCreating) {
			onResumeAppFromBackground();
		}

		// A subclass sets mRestartActivityNextOnResume so that its next resume recreates the
		// activity.
		if (mRestartActivityNextOnResume) {
			Util.recreateActivity(this, getClass());
		}

		// Paired with unregistration in onPause through the same hook, so register and unregister
		// calls stay balanced.
		if (registerBusProviderOnResumeOnPause()) {
			BusProvider.getInstance().register(this);
		}

	}

	/**
	 * If a global login is needed and the user is not logged in, we launch
	 * AttendeeAuthentication_Activity
	 * 
	 */
	protected void checkLoggedIn() {

		// Opens the login screen when the app needs a global login and no attendee is logged in.
		// Because this runs on every resume, the login screen is started again on each resume
		// until login succeeds.
		if (AttendeeApi.getInstance().needGlobalLogin(this) && !AttendeeApi.getInstance().isLoggedIn(this)) {

			Intent launchLogin = new Intent(this, AttendeeAuthentication_Activity.class);
			startActivity(launchLogin);
		}

	}

	protected void onResumeAppFromBackground() {
		// Resets the top filters and day selector, tells bus subscribers, then clears the prefs
		// cache.
		Model.resetTopFiltersAndDaySelector(this);
		BusProvider.getInstance().post(new OnResumeAppFromBackground());
		PrefsCache.getInstance(this).clearPrefsCache();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AzimovLocationManager.onPause(this);
		if (registerBusProviderOnResumeOnPause()) {
			BusProvider.getInstance().unregister(this);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mDrawerToggle != null) {
			// Forwarded so the toggle can update its drawer indicator for the new configuration.
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Deprecated
	public int getTopLevelIndex() {
		return mTopLevelIndex;
	}

	@Deprecated
	public boolean isIsTopLevel() {
		return false;
	}

	/**
	 * ActionBar's alignment is based on 2 facts : - If an activity is
	 * TopLevel we set the drawer menu - Else we set the back button
	 * 
	 * 
	 * @param isTopLevel
	 */
	public void setupActionBar(boolean isTopLevel) {
		setupActionBar(isTopLevel, null);
	}

	/**
	 * Same as {@link #setupActionBar(boolean)} but with a paramter for custom
	 * view
	 *
	 * @param isTopLevel
	 * @param customView
	 */
	public void setupActionBar(boolean isTopLevel, View customView) {
		// mIsTopLevel is set before initMenuDrawer runs, because initMenuDrawer and
		// onHomeAsUpSelected read it to choose between back behaviour and drawer behaviour.
		mIsTopLevel = isTopLevel;
		// We create the ActionBar Title.
		ActionBar actionBar = getSupportActionBar();

		// With no action bar, or a hidden one, only mIsTopLevel changes.
		if (actionBar != null && actionBar.isShowing()) {

			initMenuDrawer();

			// A custom view replaces the title entirely. Without one, setupActionBarTitle chooses
			// between the multi-event custom title and the plain title.
			if (customView != null) {
				actionBar.setCustomView(customView);
				actionBar.setDisplayShowCustomEnabled(true);
				actionBar.setDisplayShowTitleEnabled(false);
			} else {
				actionBar.setDisplayShowCustomEnabled(false);
				setupActionBarTitle();
			}

			// Home is always shown as up, so tapping it reaches onHomeAsUpSelected, which either
			// goes back or toggles the drawer.
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			Drawable actionbarbd = Theme.DrawableBuilder.with(this).res(R.drawable.actionbar_bg).build();
			actionBar.setBackgroundDrawable(actionbarbd);
		}
	}

	public void setupActionBarTitle() {
		ActionBar actionBar = getSupportActionBar();

		String title = getAzimovTitle();
		// An empty title, or a missing or hidden action bar, leaves the bar as it is, but
		// styleActionBarTitle still runs afterwards.
		if (TextUtils.isEmpty(title) || actionBar == null || !actionBar.isShowing()) {
			// nothing to do in the case, leave unchanged and return
		} else if (getResources().getBoolean(R.bool.CONFIG_multi_db_picker)) {
			// Multi-event layout: the event name from INFO_event_name is the top line and this
			// activity's title is the second; both use the themed action bar text colour.
			actionBar.setDisplayShowCustomEnabled(true);
			View cView = getLayoutInflater().inflate(R.layout.multievent_actionbar, null);
			TextView titleTV = (TextView) cView.findViewById(R.id.multievent_actionbar_pid);
			TextView subtitleTV = (TextView) cView.findViewById(R.id.multievent_actionbar_title);
			titleTV.setText(Settings.getString("INFO_event_name", ""));
			subtitleTV.setText(title);
			int textColor = Theme.getColor(this, R.color.actionbar_textColor);
			titleTV.setTextColor(textColor);
			subtitleTV.setTextColor(textColor);
			actionBar.setCustomView(cView);

		} else {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(title);
		}

		styleActionBarTitle();
	}

	public void styleActionBarTitle() {
		// The multi-event branch styles the custom view set by setupActionBarTitle, with text
		// sizes read from integer resources and applied in sp.
		if (getResources().getBoolean(R.bool.CONFIG_multi_db_picker)) {
			ActionBar actionBar = getSupportActionBar();
			View cView = actionBar.getCustomView();
			TextView titleTV = (TextView) cView.findViewById(R.id.multievent_actionbar_pid);
			Integer titleSizeSp = Theme.GetDimension.with(getApplicationContext())
					.res(R.integer.actionbar_multi_pid_textSize).getDimensionInt();
			titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSizeSp.intValue());
			TextView subtitleTV = (TextView) cView.findViewById(R.id.multievent_actionbar_title);
			Integer subtitleSizeSp = Theme.GetDimension.with(getApplicationContext())
					.res(R.integer.actionbar_multi_title_textSize).getDimensionInt();
			subtitleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleSizeSp.intValue());
		} else {
			// grab the action bar title (i.e. text only section) of the ActionBar
			int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
			if (actionBarTitleId == 0) {
				actionBarTitleId = Reflect.getResourceId(this, "id", "abc_action_bar_title");
			}
			if (actionBarTitleId > 0) {
				TextView actionBarTextView = (TextView) findViewById(actionBarTitleId);
				if (actionBarTextView != null) {
					CustomFont.getInstance(this).applyfont(actionBarTextView);
					actionBarTextView.setTextColor(Theme.getColor(this, R.color.actionbar_textColor));
					actionBarTextView.setTypeface(actionBarTextView.getTypeface(), Typeface.BOLD);
				}
			}
		}
	}

	/**
	 * Get the title associated with this activity.
	 * 
	 * 
	 */
	public String getAzimovTitle() {
		// Returns mTitle first, then the activity label, otherwise an empty string, so callers
		// never receive null.
		return !TextUtils.isEmpty(mTitle) ? mTitle : (!TextUtils.isEmpty(getTitle()) ? getTitle().toString() : "");
	}

	protected MenuItem mContextualSearchItem;

	/**
	 * Update the contents of Menu to add the Search Menu Action Item. The
	 * Action Item launches the Search or shows a collapsible EditText.
	 * 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning true makes the menu display with whatever addActionBarItem added.
		addActionBarItem(menu);

		return true;
	}

	protected void addActionBarItem(Menu menu) {
		// Runs a method named addMenuItem, taking an Azimov_Activity and a Menu, on the class
		// named by the CONFIG_custom_base_class setting, through Reflect, before any search item
		// is added.
		Reflect.BuildClass.withClassNameSetting("CONFIG_custom_base_class")
				.setParameters(this, menu).setParameterTypes(Azimov_Activity.class, Menu.class)
				.runMethod("addMenuItem");
		// A search item is added only when the full class name, package included and lowercased,
		// contains event, index, places, venue or attendee. For example,
		// com.selbero.azimov.EventList_Activity qualifies, while com.selbero.azimov.Map_Activity
		// does not.
		if (getClass().getName().toLowerCase().contains("event") || getClass().getName().toLowerCase().contains("index")
				|| getClass().getName().toLowerCase().contains("places")
				|| getClass().getName().toLowerCase().contains("venue")
				|| getClass().getName().toLowerCase().contains("attendee")) {

			// mutate() gives this drawable its own state, so tinting it does not affect other
			// users of ic_btn_search.
			Drawable searchable = getResources().getDrawable(R.drawable.ic_btn_search).mutate();

			Theme.tintDrawableWithColor(this, searchable, R.color.actionbar_textColor);

			// These activities launch the Search; the others search in place
			if (!(this instanceof Places_GMap_Activity) && !(this instanceof IndexCategoryList_Activity)
					&& !(this instanceof IndexList_Activity)
					&& !(getClass().getSimpleName().contains("Attendee"))) {

				// Places map, index category and index list activities, and any class whose simple
				// name contains Attendee, get the in-place search below. All other qualifying
				// screens get this item, with the fixed id 99, which opens the global search.
				MenuItem item = menu
						.add(0, 99, 0, R.string.Search)
						.setIcon(searchable)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Launch the Search Activity
								onSearchRequested();

								return false;
							}
						});

				// CONFIG_actionbar_show_search_text adds the text label next to the icon; in both
				// cases the item stays in the bar.
				if (Settings.getBoolean("CONFIG_actionbar_show_search_text", false)) {
					MenuItemCompat.setShowAsAction(item,
							MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
				} else
					MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

			} else {

				// In-place search: the item expands into a collapsible EditText, and each click
				// adds a result list fragment over R.id.layout_top.
				mContextualSearchItem = menu.add("Search").setIcon(searchable)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {

								// Places_GMap_Activity gets venue results, either index activity
								// gets index results, and anything else that reaches this branch
								// gets attendee results.
								Search_List_F searchFragment;
								if (Azimov_Activity.this instanceof Places_GMap_Activity) {
									searchFragment = new Search_VenueList_F();
								} else if (Azimov_Activity.this instanceof IndexCategoryList_Activity
										|| Azimov_Activity.this instanceof IndexList_Activity)
									searchFragment = new Search_IndexList_F();
								else
									searchFragment = new Search_AttendeeList_F();

								// Show the search results list in the top layout
								FragmentManager fm = getSupportFragmentManager();
								// Each click adds a new fragment, which is removed again when the
								// EditText loses focus.
								fm.beginTransaction().add(R.id.layout_top, searchFragment).commit();

								// The EditText comes from the collapsible_edittext action view
								// attached below with MenuItemCompat.setActionView.
								final EditText editText = (EditText) item.getActionView().findViewById(
										R.id.collapsible_edittext);

								Util.setKeyboardFocus(editText);

								editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

									@Override
									public void onFocusChange(View v, boolean hasFocus) {
										// Gaining focus clears the old query. Losing focus hides
										// the keyboard and removes whatever fragment is in
										// layout_top.
										if (hasFocus) {
											editText.setText("");
										} else {
											Util.hideKeyboard(Azimov_Activity.this, v.getWindowToken());

											getSupportFragmentManager()
													.beginTransaction()
													.remove(getSupportFragmentManager().findFragmentById(
															R.id.layout_top)).commit();
										}

									}
								});

								editText.addTextChangedListener(new TextWatcher() {
									@Override
									public void beforeTextChanged(CharSequence s, int start, int count, int after) {
									}

									@Override
									public void onTextChanged(CharSequence s, int start, int before, int count) {
										// Every change goes through sendTextToHandler, which waits
										// for a pause in typing before posting to the bus.
										sendTextToHandler(editText.getText().toString());

									}

									@Override
									public void afterTextChanged(Editable s) {

									}
								});

								editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

									@Override
									public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
										boolean handled = false;
										// The search key only hides the keyboard; results already
										// follow the text watcher, so no separate search is
										// started.
										if (actionId == EditorInfo.IME_ACTION_SEARCH) {
											InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
											in.hideSoftInputFromWindow(v.getWindowToken(), 0);
											handled = true;
										}
										return handled;
									}
								}); // end collapsible setup
								// Returning false lets the item's default handling, such as
								// expanding its action view, go on.
								return false;
							}

						});

				// With SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW, the item shows as an icon until
				// tapped, then expands into this EditText layout.
				MenuItemCompat.setActionView(mContextualSearchItem, R.layout.collapsible_edittext);
				if (Settings.getBoolean("CONFIG_actionbar_show_search_text", false)) {
					MenuItemCompat
							.setShowAsAction(
									mContextualSearchItem,
									MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
											| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				} else
					MenuItemCompat.setShowAsAction(mContextualSearchItem,
							MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			}

		}

	}

	/**
	 * Message code for pending search text; removeMessages keeps at most one of these queued.
	 */
	private static final int CONTEXTUAL_SEARCH_MESSAGE_TEXT_CHANGED = 0;
	/**
	 * Debounce window: text reaches the bus only after 300 ms with no further typing.
	 */
	private static final int CONTEXTUAL_SEARCH_DELAY_MS = 300;

	/**
	 * send the Search String to the handler. The handler is used to skip certain characters written by the user before
	 * notifying the Search Fragments.
	 * 
	 * @param newText
	 */
	private void sendTextToHandler(String newText) {

		// The handler is created on the first keystroke; later calls first drop the pending
		// message, so only the newest text is delivered. Example: typing a, ab and abc within 300
		// ms posts only abc.
		if (mHandler == null)
			mHandler = new Handler() {
				public void handleMessage(android.os.Message msg) {
					// Dropped while the activity is finishing, so a closing screen posts no search
					// event.
					if (!isFinishing() && msg.what == CONTEXTUAL_SEARCH_MESSAGE_TEXT_CHANGED) {
						String searchString = (String) msg.obj;
						// We send the result to the Fragments with the
						// searchText
						BusProvider.getInstance().post(new AbsSearchList_F.SearchTextAvailable(searchString));
					}
				};
			};
		else {
			mHandler.removeMessages(CONTEXTUAL_SEARCH_MESSAGE_TEXT_CHANGED);
		}

		// Used for search middle interrupt
		Message msg = Message.obtain(mHandler, CONTEXTUAL_SEARCH_MESSAGE_TEXT_CHANGED, newText);
		mHandler.sendMessageDelayed(msg, CONTEXTUAL_SEARCH_DELAY_MS);
	}

	/**
	 * Handle the home button click for top level and catch the back button event
	 * 
	 * @param item the item clicked
	 * 
	 * @return true if the home / back button was selected
	 */
	@Override
	protected boolean onHomeAsUpSelected(MenuItem item) {

		// Without a drawer layout the press is not handled here and false is returned. When
		// CONFIG_side_menu_button_as_back is set on a non-top-level screen, home acts like Back
		// and an open start drawer is closed; otherwise the drawer toggle handles the press.
		boolean result = false;
		if (mDrawerLayout != null) {
			if (Settings.getBoolean("CONFIG_side_menu_button_as_back", false) && !mIsTopLevel) {

				// We trigger the back button.
				onBackPressed();
				if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
					mDrawerLayout.closeDrawer(Gravity.START);
				}
				result = true;
			} else {
				result = mDrawerToggle.onOptionsItemSelected(item);

			}
		}
		return result;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Any item other than home closes the start drawer before the base class handles the item.
		switch (item.getItemId()) {
			case android.R.id.home:
				break;
			default:

				mDrawerLayout.closeDrawer(Gravity.START);
				break;
		}

		return super.onOptionsItemSelected(item);

	}

	/**
	 * We override this method to launch the search activity every time the
	 * user presses search with an activity attached to this class.
	 * 
	 */
	@Override
	public boolean onSearchRequested() {

		// Every search request, including the global search item's click, opens the search screen
		// through Search_Activity_Fragment.
		Search_Activity_Fragment.launchSearch(this);
		return false;
	}

	@Override
	protected void onDestroy() {
		// Each receiver is unregistered in its own try, so an IllegalArgumentException for one
		// does not skip the others.
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverDatabaseChange);
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
		}
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverActivityFinish);
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
		}

		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLogin);
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
		}

		// Matches the onCreate registration; an IllegalArgumentException from the bus is ignored.
		if (registerBusProviderOnCreateOnDestroy()) {
			try {
				BusProvider.getInstance().unregister(this);
			} catch (IllegalArgumentException iae) {
			}
		}

		super.onDestroy();
	}

	public void quickPlayMusic(String musicLink, String title, View.OnClickListener onCloseListener) {
		// Does nothing when internetConnectedOrCrouton returns false. The now-playing view is
		// looked up once and cached, so layouts without R.id.now_playing never play. The player is
		// created with the first call's close listener and reused afterwards.
		if (NetworkUtil.internetConnectedOrCrouton(this)) {

			if (mNowPlayingView == null)
				mNowPlayingView = getWindow().findViewById(R.id.now_playing);
			if (mNowPlayingView != null) {
				if (mQuickMusicPlayer == null)
					mQuickMusicPlayer = QuickMusicPlayer.getInstance(mNowPlayingView, onCloseListener);

				mQuickMusicPlayer.play(this, title, musicLink);
			}
		}
	}

	public boolean isQuickPlayMusicPlaying() {
		// Playing is judged by whether the now-playing view is shown, not by the player's own
		// state.
		return mNowPlayingView != null && mNowPlayingView.isShown();
	}

	public void stopQuickPlayMusic() {
		if (mQuickMusicPlayer != null)
			mQuickMusicPlayer.stopMusicIfPlaying();
	}

	/**
	 * Returns 0 when the view is missing or hidden. If the view is shown but not measured yet, it
	 * is measured at exactly the screen width with unbounded height, and that height is returned.
	 */
	public int getNowPlayingHeight() {
		int height = 0;
		if (mNowPlayingView != null) {
			if (mNowPlayingView.isShown()) {
				height = mNowPlayingView.getMeasuredHeight();
				if (height == 0) {
					// Not measured yet, we force a measure of the view.
					int widthSpec = View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels,
							View.MeasureSpec.EXACTLY);
					int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED);
					mNowPlayingView.measure(widthSpec, heightSpec);
					height = mNowPlayingView.getMeasuredHeight();
				}
			}
		}
		return height;
	}

	/**
	 * Drawer Menu functions
	 */

	public void disableMenuDrawer() {
		// Locks the start drawer closed and hides the up indicator; mOptionsMenuEnabled is cleared
		// even when there is no drawer layout.
		if (mDrawerLayout != null) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}
		mOptionsMenuEnabled = false;
	}

	public void enableMenuDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		mOptionsMenuEnabled = true;
	}

	public void disableRightDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
		}
	}

	/**
	 * True only while the end drawer's lock mode is unlocked; false when there is no drawer
	 * layout.
	 */
	public boolean isRightDrawerDragEnabled() {
		return mDrawerLayout != null ? mDrawerLayout.getDrawerLockMode(Gravity.END) == DrawerLayout.LOCK_MODE_UNLOCKED
				: false;
	}

	/**
	 * Locks the end drawer in the open state, after which isRightDrawerDragEnabled returns false.
	 */
	public void disableRightDrawerDrag() {
		if (mDrawerLayout != null) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.END);
		}
	}

	public void enableRightDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
		}
	}

	public boolean isRightDrawerOpened() {
		return mDrawerLayout != null ? mDrawerLayout.isDrawerOpen(Gravity.END) : false;
	}

	public void openRightDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.openDrawer(Gravity.END);
		}
	}

	public void closeRightDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(Gravity.END);
		}
	}

	/**
	 * Called from onCreateActivity and again from every setupActionBar, so the toggle and the
	 * drawer contents are rebuilt each time. The toggle uses the back arrow icon only when
	 * CONFIG_side_menu_button_as_back is set and the screen is not top level.
	 */
	protected void initMenuDrawer() {

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		if (Settings.getBoolean("CONFIG_side_menu_button_as_back", false) && !mIsTopLevel) {

			// On close, this toggle restores the app icon and the title and shows any custom view.
			// On open, it uses the themed actionbar_open_logo if there is one, otherwise the app
			// icon, and hides the title and the custom view.
			mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
			mDrawerLayout, /* DrawerLayout object */
			R.drawable.abc_ic_ab_back_holo_dark, R.string.open, R.string.close) {

				/** Called when a drawer has settled in a completely closed state. */
				public void onDrawerClosed(View view) {
					getSupportActionBar().setLogo(R.drawable.app_icon);
					getSupportActionBar().setDisplayShowTitleEnabled(true);
					supportInvalidateOptionsMenu();
					if (getSupportActionBar().getCustomView() != null) {
						getSupportActionBar().getCustomView().setVisibility(View.VISIBLE);
					}
				}

				/** Called when a drawer has settled in a completely open state. */
				public void onDrawerOpened(View drawerView) {
					Drawable openLogo = Theme.getDrawable(getApplicationContext(), "actionbar_open_logo", true);
					if (openLogo != null) {
						getSupportActionBar().setLogo(openLogo);
					} else {
						getSupportActionBar().setLogo(R.drawable.app_icon);
					}
					getSupportActionBar().setDisplayShowTitleEnabled(false);
					if (getSupportActionBar().getCustomView() != null) {
						getSupportActionBar().getCustomView().setVisibility(View.GONE);
					}
					supportInvalidateOptionsMenu();
				}

			};
		} else {

			// Same as the back-arrow toggle, except that on close the title is turned back on only
			// when there is no custom view.
			mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
			mDrawerLayout, /* DrawerLayout object */
			R.drawable.menudrawer_title_icon, R.string.open, R.string.close) {

				/** Called when a drawer has settled in a completely closed state. */
				public void onDrawerClosed(View view) {
					getSupportActionBar().setLogo(R.drawable.app_icon);
					supportInvalidateOptionsMenu();
					if (getSupportActionBar().getCustomView() != null) {
						getSupportActionBar().getCustomView().setVisibility(View.VISIBLE);
					} else {
						getSupportActionBar().setDisplayShowTitleEnabled(true);
					}
				}

				/** Called when a drawer has settled in a completely open state. */
				public void onDrawerOpened(View drawerView) {
					Drawable openLogo = Theme.getDrawable(getApplicationContext(), "actionbar_open_logo", true);
					if (openLogo != null) {
						getSupportActionBar().setLogo(openLogo);
					} else {
						getSupportActionBar().setLogo(R.drawable.app_icon);
					}
					getSupportActionBar().setDisplayShowTitleEnabled(false);
					if (getSupportActionBar().getCustomView() != null) {
						getSupportActionBar().getCustomView().setVisibility(View.GONE);
					}
					supportInvalidateOptionsMenu();
				}
			};
		}

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// syncState matches the indicator to the drawer's current open state.
		mDrawerToggle.syncState();

		// The right drawer starts locked closed; subclasses unlock it with enableRightDrawer.
		disableRightDrawer();

		// Build the menu drawer of the activity.
		refreshMenuDrawer();
	}

	/**
	 * Looks up R.id.left_drawer again before rebuilding, so mDrawerList refers to the current
	 * layout.
	 */
	public void refreshMenuDrawer() {

		mDrawerList = findViewById(R.id.left_drawer);

		populateMenuDrawer();
	}

	/**
	 * Rebuilds the drawer from scratch. It unlocks the drawer, shows the event picker row in
	 * multi-event builds, then adds a row and a divider for each NavigationTab. Pinned tabs go
	 * into pinned_section and the others, with section headers, into navigation_items_layout.
	 * mDrawerList must already be set by refreshMenuDrawer.
	 */
	public void populateMenuDrawer() {

		enableMenuDrawer();

		int textColor = Theme.getColor(this, R.color.menudrawer_textColor);

		// Entry for picker if we use multevent mode.
		View pidRow = mDrawerList.findViewById(R.id.row_menudrawer_pid);
		if (getResources().getBoolean(R.bool.CONFIG_multi_db_picker)) {

			pidRow.setVisibility(View.VISIBLE);
			pidRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MultiEventPickerMain_Activity.launch(Azimov_Activity.this);

				}
			});

			TextView pid = (TextView) pidRow.findViewById(R.id.menudrawer_pid);
			pid.setTextColor(textColor);

			Reflect.setViewBackgroundDrawable(
					pidRow.findViewById(R.id.divider),
					Theme.DrawableBuilder.with(this).res(R.color.menudrawer_divider).build());

			Drawable placeholder = Theme.DrawableBuilder.with(this).res(R.drawable.placeholder_generic).build();
			ImageView pidIcon = (ImageView) pidRow.findViewById(R.id.menudrawer_pid_icon);
			// The thumbnail URL is read from CachePidTable for the current event pid, with
			// placeholder_generic as the placeholder.
			ImageUtil.PopulateImageView.with(this, pidIcon,
					CachePidTable.getInstance(this).getStringFromPid(Model.getPid(this), "picture_thumb"))
					.placeholder(placeholder)
					.run();

			TextView pidTitle = (TextView) pidRow.findViewById(R.id.menudrawer_pid);
			pidTitle.setText(Settings.getString("INFO_event_name", ""));

			Drawable pidBg = Theme.DrawableBuilder.with(this).name("menudrawer_pid_bg")
					.res(R.color.menudrawer_pid_bg).build();

			Reflect.setViewBackgroundDrawable(pidRow, pidBg);
		}

		final LinearLayout l = (LinearLayout) mDrawerList.findViewById(R.id.navigation_items_layout);

		// Both containers are emptied first, so repeated calls do not duplicate rows.
		l.removeAllViews();

		// Section for pinned items
		final LinearLayout pinnedSection = (LinearLayout) mDrawerList.findViewById(R.id.pinned_section);
		pinnedSection.removeAllViews();

		final ArrayList<NavigationTab> nts = NavigationTabs.getInstance(getApplicationContext()).getTabs();

		Drawable headerBg = Theme.DrawableBuilder.with(this).res(R.drawable.menudrawer_header_bg)
				.build();
		final int headerTextColor = Theme.GetColor.with(this).res(R.color.menudrawer_header_textColor)
				.getColor();

		final float headerTextSize = Theme.getDimensionSp(this, "menudrawer_header_textSize",
				R.dimen.menudrawer_header_textSize);
		final int headerTextToUpperCase = Theme.getDimensionIntRes(this,
				"menudrawer_header_textUppercase", R.integer.menudrawer_header_textUppercase);

		final float tabTextSize = Theme.getDimensionSp(this, "menudrawer_textSize", R.dimen.menudrawer_textSize);
		final int tabTextToUpperCase = Theme.getDimensionIntRes(this, "menudrawer_textUppercase",
				R.integer.menudrawer_textUppercase);

		final Drawable menudrawerDivider = Theme.DrawableBuilder.with(this).res(R.color.menudrawer_divider)
				.build();

		// Go through all navigation tabs and add them to the navigation drawer
		for (int i = 0; i < nts.size(); ++i) {

			// Pinned tabs never get a section header.
			boolean isPinned = nts.get(i).isSectionPinned();
			if (!isPinned)
				// Determine if we need to add a section header
				if (i == 0 || nts.get(i).getSectionSerial() != nts.get(i - 1).getSectionSerial()) {

					// A header is added for the first tab and whenever the section serial differs
					// from the previous tab's. For example, serials 1, 1, 2 give headers before
					// tabs 0 and 2. A pinned previous tab still counts in this comparison.
					String title = nts.get(i).getSectionName();

					// Sections without a name get no header
					if (!TextUtils.isEmpty(title)) {

						// The theme integer 1 means uppercase; any other value keeps the original
						// case.
						if (headerTextToUpperCase == 1)
							title = title.toUpperCase();

						View row = View.inflate(this, R.layout.row_menudrawer_header, null);
						TextView tv = (TextView) row.findViewById(R.id.row_menudrawer_header);

						Reflect.setViewBackgroundDrawable(tv, headerBg);
						tv.setTextColor(headerTextColor);
						tv.setTextSize(headerTextSize);

						ViewUtil.setTvText(tv, title);

						l.addView(row);

					}
				}

			final NavigationTab nt = nts.get(i);

			// check if profile tab is set
			boolean isProfileTab = nt.getOptions().isMyProfile();

			// The profile tab uses its own row layout, whose icon is a RoundedImageView and which
			// has an extra right-hand text view.
			final View row = View.inflate(this, isProfileTab ? R.layout.row_menudrawer_profile
					: R.layout.row_menudrawer, null);
			// The tag is the tab's index in the full NavigationTabs list, which
			// setMenuDrawerSelectedItem compares with the position it receives.
			row.setTag(i);
			TextView tv = (TextView) row.findViewById(R.id.row_menudrawer_tab_name);
			tv.setTextColor(textColor);
			tv.setTextSize(tabTextSize);

			String tabName = nt.getTitle();
			Drawable imageDrawable = null;
			String imageUrl = null;

			if (tabTextToUpperCase == 1)
				tabName = tabName.toUpperCase();

			ImageView iconImageView = (ImageView) row.findViewById(R.id.menudrawer_tab_icon);
			if (isProfileTab) {

				TextView tabRightTv = (TextView) row.findViewById(R.id.row_menudrawer_tab_right);

				AttendeeApi attendeeApi = AttendeeApi.getInstance();

				// When logged in, the name and picture come from the current attendee if a profile
				// exists and the attendee is still in the database. Otherwise they come from the
				// external_user_profile_name and external_user_picture_url prefs, when those are
				// set.
				if (attendeeApi.isLoggedIn(this)) {

					Attendee currentAttendee = null;

					if (attendeeApi.hasProfileCreated(this)) {
						currentAttendee = attendeeApi.getCurrentAttendee(this);

						if (currentAttendee != null && !currentAttendee.exist()) {
							// In case the attendee saved is no longer in the db simple set it to null
							currentAttendee = null;
						}

					}

					if (currentAttendee != null) {
						// uses the name of the current profile's attendee
						tabName = currentAttendee.name();
						imageUrl = currentAttendee.picture_url();

					} else {
						// checks for a saved name in the shared pref
						String externalUserProfileName = PrefsGlobal.getInstance(this).get(
								"external_user_profile_name", null);

						// if saved name exists replace the current name
						if (!TextUtils.isEmpty(externalUserProfileName))
							tabName = externalUserProfileName;

						String externalUserProfilePictureUrl = PrefsGlobal.getInstance(this).get(
								"external_user_picture_url", null);

						// if saved picture url exists replace exiting one
						if (!TextUtils.isEmpty(externalUserProfilePictureUrl))
							imageUrl = externalUserProfilePictureUrl;
					}

					// Setting the placeholder here stops the themed tab icon below from replacing
					// it.
					imageDrawable = getResources().getDrawable(R.drawable.profile_placeholder);
					tabRightTv.setVisibility(View.GONE);

					// set attendee pic in circle mode
					((RoundedImageView) iconImageView).setOval(true);

				} else {
					// need to login to create profile
					tabRightTv.setVisibility(View.VISIBLE);
					// When logged out, the right-hand text asks the user to sign in, and the
					// regular tab icon is used.
					tabRightTv.setText(R.string.my_profile_nav_tab_not_signed_in);
					tabRightTv.setTextColor(textColor);
				}
			}

			ViewUtil.setTvText(tv, tabName);

			// Number of pending feedbacks
			final TextView badge = (TextView) row.findViewById(R.id.row_menudrawer_badge);
			// Only the FeedbackList_Activity tab gets a badge: the number of events that still
			// need feedback, shown only when it is above zero.
			if (nt.getClassname().equals("FeedbackList_Activity")) {

				int pendingfeedbacks = FeedbackAnswers.getEventSerialsWithRequiredFeedback(this, false).length;

				if (pendingfeedbacks > 0) {

					badge.setText(Integer.toString(pendingfeedbacks));
					badge.setVisibility(View.VISIBLE);

				}

			}

			String iconName = nt.getIcon();
			// Icon fallback order: the tab's named icon tinted with menudrawer_iconColor, then
			// nav_eventbase with the same tint. A tab with no icon name and no placeholder keeps
			// no drawable.
			if (imageDrawable == null && !TextUtils.isEmpty(iconName)) {
				int iconColor = Theme.getColor(this, R.color.menudrawer_iconColor);

				imageDrawable = Theme.DrawableBuilder.with(getApplicationContext()).name(iconName)
						.tint(iconColor).build();

				if (imageDrawable == null) {
					imageDrawable = Theme.DrawableBuilder.with(getApplicationContext()).name("nav_eventbase")
							.tint(iconColor).build();

				}
			}

			// hide the icon when there is neither a picture url nor a placeholder
			if (imageUrl == null && imageDrawable == null) {
				// INVISIBLE keeps the icon's space in the layout, so the text lines up with rows
				// that have icons.
				iconImageView.setVisibility(View.INVISIBLE);
			} else {
				ImageUtil.PopulateImageView.with(this, iconImageView, imageUrl).placeholder(imageDrawable).run();
			}

			Drawable menudrawerRowBgDrawable = Theme.getDrawableSelector(this, R.drawable.menudrawer_row_bg);
			Reflect.setViewBackgroundDrawable(row, menudrawerRowBgDrawable);

			// On Navigation_Activity, a tab with a fragment replaces content_frame, is added to
			// the back stack and closes the drawer. On other activities, or when the tab has no
			// fragment, the tab starts its activity as top level.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Fragment fragment = null;

					if (Azimov_Activity.this.getClass().getSimpleName()
							.equals(Navigation_Activity.class.getSimpleName())) {

						fragment = nt.getFragment();

						if (fragment != null) {

							FragmentManager fm = getSupportFragmentManager();
							fm.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null)
									.commit();

							if (mDrawerLayout != null) {
								mDrawerLayout.closeDrawer(mDrawerList);
							}

						}

					}

					if (fragment == null)
						nt.launchAsTopLevel(Azimov_Activity.this, true);
				}
			});

			LinearLayout currentLayout = isPinned ? pinnedSection : l;

			currentLayout.addView(row);

			ImageView divider = new ImageView(this);
			// A plain colour divider is given a height of 1 pixel, since a ColorDrawable has no
			// intrinsic height; other drawables use their own height.
			if (menudrawerDivider instanceof ColorDrawable)
				divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			else
				divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			divider.setImageDrawable(menudrawerDivider);
			currentLayout.addView(divider);

		} // End tab creation

		// Add a background uniquely to pinned items
		if (pinnedSection.getChildCount() > 0) {
			// Applied only when at least one pinned row was added.
			Drawable pinnedBg = Theme.DrawableBuilder.with(this).res(R.color.menudrawer_pinned_bg).build();

			Reflect.setViewBackgroundDrawable(pinnedSection, pinnedBg);
		}

		// add menu drawer background
		Drawable menudrawerBg = Theme.DrawableBuilder.with(this).res(R.color.menudrawer_bg).build();

		Reflect.setViewBackgroundDrawable(mDrawerList, menudrawerBg);

	}

	/**
	 * Selects the row whose tag equals tabPosition in both containers and clears the selection on
	 * the others. Headers and dividers have no Integer tag and are left alone. Does nothing before
	 * the drawer list has been found.
	 */
	public void setMenuDrawerSelectedItem(final int tabPosition) {

		if (mDrawerList != null) {

			LinearLayout l = (LinearLayout) mDrawerList.findViewById(R.id.navigation_items_layout);

			if (l != null) {
				int childCount = l.getChildCount();
				for (int i = 0; i < childCount; i++) {
					final View row = l.getChildAt(i);
					if (row != null && row.getTag() != null && (row.getTag() instanceof Integer)) {

						int rowPostion = (Integer) row.getTag();
						row.setSelected(rowPostion == tabPosition);
					}
				}
			}

			// for pinned section
			LinearLayout pinnedSection = (LinearLayout) mDrawerList.findViewById(R.id.pinned_section);

			if (pinnedSection != null) {
				int childCount = pinnedSection.getChildCount();
				for (int i = 0; i < childCount; i++) {
					final View row = pinnedSection.getChildAt(i);
					if (row != null && row.getTag() != null && (row.getTag() instanceof Integer)) {

						int rowPostion = (Integer) row.getTag();
						row.setSelected(rowPostion == tabPosition);
					}
				}
			}
		}
	}

	/**
	 * Title priority: a non-empty title query parameter in the intent URI, then
	 * EXTRA_INTENT_ACTION_BAR_TITLE, then the NavigationTabs title for this class, then the title
	 * for its manifest parent activity.
	 */
	protected void initActionBarTitle(final Intent intent) {

		// Tab Given via URL.
		Uri uri = intent.getData();
		if (uri != null) {
			String title = uri.getQueryParameter("title");
			if (!TextUtils.isEmpty(title)) {
				mTitle = title;
				// A result of -1 means no tab has this title, so the title is treated as forced
				// and passed on to children.
				if (NavigationTabs.getInstance(this).getIndexByTitle(mTitle) == -1) {
					mForcedTitle = title;
				}
				return;
			}
		}

		// get the intent string for action bar title
		String actionBarTitle = intent.getStringExtra(Azimov_Activity.EXTRA_INTENT_ACTION_BAR_TITLE);
		if (!TextUtils.isEmpty(actionBarTitle)) {
			mTitle = actionBarTitle;
			mForcedTitle = actionBarTitle;

			// Default behavior
		} else {
			mTitle = NavigationTabs.getInstance(this).getTitle(getClass().getName());

			if (TextUtils.isEmpty(mTitle)) {
				// NavUtils reads the parent activity name from the manifest metadata for this
				// activity.
				mTitle = NavigationTabs.getInstance(this).getTitle(NavUtils.getParentActivityName(this));
			} else {
				NavigationTabs.getInstance(this).getTitle(getClass().getName());
			}
		}

	}

	protected void initParentClassName(final Intent intent) {
		// The parent comes from NavigationTabs, looked up by this class's full name.
		mParentClassName = NavigationTabs.getInstance(this).getParentActivity(getClass().getName());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (!requiresInit) {

		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(simpleName, "onNewIntent()");
		// setIntent makes later getIntent calls return the new intent; otherwise Android keeps
		// returning the original one.
		setIntent(intent);
	}

	/**
	 * Passes the title to the child intent when the title has been forced.
	 * 
	 */
	public void propagateTitleToChild(Intent intent) {
		// Only forced titles are forwarded; titles taken from NavigationTabs are not.
		if (!TextUtils.isEmpty(mForcedTitle)) {
			intent.putExtra(EXTRA_INTENT_ACTION_BAR_TITLE, mTitle);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		// The hardware menu key toggles the start drawer and is consumed when a drawer layout
		// exists; other keys, or a screen without a drawer, go to the base class.
		switch (keyCode) {

			case KeyEvent.KEYCODE_MENU:
				if (mDrawerLayout != null) {
					if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
						mDrawerLayout.closeDrawer(Gravity.START);
					} else {
						mDrawerLayout.openDrawer(Gravity.START);
					}
					result = true;
				} else {
					result = super.onKeyUp(keyCode, event);
				}
				break;
			default:
				result = super.onKeyUp(keyCode, event);
				break;
		}
		return result;
	}

}
