package com.selbero.azimov.interfaces;

/**
 * Called when a task ends; the value is the result (null when cancelled).
 */
public interface OnFinishListener {

	public void onFinish(Boolean success);

}
