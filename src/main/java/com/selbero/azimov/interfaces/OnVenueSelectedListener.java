package com.selbero.azimov.interfaces;

/**
 * Called when a venue row is selected.
 */
public interface OnVenueSelectedListener {

	public void onVenueSelected(long venueSerial, Integer position);

}
