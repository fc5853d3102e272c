package com.selbero.azimov.interfaces;

import android.os.Bundle;

/**
 * Called when an event row is selected.
 */
public interface OnEventSelectedListener {

	public void onEventSelected(long eventSerial, Integer position, Bundle args);

}
