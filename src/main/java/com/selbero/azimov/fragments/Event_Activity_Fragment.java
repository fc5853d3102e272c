/*
 * Sets the action-bar title and picks the fragment for the event-details screen. getFragment first
 * reads a deep link: a path matching the event, index or event-type pattern with a non-empty
 * serial query parameter stores that serial in the argument bundle under the matching key. When
 * the details pager is enabled and the screen was not opened by such a link, a pager is chosen
 * from the calling fragment's class and the item type; otherwise the content fragment is used.
 * Whichever fragment is chosen receives the same bundle, including any serial set from the deep
 * link.
 */
package com.selbero.azimov.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;

import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Event_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.util.Util;

public class Event_Activity_Fragment extends Navigation_Activity_Fragment {

    public static final String TAG = "Event_Activity_Fragment";

    @Override
    protected void initActionBarTitle() {
        // An explicit title in the arguments wins and skips the type-based lookup below.
        if (getArguments() != null) {
            String actionBarTitle = getArguments()
                    .getString("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_BAR_TITLE");
            if (!TextUtils.isEmpty(actionBarTitle)) {
                ((Azimov_Activity)getActivity()).mTitle = actionBarTitle;
                return;
            }

        }
        // A type other than the four handled here leaves the title as it was.
        String type = DynamicDetails_F.getType(getFragmentArgsBundle());
        if (type == null) {
            ((Azimov_Activity)getActivity()).mTitle = getString(R.string.app_name);
        } else if (type.equals("event")) {
            ((Azimov_Activity)getActivity())
                    .mTitle = NavigationTabs.getInstance(getApplicationContext()).
                            getTitleByKeyWord("Events");
        } else if (type.equals("event_type")) {
            ((Azimov_Activity)getActivity())
                    .mTitle = NavigationTabs.getInstance(getApplicationContext()).
                            getTitleByKeyWord("Index");
        } else if (type.equals("attendee")) {
            ((Azimov_Activity)getActivity())
                    .mTitle = NavigationTabs.getInstance(getApplicationContext()).
                            getTitleByKeyWord("Attendee");
        }
    }

    @Override
    protected Fragment getFragment() {
        Bundle bundle = getFragmentArgsBundle();

        // Check if hosting activity is started from deep link
        Uri deepLink = getDeepLinkUri(bundle);

        boolean isDeepLinkUri = false;

        // process deep link
        if (deepLink != null) {
            String path = deepLink.getPath();

            if (path != null) {
                String typeSerial = null;

                // The event pattern is checked first, so a path matching both patterns is treated
                // as an event; index and event-type paths share the Index serial key.
                if (path.matches(getString(R.string.app_path_regexp_event))) {
                    typeSerial = "com.selbero.azimov.model.Event.KEY_SERIAL";
                } else if (path.matches(getString(R.string.app_path_regexp_index))
                        || path.matches(getString(R.string.app_path_regexp_event_type))) {
                    typeSerial = "com.selbero.azimov.model.Index.KEY_SERIAL";
                }

                if (typeSerial != null) {

                    String serialValue = deepLink.getQueryParameter("serial");

                    // Without a serial parameter the bundle is left untouched and the link does
                    // not count as a deep link.
                    if (!TextUtils.isEmpty(serialValue)) {
                        // A serial that is not a decimal long names no item, so the details open
                        // empty, as for an unknown serial.
                        long objectSerial = -1;
                        try {
                            objectSerial = Long.parseLong(serialValue);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        bundle.putLong(typeSerial, objectSerial);
                        isDeepLinkUri = true;
                    }
                }
            }
        }

        Fragment fragment = null;

        if (Settings.getBoolean("CONFIG_use_details_pager", true)) {
            String type = DynamicDetails_F.getType(bundle);

            // Deep-linked opens skip the pager and always show the single content fragment.
            if (!isDeepLinkUri
                    && bundle.containsKey("com.selbero.azimov.fragments.Navigation_Activity_Fragment.KEY_CALLING_FRAGMENT_CLASSNAME")
                    && type != null) {

                String callingFragmentClassname = bundle
                        .getString("com.selbero.azimov.fragments.Navigation_Activity_Fragment.KEY_CALLING_FRAGMENT_CLASSNAME");

                // isAssignableFrom below also accepts subclasses of the listed caller fragments,
                // so they get the same pager.
                Class<?> callingFragmentClass = Util.getClassFromString(callingFragmentClassname);

                if (callingFragmentClass != null) {
                    // pick a pager based on the calling fragment
                    if (type.equals("event")) {
                        if (Schedule_Activity_Fragment.class.isAssignableFrom(callingFragmentClass)) {
                            fragment = new SchedulePager_F();
                        } else if (EventList_Activity_Fragment.class.isAssignableFrom(callingFragmentClass)) {
                            fragment = EventListPager_F.newInstance();
                        }
                    } else if (type.equals("event_type")) {
                        if (IndexList_Activity_Fragment.class.isAssignableFrom(callingFragmentClass)) {
                            fragment = new IndexListPager_F();
                        }
                    }
                }
            }


        }
        // Covers a disabled pager, a deep link, a missing or unresolved caller class, and any type
        // and caller pair with no matching pager.
        if (fragment == null) {
            fragment = getContentFragment();
        }
        fragment.setArguments(bundle);

        return fragment;
    }

    protected DialogFragment getContentFragment() {
        return Event_Activity.getContentFragmentStatic();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Intentionally empty so that no default menu items are added.
    }

}
