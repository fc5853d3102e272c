package com.selbero.azimov.interfaces;

/**
 * Result of a string download.
 */
public interface OnStringListener {

	public void onStringReady(boolean success, String string, boolean onNewThread);

}
