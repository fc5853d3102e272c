/*
 * Login screen for attendees that hosts AttendeeAuthentication_F with the launch extras, first
 * logging out if the passed NavigationOptions ask for it. It finishes itself when the local
 * INTENT_ACTION_LOGIN broadcast arrives. If Back is pressed while a global login is required and
 * the user is not logged in, it broadcasts a kill-all request before finishing.
 */
package com.selbero.azimov;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.selbero.azimov.fragments.AttendeeAuthentication_F;
import com.selbero.azimov.model.NavigationOptions;
import com.selbero.azimov.services.AttendeeApi;

/**
 * Authenticates the attendee, optionally logging out first when the navigation options ask for it
 */
public class AttendeeAuthentication_Activity extends MultiEventPicker_Activity {

	/* custom intent action broadcast when the user has logged in */
	public static final String INTENT_ACTION_LOGIN = AttendeeAuthentication_Activity.class.getName() + ".INTENT_ACTION_LOGIN";

	/** Receive events when user is logged in */
	private BroadcastReceiver mReceiverLogin = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any login broadcast closes this screen and returns the user to whatever launched it.
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle intents = getIntent().getExtras();
		// The options extra is read only when present, so a plain launch skips the logout check.
		if (intents != null && intents.get("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_OPTIONS") != null) {
			final NavigationOptions options = (NavigationOptions) intents.get("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_OPTIONS");

			// The logout runs before the fragment is added, so the form appears for a fresh login.
			if (options.isLogout()) {
				AttendeeApi.getInstance().logout(this);
			}

		}

		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			final AttendeeAuthentication_F fragmentAuth = new AttendeeAuthentication_F();
			// The fragment receives all launch extras, including the navigation options, as its
			// arguments.
			fragmentAuth.setArguments(getIntent().getExtras());

			ft.add(R.id.layout, fragmentAuth);
			ft.commit();
		}

		// Registered on every create, recreation included, and unregistered in onDestroy so the
		// receiver does not outlive the activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLogin, new IntentFilter(INTENT_ACTION_LOGIN));

	}

	@Override
	protected void onDestroy() {
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLogin);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps this screen from showing an options menu.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				// Passing 0 for both animations closes the screen without a transition.
				overridePendingTransition(0, 0);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// When a global login is required and missing, the broadcast with the kill-all extra asks
		// activities listening for ACTIVITY_KILL to close too, and this one finishes; otherwise
		// Back behaves normally.
		if (AttendeeApi.getInstance().needGlobalLogin(this) && !AttendeeApi.getInstance().isLoggedIn(this)) {
			Intent intent = new Intent("com.selbero.azimov.Azimov_Activity.ACTIVITY_KILL");
			intent.putExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_KILL_ALL", true);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			finish();
		} else {
			super.onBackPressed();
		}

	}

}
