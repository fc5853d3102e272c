package com.selbero.azimov.fragments;

import android.support.v4.app.DialogFragment;

import com.selbero.azimov.AttendeeDetails_Activity;

/**
 * Class that is holding the FRAGMENT that displays
 * data about a single attendee
 *
 */
public class Attendee_Activity_Fragment extends Event_Activity_Fragment {
	public static final String TAG = "Attendee_Activity_Fragment";	
	
	/**
	 * Keeps the event host behaviour and only swaps in the attendee details content fragment.
	 */
	@Override
	protected DialogFragment getContentFragment() {
		return AttendeeDetails_Activity.getContentFragment();
	}
	
}
