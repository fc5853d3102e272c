package com.selbero.azimov.interfaces;

/**
 * Called when a task ends, with its result.
 */
public interface OnFinishResultListener<T> {

	public void onFinish(Boolean success, T result);

}
