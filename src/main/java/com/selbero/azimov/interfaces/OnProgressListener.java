package com.selbero.azimov.interfaces;

/**
 * Progress of a download.
 */
public interface OnProgressListener {

	public void onProgressChange(long current, long total);

}
