/*
 * Hosts the app's main content frame and picks its first fragment from a named-fragment extra, a
 * deep link, or the first navigation tab, in that order of priority. Static helpers replace, add
 * or pop fragments in that frame for this and other activities. Back presses go first to a weakly
 * held listener, then to a full-screen map in a details fragment, then to the current fragment's
 * child back stack, and only then to the default handling. Bus events refresh the menu drawer and
 * toggle the activity indicator, and onStart syncs user data and may ask for an app rating. Once
 * the location client connects, video geofences from configuration are registered; on resume or on
 * a local broadcast, a one-time welcome video fragment may be pushed.
 */
package com.selbero.azimov;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.fragments.About_Activity_Fragment;
import com.selbero.azimov.fragments.ActionLinks_Activity_Fragment;
import com.selbero.azimov.fragments.AttendeeList_Activity_Fragment;
import com.selbero.azimov.fragments.DynamicDetails_F;
import com.selbero.azimov.fragments.EventCategoryList_Activity_Fragment;
import com.selbero.azimov.fragments.EventList_Activity_Fragment;
import com.selbero.azimov.fragments.Event_Activity_Fragment;
import com.selbero.azimov.fragments.Favorites_Activity_Fragment;
import com.selbero.azimov.fragments.GalleryPreview_Activity_Fragment;
import com.selbero.azimov.fragments.IndexCategoryList_Activity_Fragment;
import com.selbero.azimov.fragments.IndexList_Activity_Fragment;
import com.selbero.azimov.fragments.Places_GMap_Activity_Fragment;
import com.selbero.azimov.fragments.Schedule_Activity_Fragment;
import com.selbero.azimov.fragments.Search_Activity_Fragment;
import com.selbero.azimov.fragments.Venue_Activity_Fragment;
import com.selbero.azimov.fragments.VideoPlayer_F;
import com.selbero.azimov.geofence.SimpleGeofence;
import com.selbero.azimov.interfaces.OnBackPressListener;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.otto.OnProgressRunning;
import com.selbero.azimov.model.userData.FeedbackAnswers;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.EventbriteApi;
import com.selbero.azimov.services.VideoReceiveTransitionsIntentService;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity providing a {@link android.support.v4.app.FragmentTransaction} with the
 * selected {@link android.support.v4.app.Fragment}
 * 
 */

public class Navigation_Activity extends DualPane_Activity implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, LocationClient.OnAddGeofencesResultListener {
    /**
     * Action of the local broadcast that onStart registers playGeoVideoReceiver for; each delivery
     * reruns shouldPlayVideo.
     */
    public static final String BROADCAST_PLAY_VIDEO = "broadcast_play_video";
    /**
     * Extra: link to deep link of the selected item
     */
    public static final String ARGS_DEEP_LINK = "ARGS_DEEP_LINK";
    /**
     * Extra: fragment name to load
     */
    public static final String ARGS_FRAGMENT_NAME_TO_OPEN = "ARGS_FRAGMENT_NAME_TO_OPEN";

    public static final String CONFIG_video_geofences = "config_video_geofences";
    /**
     * Preference flag set as soon as the welcome video fragment is queued; once true,
     * shouldPlayVideo returns without doing anything.
     */
    private static final String PREFS_ALREADY_PLAYED_VIDEO = "prefs_already_played_video";

    /**
     * Static weak reference to listener
     */
    private static WeakReference<OnBackPressListener> mWeakBackPressListenerStack;

    /**
     * List of dialogs to dismiss on stop.
     */
    private Collection<Dialog> mAttachedDialogs;

    /**
     * Delivered through the Otto bus, which this activity opts into by returning true from
     * registerBusProviderOnCreateOnDestroy; a true flag shows the indicator and a false flag hides
     * all indicators.
     */
    @Subscribe
    public void OnProgressChanged(OnProgressRunning onProgressRunning) {
        if (onProgressRunning.mProgressRunning) {
            showActivityIndicator();
        } else {
            hideActivityIndicators();
        }
    }

    /**
     * Sets the back press listener, return the previously set listener or null if none was set
     * 
     * @param listener
     * @return
     */
    public OnBackPressListener setBackPressListener(OnBackPressListener listener) {
        // The previous listener may already have been garbage collected, in which case null is
        // returned even though one had been set.
        OnBackPressListener old = null;
        if (mWeakBackPressListenerStack != null) {
            old = mWeakBackPressListenerStack.get();
        }
        // Only a weak reference is kept, so the caller must hold its listener strongly for it to
        // keep receiving back presses. The field is static, so one listener is shared by every
        // instance of this activity.
        mWeakBackPressListenerStack = new WeakReference<OnBackPressListener>(listener);
        return old;
    }

