package com.selbero.azimov.interfaces;

/**
 * Called when an attendee row is selected.
 */
public interface OnAttendeeSelectedListener {

	public void onAttendeeSelected(long serial, Integer position);

}
