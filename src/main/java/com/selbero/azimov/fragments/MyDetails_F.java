package com.selbero.azimov.fragments;

import com.selbero.azimov.services.AttendeeApi;

/**
 * The logged-in attendee's own details, editable as in AttendeeDetails_F.
 */
public class MyDetails_F extends AttendeeDetails_F {

	/**
	 * The serial passed in the arguments, else the current attendee's.
	 */
	@Override
	public Long getSerial() {
		Long serial = super.getSerial();
		return serial != null ? serial : AttendeeApi.getInstance().getCurrentAttendeeId(getActivity());
	}
}
