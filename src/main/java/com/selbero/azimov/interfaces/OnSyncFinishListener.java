package com.selbero.azimov.interfaces;

/**
 * Result of a sync request, with the HTTP code.
 */
public interface OnSyncFinishListener {

	public void onFinish(boolean success, int httpCode);

}
