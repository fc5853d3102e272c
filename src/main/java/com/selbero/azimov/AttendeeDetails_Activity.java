package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.AttendeeDetails_F;
import com.selbero.azimov.util.Util;

/**
 * Display details for an attendee
 */
public class AttendeeDetails_Activity extends Azimov_Activity {

	/**
	 * Return class that should be launched for this activity, as configured in the settings
	 * 
	 * @return
	 */
	public static Class<?> getClassToLaunch() {
		// The setting key names the activity class, and this class is passed as the default.
		return Util.getClassFromSettings("CONFIG_class_attendee_activity", AttendeeDetails_Activity.class);
	}

	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentTransaction();

			final AttendeeDetails_F fragmentAuth = getContentFragment();
			fragmentAuth.setArguments(getFragmentArguments());

			ft.add(R.id.layout, fragmentAuth);
			ft.commit();
		}

	}

	protected Bundle getFragmentArguments() {
		Bundle bundle = getIntent().getExtras();

		// Extras are null when launched without any, so an empty bundle is returned instead.
		if (bundle == null) {
			bundle = new Bundle();
		}

		return bundle;
	}

	/**
	 * Gets the content fragment.
	 * 
	 * @return the content fragment
	 */
	public static AttendeeDetails_F getContentFragment() {
		// The cast needs the configured class to extend AttendeeDetails_F, or it throws
		// ClassCastException.
		final AttendeeDetails_F instantiated = (AttendeeDetails_F) Util.getFragmentFromString(Settings.getString("attendee_details_fragment_class"),
				AttendeeDetails_F.class);
		return instantiated;
	}

}
