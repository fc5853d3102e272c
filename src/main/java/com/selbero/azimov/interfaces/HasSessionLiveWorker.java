package com.selbero.azimov.interfaces;

import com.selbero.azimov.worker.SessionLiveWorker;

/**
 * A session live tab that takes the worker of its parent fragment.
 */
public interface HasSessionLiveWorker {

	public void setSessionLiveWorker(SessionLiveWorker worker);

}
