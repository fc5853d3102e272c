package com.selbero.azimov.interfaces;

/**
 * Called when an index row is selected.
 */
public interface OnIndexSelectedListener {

	public void onIndexSelected(long indexSerial, Integer position);

}
