package com.selbero.azimov.fragments;

/**
 * Details screen for editing attendee details; currently has no dataset.
 */
public class EditAttendeeDetails_F extends AzimovList_F {

	/**
	 * Left empty, so this list loads no data.
	 */
	@Override
	protected void initDataset() {

	}

}
