package com.selbero.azimov.interfaces;

/**
 * Closes the progress dialog of a sync request once it is done.
 */
public interface IOnProgressDialogListener {

	public void finishOnUI();

}
