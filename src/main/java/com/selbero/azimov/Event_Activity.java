package com.selbero.azimov;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.selbero.azimov.fragments.DynamicDetails_F;
import com.selbero.azimov.fragments.EventListPager_F;
import com.selbero.azimov.fragments.IndexListPager_F;
import com.selbero.azimov.fragments.SchedulePager_F;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Util;

/**
 * Shows the "event details" fragment.
 *
 */
@Deprecated
public class Event_Activity extends Azimov_Activity {

    public static final String TAG = "Event_Activity";

    /**
     * The argument used to configure the calling (top-level) {@link android.app.Activity}'s class name. Otherwise
     * controlling the way the fragment back-stack looks like.
     */
    public static final String KEY_CALLING_ACTIVITY_CLASSNAME = "com.selbero.azimov.model.Event.KEY_CALLING_ACTIVITY_CLASSNAME";

    /**
     * The argument used to pass the calling (top-level) {@link android.app.Activity}'s arguments.
     */
    public static final String KEY_CALLING_ACTIVITY_ARGS = "com.selbero.azimov.model.Event.KEY_CALLING_ACTIVITY_ARGS";


    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        // Only on first creation: after recreation the fragment manager restores the fragment, so
        // adding it again here would stack a second copy in R.id.layout.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getFragmentTransaction();

            // have our arguments ready
            Bundle bundle = getActivityArgsBundle();

            // check whether we should check for a deeplink
            boolean goodDeepLink = false;
            // Any URI data is treated as a deep link. It must carry a non-empty "serial" query
            // parameter and a path, or the activity throws and is not created.
            Uri deepLinkUri = getIntent().getData();
            if (deepLinkUri != null) {
                String serialString = deepLinkUri.getQueryParameter("serial");
                if (!TextUtils.isEmpty(serialString)) {
                    // A non-numeric serial is left null and reported below as an incorrect deeplink.
                    Long serial = null;
                    try {
                        serial = Long.parseLong(serialString);
                    } catch (NumberFormatException e) {
                        // left null: an incorrect deeplink
                    }
                    // check the path
                    String path = deepLinkUri.getPath();
                    if (path != null && serial != null) {
                        // A path matching the event pattern yields an event serial; every other
                        // path is taken as an index serial.
                        if (path.matches(getString(R.string.app_path_regexp_event))) {
                            bundle.putLong("com.selbero.azimov.model.Event.KEY_SERIAL", serial);
                            goodDeepLink = true;
                        } else {
                            bundle.putLong("com.selbero.azimov.model.Index.KEY_SERIAL", serial);
                            goodDeepLink = true;
                        }
                    }
                }

                // Reached when the serial is missing, empty or not numeric, or the path is null. The
                // error is logged and then rethrown.
                if (!goodDeepLink) {
                    IllegalArgumentException ex = new IllegalArgumentException("Incorrect deeplink: " + deepLinkUri.toString());
                    Logger.e(this, TAG, "Error parsing deeplink", ex);
                    throw ex;
                }
            }

            // create the fragment
            Fragment fragment = null;

            // check whether we can use a pager or not...
            if (Settings.getBoolean("CONFIG_use_details_pager", true)) {

                // can go from schedule and event list
                String type = DynamicDetails_F.getType(bundle);
                // A pager is used only for normal navigation, never for a deep link, and only when
                // both the caller's class name and a known type are in the arguments.
                if (!goodDeepLink && bundle.containsKey(KEY_CALLING_ACTIVITY_CLASSNAME) && type != null) {
                    String callingActivityClassName = bundle.getString(KEY_CALLING_ACTIVITY_CLASSNAME);

                    // pick the pager matching the calling activity
                    Class clazz = Util.getClassFromString(callingActivityClassName);
                    if (clazz != null) {
                        if (type.equals("event")) {
                            // isAssignableFrom also matches subclasses, so
                            // Events_ListToday_Activity, which extends Schedule_Activity, gets the
                            // schedule pager too.
                            if (Schedule_Activity.class.isAssignableFrom(clazz)) {
                                fragment = new SchedulePager_F();
                            } else if (EventList_Activity.class.isAssignableFrom(clazz)) {
                                fragment = EventListPager_F.newInstance();
                            }
                        } else if (type.equals("event_type")) {
                            if (IndexList_Activity.class.isAssignableFrom(clazz)) {
                                fragment = new IndexListPager_F();
                            }
                        }
                    }
                }
            }

            // no fragment, used fixed one
            if (fragment == null) {
                // Used when the pager is disabled, the type is not "event" or "event_type", the
                // calling class is unresolved, or no pager matches it.
                fragment = getContentFragmentStatic();
            }

            // Arguments must be attached before the fragment is added and committed.
            fragment.setArguments(bundle);

            // add fragment
            ft.add(R.id.layout, fragment);

            ft.commit();
        }
    }

    @Override
    protected void initActionBarTitle(Intent intent) {
        // The title is taken from the tabs only for detail screens opened with a serial extra; all
        // other intents use the default title.
        if (getIntent().hasExtra("com.selbero.azimov.model.Index.KEY_SERIAL")
                || getIntent().hasExtra("com.selbero.azimov.model.Event.KEY_SERIAL")) {
            // set the title...
            Bundle extras = getIntent().getExtras();
            Bundle bundle = extras.getBundle(Event_Activity.KEY_CALLING_ACTIVITY_ARGS);
            if (bundle != null) {
                // get it from the tabs...
                int index = bundle.getInt("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_TOP_LEVEL_INDEX");
                mTitle = NavigationTabs.getInstance(this.getApplicationContext()).getTitle(index);
            }

            // Falls back to the title of the tab owning mParentClassName, which is set in
            // initParentClassName.
            if (mTitle == null) {
                mTitle = NavigationTabs.getInstance(this).getTitle(mParentClassName);
            }
        } else {
            super.initActionBarTitle(intent);
        }
    }

    @Override
    protected void initParentClassName(Intent intent) {
        // The index serial is checked first, so when both extras are present the event-type top
        // level wins.
        if (getIntent().hasExtra("com.selbero.azimov.model.Index.KEY_SERIAL")) {
            // sub component
            mParentClassName = NavigationTabs.getInstance(this).getEventTypeTopLevelClassName();
        } else if (getIntent().hasExtra("com.selbero.azimov.model.Event.KEY_SERIAL")) {
            // sub component
            mParentClassName = NavigationTabs.getInstance(this).getEventTopLevelClassName();
        }
    }

    /**
     * Returns the content fragment to use.
     */
    public static DialogFragment getContentFragmentStatic() {
        // The configured class must be a DialogFragment or this cast fails; DynamicDetails_F is
        // the default.
        return (DialogFragment) Util.getFragmentFromString(
                Settings.getString("event_details_fragment_class"), DynamicDetails_F.class);
    }
}