    /**
     * Login, logout and profile changes all alter what the drawer shows, so each of these three
     * handlers rebuilds it.
     */
    @Subscribe
    public void onAttendeeProfileUpdated(AttendeeApi.OnAttendeeProfileUpdated onAttendeeProfileUpdated) {
        refreshMenuDrawer();
    }

    @Subscribe
    public void onAttendeeLogout(AttendeeApi.OnAttendeeLogout onAttendeeLogout) {
        refreshMenuDrawer();
    }

    @Subscribe
    public void onAttendeeLogin(AttendeeApi.OnAttendeeLogin onAttendeeLogin) {
        refreshMenuDrawer();
    }

    @Subscribe
    public void onRequiredFeedbackChanged(FeedbackAnswers.OnRequiredFeedbackChanged onRequiredFeedbackChanged) {
        // The drawer is rebuilt only when the navigation tabs include a feedback list; without
        // one, a change in required feedback leaves the drawer as it is.
        if (NavigationTabs.getInstance(getApplicationContext()).hasFeedbackList()) {
            refreshMenuDrawer();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStop iterates it and before any addAttachedDialog call.
        mAttachedDialogs = new ArrayList<Dialog>();
        // The activity serves as both connection callback and failure listener, so onConnected
        // later drives geofence registration.
        mLocationClient = new LocationClient(this, this, this);
        // The flag is still at its initial false here, so connect is requested on every creation.
        if (!mLocationConnectionInProgress) {
            mLocationClient.connect();
        }
    }

    /**
     * Builds a Location from raw coordinates and an accuracy in meters, with the fixed provider
     * name "test".
     */
    public Location createLocation(double lat, double lng, float accuracy) {
        Location newLocation = new Location("test");
        newLocation.setLatitude(lat);
        newLocation.setLongitude(lng);
        newLocation.setAccuracy(accuracy);
        return newLocation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        // Runs only on first creation; on restore, the fragment manager brings back the
        // content-frame fragment itself, and replacing it here would discard that restored state.
        super.onCreateActivity(savedInstanceState);

        // check the intent
        if (savedInstanceState == null) {
            // first launch of the activity
            showFragment();
        }
    }

    /**
     * Check the current intent and show a relevant fragment based on the intent
     */
    private void showFragment() {
        // The deep link in the intent data is the first candidate, but it can be overridden by the
        // extra checked below.
        Fragment fragment = getFragmentFromDeepLink(getApplicationContext(), getIntent().getData());

        Bundle extras = getIntent().getExtras();

        // A named fragment in the extras takes precedence over any deep-link match. The key is
        // then removed so it is not passed on inside the fragment's arguments.
        if (extras != null && extras.containsKey(ARGS_FRAGMENT_NAME_TO_OPEN)) {
            fragment = Util.getFragmentFromString(extras.getString(ARGS_FRAGMENT_NAME_TO_OPEN), null);
            extras.remove(ARGS_FRAGMENT_NAME_TO_OPEN);
        }
        if (fragment == null) {
            fragment = NavigationTabs.getInstance(getApplicationContext()).getFirstFragment();
        }
        // Whenever the intent carries extras, they replace any arguments the deep link set. For
        // example, a venue URI plus any extra gives a venue fragment whose arguments hold only the
        // extras, without ARGS_DEEP_LINK.
        if (extras != null && fragment != null) {
            fragment.setArguments(extras);
        }

        if (fragment != null) {
            // The fragment is replaced rather than added, so the first screen is not on the back
            // stack and pressing back from it falls through to super.onBackPressed.
            replaceFragment(this, fragment);
        }
    }

    /**
     * Maps a URI to a new fragment. A reflectively located custom class first gets the chance to
     * handle it, and otherwise the path is compared against string resources; the result is null
     * for a null URI or when nothing matches.
     */
    public Fragment getFragmentFromDeepLink(Context context, Uri deepLinkUri) {
        Fragment fragment = null;
        if (deepLinkUri != null) {
            // check custom base class deeplink system
            fragment = (Fragment) Reflect.BuildClass.withClassNameSetting("CONFIG_custom_base_class")
                    .setParameters(this, deepLinkUri).setParameterTypes(Activity.class, Uri.class)
                    .runMethod("getFragmentFromDeeplink");

            // The built-in table is consulted only when the reflective call produced no fragment.
            if (fragment == null) {
                String path = deepLinkUri.getPath();

                // Matching uses exact string equality on the path, not pattern matching. The
                // event, index and event-type paths all open the event fragment.
                if (TextUtils.equals(path, getString(R.string.app_path_regexp_event))
                        || TextUtils.equals(path, getString(R.string.app_path_regexp_index))
                        || TextUtils.equals(path, context.getString(R.string.app_path_regexp_event_type))) {
                    fragment = new Event_Activity_Fragment();
                } else if (TextUtils.equals(path, getString(R.string.app_path_regexp_venue))) {
                    fragment = new Venue_Activity_Fragment();
                } else if (TextUtils.equals(path, getString(R.string.app_path_regexp_event_categories))) {
                    fragment = new EventCategoryList_Activity_Fragment();
                } else if (TextUtils.equals(path, getString(R.string.app_path_regexp_events_az))) {
                    fragment = new EventList_Activity_Fragment();
                } else if (TextUtils.equals(path, getString(R.string.app_path_regexp_events))) {
                    fragment = new Schedule_Activity_Fragment();
                } else if (TextUtils.equals(path, getString(R.string.app_path_regexp_index_categories))
                        || TextUtils.equals(path, context.getString(R.string.app_path_regexp_index_category))) {
                    fragment = new IndexCategoryList_Activity_Fragment();
                } else if (TextUtils.equals(path, getString(R.string.app_path_regexp_indexes))) {
                    fragment = new IndexList_Activity_Fragment();
                } else if (TextUtils.equals(path, getString(R.string.app_path_regexp_map))) {
                    fragment = new Places_GMap_Activity_Fragment();
                } else if (TextUtils.equals(path, getString(R.string.app_path_regexp_favorites))) {
                    fragment = new Favorites_Activity_Fragment();
                } else if (TextUtils.equals(path, getString(R.string.app_path_regexp_action_links))
                        || TextUtils.equals(path, context.getString(R.string.app_path_regexp_action_tiles))) {
                    fragment = new ActionLinks_Activity_Fragment();
                } else if (TextUtils.equals(path, getString(R.string.app_path_regexp_aboutus))) {
                    fragment = new About_Activity_Fragment();
                } else if (TextUtils.equals(path, getString(R.string.app_path_regexp_search))) {
                    fragment = new Search_Activity_Fragment();
                } else if (TextUtils.equals(path, getString(R.string.app_path_regexp_attendee))) {
                    fragment = new AttendeeList_Activity_Fragment();
                } else if (TextUtils.equals(path, getString(R.string.app_path_regexp_lxpgallery))) {
                    fragment = new GalleryPreview_Activity_Fragment();
                }
            }

            // Applies to fragments from both the reflective hook and the table, and replaces any
            // arguments they already had. For example, a URI ending in venue?title=Main%20Hall
            // stores the full URI string and the decoded title "Main Hall".
            if (fragment != null) {
                Bundle args = new Bundle();
                args.putString(ARGS_DEEP_LINK, deepLinkUri.toString());
                String titleParam = deepLinkUri.getQueryParameter("title");
                if (!TextUtils.isEmpty(titleParam)) {
                    // A non-empty title query parameter is stored under this literal key; an
                    // absent or empty title adds nothing.
                    args.putString("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_BAR_TITLE", titleParam);
                }
                fragment.setArguments(args);
            }
        }
        return fragment;
    }

    /**
     * Reruns fragment selection so that a deep link delivered to the running activity replaces
     * what the content frame shows.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // save new intent
        super.onNewIntent(intent);
        // check the new intent
        showFragment();
    }

    /**
     * Overrides the default back press behavior to pass the back press to the registered listener and the child
     * fragments first.
     */
    @Override
    public void onBackPressed() {
        // The registered listener gets the first chance; a true return consumes the press, and a
        // collected or absent listener is skipped.
        if (mWeakBackPressListenerStack != null) {
            OnBackPressListener listener = mWeakBackPressListenerStack.get();
            if (listener != null) {
                if (listener.onBackPress()) {
                    // the listener handled the back press.
                    return;
                }
            }
        }

        // The content frame holds the top-level fragment, and its child fragment manager holds the
        // nested screens.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null && fragment.getChildFragmentManager() != null) {

            // When the nested layout fragment is a details view showing a full-screen map, back
            // only closes the map.
            Fragment layoutFragment = fragment.getChildFragmentManager().findFragmentById(R.id.layout);
            if (layoutFragment != null) {
                if (layoutFragment instanceof DynamicDetails_F) {
                    DynamicDetails_F dynamicDetails_F = (DynamicDetails_F) layoutFragment;
                    if (dynamicDetails_F.isFullScreenMap()) {
                        dynamicDetails_F.hideFullScreenMap();
                        return;
                    }
                }
            }

        }
        // One child back-stack entry is popped per press; at the root level, super handles it,
        // popping entries pushed by addFragment or leaving the activity.
        if (fragment != null && fragment.getChildFragmentManager() != null
                && fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            // if the current fragment has some stack, pop it. do not pop if at root level
            fragment.getChildFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Add a fragment to the main content frame
     * 
     * @param activity
     * @param activityFragmentName
     */
    public static void addFragment(FragmentActivity activity, Class activityFragmentName) {
        // The fragment name is derived by appending "_Fragment" to the class's simple name, so
        // About_Activity becomes About_Activity_Fragment. When no fragment is built from that
        // name, the call below does nothing.
        addFragment(activity,
                Util.getFragmentFromString(activityFragmentName.getSimpleName().concat("_Fragment"), null));
    }

    /**
     * Add a fragment to the main content frame
     * 
     * @param activity
     * @param fragment
     */
    public static void addFragment(FragmentActivity activity, Fragment fragment) {
        if (fragment != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // The transaction is added to the back stack so that back returns to the previous
            // content-frame fragment.
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();

        }
    }

    /**
     * Replace the fragment in the main content frame without adding to the back stack
     * 
     * @param activity
     * @param fragment
     */
    public static void replaceFragment(FragmentActivity activity, Fragment fragment) {
        if (fragment != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // The current content is swapped with no back-stack entry, so back cannot return to
            // it.
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

        }
    }

    @Override
    protected boolean registerBusProviderOnCreateOnDestroy() {
        return true;
    }

    public static void removeLastFragment(FragmentActivity fragmentActivity) {
        removeLastFragments(fragmentActivity, 1);
    }

    /**
     * popBackStack only schedules a pop, so executePendingTransactions makes all requested pops
     * take effect before returning. A count of zero or less pops nothing.
     */
    public static void removeLastFragments(FragmentActivity fragmentActivity, int nbFragmentsToRemove) {
        if (fragmentActivity != null) {
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            while (nbFragmentsToRemove-- > 0) {
                fragmentManager.popBackStack();
            }
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    protected void onStop() {
        // dismiss all open dialogs and clear the collection
        for (Dialog dialog : mAttachedDialogs) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        mAttachedDialogs.clear();
        // Unregisters the receiver, pairing with its registration in onStart so it only runs while
        // the activity is started.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playGeoVideoReceiver);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // User data is synced on every start, and Eventbrite data too when that integration is
        // enabled.
        UserData.syncAllUserData(this);

        if (EventbriteApi.isEnabled()) {
            EventbriteApi.getInstance().sync(getApplicationContext());
        }
        requestToRateApp();

        // setup receiver to check if geofence video should be played
        LocalBroadcastManager.getInstance(this).registerReceiver(playGeoVideoReceiver,
                new IntentFilter(BROADCAST_PLAY_VIDEO));
    }

    /**
     * Shows the rate-this-app dialog once, after the configured number of days since the first launch.
     */
    private void requestToRateApp() {
        // Once the dialog has been shown, this method does nothing on every later start.
        boolean dialogShown = Prefs.getInstance(getApplicationContext()).get(PREF_RATE_APP_DIALOG_SHOWN, false);
        if (!dialogShown) {
            final long installTime = Prefs.getInstance(getApplicationContext()).get(PREF_RATE_APP_INSTALL_TIME, 0l);
            final long currentTime = System.currentTimeMillis();

            // On the first start, only the timestamp is stored; the dialog can appear from a later
            // start onward.
            if (installTime <= 0) {
                // 1st launch, init 1st launch date
                Prefs.getInstance(getApplicationContext()).put(PREF_RATE_APP_INSTALL_TIME, currentTime);
            } else {
                double rateThisAppDays =
                        Settings.getDouble("CONFIG_rate_this_app_days", DAYS_BEFORE_RATE_REQUEST);
                // With the default of 4 days and the first start at time T, the dialog appears on
                // the first start after T + 345,600,000 ms. The configured value is a double, so
                // fractional days work.
                if (installTime + (DateUtils.DAY_IN_MILLIS * rateThisAppDays) < currentTime) {
                    new AlertDialog.Builder(this).setMessage(
                            Settings.getString("SEMANTICS_rate_this_app", R.string.rate_this_app_question))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                // OK logs an analytics event labelled with the project id and
                                // title, then opens the store listing.
                                public void onClick(DialogInterface dialog, int id) {
                                    AnalyticsUtils.getInstance(Navigation_Activity.this).trackEvent(
                                            Model.getPid(Navigation_Activity.this) + "/" + getAzimovTitle(),
                                            "Rate this App", "", 0);
                                    Util.market(Navigation_Activity.this, getString(R.string.rate_this_app) + "...");
                                }
                            }).setNegativeButton(R.string.cancel, null).create().show();
                    // The flag is set when the dialog is shown, before the user answers, so
                    // cancelling also prevents any further prompt.
                    Prefs.getInstance(getApplicationContext()).put(PREF_RATE_APP_DIALOG_SHOWN, true);
                }
            }
        }
    }

    /**
     * Add a dialog to the list of attached dialogs.
     * 
     * @param loginDialog
     */
    public void addAttachedDialog(Dialog loginDialog) {
        // Dialogs added here are dismissed and dropped at the next onStop; null entries are
        // skipped there.
        mAttachedDialogs.add(loginDialog);
    }

    private static final String PREF_RATE_APP_INSTALL_TIME = "rate_app_install_time";
    private static final String PREF_RATE_APP_DIALOG_SHOWN = "rate_app_dialog_shown";
    /**
     * Fallback number of days when the rating delay is not configured.
     */
    private static final double DAYS_BEFORE_RATE_REQUEST = 4;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is forwarded explicitly to the fragment in the content frame, so that
        // fragment receives it.
        super.onActivityResult(requestCode, resultCode, data);
        // forward the result to the fragment in the content frame
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Null after onDisconnected, which is why onDestroy checks before disconnecting.
     */
    private LocationClient mLocationClient;
    private boolean mLocationConnectionInProgress = false;
    private List<Geofence> mCurrentGeofences;

    @Override
    public void onConnected(Bundle bundle) {
        // Geofences are registered here because addGeofences requires a connected client.
        enableVideoGeofence();
        if (mLocationClient.getLastLocation() != null) {
            Log.d("Azimov_Activity", "lat " + mLocationClient.getLastLocation().getLatitude());
            Log.d("Azimov_Activity", "long " + mLocationClient.getLastLocation().getLongitude());
        }
    }

    @Override
    public void onDisconnected() {
        // Clearing the client means onDestroy will not try to disconnect it again.
        mLocationConnectionInProgress = false;
        mLocationClient = null;
    }

    @Override
    public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
        // The client is disconnected as soon as the add-geofences result arrives, whatever the
        // status code.
        mLocationConnectionInProgress = false;
        Log.d("Azimov_Activity", "status" + statusCode + "ids" + geofenceRequestIds[0]);
        mLocationClient.disconnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("Azimov_Activity", "Connection failed");
    }

    @Override
    protected void onDestroy() {
        // Guards against the client having been cleared by onDisconnected.
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The video check runs on every resume as well as on each broadcast.
        shouldPlayVideo();
    }

    private void shouldPlayVideo() {
        // Only the first configured geofence entry is consulted. Its startTimestamp must be
        // positive and already past, so a missing value (-1) or 0 never plays.
        if (!Prefs.getInstance(this).get(PREFS_ALREADY_PLAYED_VIDEO, false)) {
            JSONArray videoJson = Settings.getJSONArray("CONFIG_video_geofences");
            if (videoJson != null && videoJson.length() > 0) {
                JSONObject currentGeo = videoJson.optJSONObject(0);
                if (currentGeo != null) {
                    long startTime = currentGeo.optLong("startTimestamp", -1);
                    if (System.currentTimeMillis() > startTime && startTime > 0) {
                        // Proceeds only when the play_video preference is already true; marking
                        // the video as played makes this a one-time action.
                        if (Prefs.getInstance(this).get("play_video", false)) {
                            Prefs.getInstance(this).put("play_video", true);
                            Prefs.getInstance(this).put(PREFS_ALREADY_PLAYED_VIDEO, true);
                            final VideoPlayer_F videoPlayer_f = new VideoPlayer_F();
                            Bundle args = new Bundle();
                            // The URL points at the raw resource named welcome_video in this
                            // package; getIdentifier yields 0 if no such resource exists.
                            int id = getResources().getIdentifier("welcome_video", "raw", getApplication().getPackageName());
                            args.putString("com.selbero.azimov.model.Constants.KEY_URL",
                                    "android.resource://" + getApplication().getPackageName() + "/" + id);
                            videoPlayer_f.setArguments(args);

                            // The fragment is pushed through addFragment, so back returns to the
                            // screen that was showing before.
                            Util.runOnUiThread(this, new Runnable() {

                                @Override
                                public void run() {
                                    Navigation_Activity.addFragment(Navigation_Activity.this, videoPlayer_f);

                                }
                            });

                        }
                    }
                }
            }
        }
    }

    /**
     * The integer values are the Geofence transition bit flags: enter 1, exit 2, dwell 4.
     */
    private enum Transitions {
        enter(1), exit(2), dwell(4);
        private final int transition;

        private Transitions(int transition) {
            this.transition = transition;
        }

        public int getTransition() {
            return transition;
        }
    };

    /**
     * JSON keys read from each configured geofence entry.
     */
    private final String LAT = "lat", LONG = "long", EXPIRATION = "expirationTimestamp", TRANSITION = "transition";

    /**
     * Reruns the video check whenever BROADCAST_PLAY_VIDEO arrives while the activity is started.
     */
    private BroadcastReceiver playGeoVideoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            shouldPlayVideo();
        }
    };

    private void enableVideoGeofence() {
        // Nothing is registered when Google Play services is unavailable. Location updates use a
        // default LocationRequest, and the listener only logs each fix.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            addGeofences();
            mLocationClient.requestLocationUpdates(new LocationRequest(), new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    Log.d("Azimov_Activity", location.toString());

                }
            });
        }
    }

    private void addGeofences() {
        List<Geofence> videoGeofences = getVideoGeofences();

        // Does nothing when the client is gone or disconnected, or when the configuration yields
        // no valid fences.
        if (mLocationClient != null && mLocationClient.isConnected()) {
            if (videoGeofences.size() > 0) {
                mLocationClient.addGeofences(videoGeofences, getVideoTransitionPendingIntent(), this);
            }
        }
    }

    /**
     * Each entry needs lat, long, radius (parsed as a float), expirationTimestamp and id. An entry
     * missing any of these or holding an unparsable radius is skipped with a stack trace, and the
     * rest are still added.
     */
    private List<Geofence> getVideoGeofences() {
        SimpleGeofence videoFence;
        List<Geofence> videoFenceList = new ArrayList<Geofence>();

        JSONArray videoJson = Settings.getJSONArray("CONFIG_video_geofences");
        if (videoJson == null) {
            return videoFenceList;
        }

        for (int i = 0; i < videoJson.length(); i++) {
            JSONObject geoJson = videoJson.optJSONObject(i);
            if (geoJson == null) {
                continue;
            }
            try {
                double lat = geoJson.getDouble(LAT);
                double lon = geoJson.getDouble(LONG);
                float radius = Float.parseFloat(geoJson.getString("radius"));
                long expiration = geoJson.getLong(EXPIRATION);
                String id = geoJson.getString("id");
                // A missing transition becomes the empty string, which valueOf rejects, so it
                // falls back to enter.
                String transitionString = geoJson.optString(TRANSITION, "");
                int transition = getTransitionFromString(transitionString);

                videoFence = new SimpleGeofence(id, lat, lon, radius, expiration, transition);
                videoFenceList.add(videoFence.toGeofence());

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return videoFenceList;
    }

    /**
     * Names must match the enum exactly, so "Enter" or "" gives enter (1) and "dwell" gives 4.
     */
    private int getTransitionFromString(String transitionString) {
        Transitions transition;
        try {
            transition = Transitions.valueOf(transitionString);
        } catch (Exception e) {
            e.printStackTrace();
            transition = Transitions.enter;
        }
        return transition.getTransition();
    }

    private PendingIntent getVideoTransitionPendingIntent() {
        Intent intent = new Intent(this, VideoReceiveTransitionsIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent,
        // which starts VideoReceiveTransitionsIntentService for geofence transitions.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
