package com.selbero.azimov.model.otto;

/**
 * Bus event: a screen started (true) or stopped (false) a long running task, so the activity
 * shows or hides its progress indicator.
 */
public class OnProgressRunning {

	public final boolean mProgressRunning;

	public OnProgressRunning(boolean progressRunning) {
		mProgressRunning = progressRunning;
	}

}
