package com.selbero.azimov.interfaces;

/**
 * Gets the back key first; returns true when it handled it.
 */
public interface OnBackPressListener {

	public boolean onBackPress();

}
