/*
 * Runs the multi-event picker: a tab pager with All Events, plus My Events when the my-events API
 * URL is set and Recently Viewed when configured. onCreate builds the uppercased tab names into
 * the static mTabNames. The nested MultiEventPickerMainTabs_F reads that list to choose each
 * page's fragment, and the names are also passed as arguments so they can be rebuilt after a
 * restore. The options menu offers login or logout; a local login broadcast invalidates the menu
 * so it switches, and logout asks for confirmation first. launch starts the configured picker
 * class.
 */
package com.selbero.azimov;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.selbero.azimov.fragments.MultiEventPickerMain_F;
import com.selbero.azimov.fragments.MultiEventPickerMyEvents_F;
import com.selbero.azimov.fragments.MultiEventPickerRecent_F;
import com.selbero.azimov.fragments.TabsPager_F;
import com.selbero.azimov.message.APIEndpoint;
import com.selbero.azimov.model.XomoAPI;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.Arrays;

public class MultiEventPickerMain_Activity extends MultiEventPicker_Activity {
	/**
	 * Static, so it is shared by the activity and the nested fragment class and outlives any one
	 * instance; it is rebuilt only when onCreate runs without saved state or when the fragment
	 * finds it null.
	 */
	private static ArrayList<String> mTabNames;
	private BroadcastReceiver mReceiverLogin = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilds the menu after a login, so the Login item is replaced by Logout.
			supportInvalidateOptionsMenu();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			// Set the initial Tab
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			mTabNames = new ArrayList<String>();
			// All tab
			mTabNames.add(getString(R.string.multievent_picker_main_all_events).toUpperCase());

			// My events tab if the API is setup
			if (!TextUtils.isEmpty(getResources().getString(R.string.API_myevents_url))) {
				mTabNames.add(getString(R.string.multievent_picker_main_my_events).toUpperCase());
			}

			// Recently Viewed tab if the option is set
			if (getResources().getBoolean(R.bool.CONFIG_multievent_main_show_recently_viewed)) {
				mTabNames.add(getString(R.string.multievent_catalog_header_recently_viewed).toUpperCase());
			}

			Bundle args = new Bundle();
			// Example: with no my-events URL and Recently Viewed enabled, the names are the
			// uppercased All Events and Recently Viewed strings, so page 1 becomes
			// MultiEventPickerRecent_F.
			args.putStringArray("KEY_ARRAY_NAMES", mTabNames.toArray(new String[mTabNames.size()]));
			MultiEventPickerMainTabs_F tabsPager_f = new MultiEventPickerMainTabs_F();
			tabsPager_f.setArguments(args);
			ft.add(R.id.layout, tabsPager_f);

			ft.commit();
		}
		// Registered on every creation, including restores, and matched by the unregister in
		// onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLogin, new IntentFilter("com.selbero.azimov.AttendeeAuthentication_Activity.INTENT_ACTION_LOGIN"));
		
		AnalyticsUtils.getInstance(this).trackPageView("Multi-Event Picker");
	}

	@Override
	protected void onDestroy() {
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLogin);
		} catch (IllegalArgumentException e) {
			// A failed unregister is only printed, so super.onDestroy still runs.
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private static Fragment getPickerFragment(Context ctx) {
		Bundle args = new Bundle();
		// The catalog URL is built from the cid string resource.
		args.putString("EXTRA_URL", XomoAPI.buildMultiEventCatalogUrl(ctx, ctx.getString(R.string.cid)));
		MultiEventPickerMain_F multiEventPickerMain_F = new MultiEventPickerMain_F();
		multiEventPickerMain_F.setArguments(args);
		return multiEventPickerMain_F;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = false;
		// Login and logout items appear only when live authentication is enabled and multi-profile
		// mode is off; otherwise the menu is left to the superclass.
		if (APIEndpoint.live_authenticate.isEnabled() && !getResources().getBoolean(R.bool.CONFIG_attendee_multi_profile)) {
			MenuItem menuItem = null;
			if (!AttendeeApi.getInstance().isLoggedIn(this)) {
				menuItem = menu.add(R.string.login).setIcon(R.drawable.ic_login).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						showLoginPage();
						return true;
					}
				});
			} else {
				menuItem = menu.add(R.string.logout).setIcon(R.drawable.ic_logout).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						logout();
						return true;
					}
				});
			}
			MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			ret = true;
		}
		// The menu is shown if either the superclass or this method added items.
		return super.onCreateOptionsMenu(menu) || ret;
	}

	private void showLoginPage() {
		Intent intent = new Intent(this, AttendeeAuthentication_Activity.class);
		startActivity(intent);
	}

	private void logout() {
		final Activity activity = this;
		new AlertDialog.Builder(this).setMessage(R.string.logout_prompt).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Do nothing
			}
		}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Runs only after the user confirms with OK; Cancel just dismisses the dialog.
				AnalyticsUtils.getInstance(activity).trackEvent("Multi-Event Picker", "Logout", "", 0);
				AttendeeApi.getInstance().logout(activity);
				Util.recreateActivity(activity, activity.getClass());
			}
		}).create().show();
	}
	
	public static class MultiEventPickerMainTabs_F extends TabsPager_F {
		@Override
		protected Fragment getCustomFragmentInstance(int i) {
			// After a restore the tab names are rebuilt from this fragment's arguments.
			if (mTabNames == null && getArguments() != null) {
				String[] names = getArguments().getStringArray("KEY_ARRAY_NAMES");
				if (names != null) {
					mTabNames = new ArrayList<String>(Arrays.asList(names));
				}
			}
			// With no tab names, no fragment is returned.
			if (mTabNames == null) {
				return null;
			}

			// Names are compared ignoring case because mTabNames holds uppercased strings; an
			// unmatched name falls back to the All Events picker.
			String tabName = mTabNames.get(i);
			Fragment f = null;
			if (tabName.equalsIgnoreCase(getString(R.string.multievent_picker_main_all_events))) {
				f = getPickerFragment(getActivity());
			}else if (tabName.equalsIgnoreCase(getString(R.string.multievent_picker_main_my_events))) {
				f = new MultiEventPickerMyEvents_F();
			// Recently Viewed tab
			} else	if (tabName.equalsIgnoreCase(getString(R.string.multievent_catalog_header_recently_viewed))) {
				f = new MultiEventPickerRecent_F();
			} else {
				f = getPickerFragment(getActivity());
			}
			return f;
		}
		
		@Override
		protected void onTabChanged(int position) {
			if (mTabNames != null) {
				String tabName = mTabNames.get(position);
				if (tabName.equalsIgnoreCase(getString(R.string.multievent_picker_main_my_events))) {
					// Opening My Events without a sync token sends the user to the authentication
					// screen.
					if (TextUtils.isEmpty(Sync.getToken(getApplicationContext()))) {
						Intent intent = new Intent(getActivity(), AttendeeAuthentication_Activity.class);
						startActivity(intent);
					}
				}
			}
		}

	}


	public static void launch(Context ctx) {
        // The activity class comes from CONFIG_multievent_picker_class, defaulting to this class.
        Intent intent = new Intent(ctx, Util.getClassFromSettings("CONFIG_multievent_picker_class", MultiEventPickerMain_Activity.class));
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing picker instance in the
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(intent);
    }
}
