package com.selbero.azimov.model.otto;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app-wide event bus. Sync requests post from their worker threads, so the bus does not
 * enforce the main thread.
 */
public final class BusProvider {

	private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

	private BusProvider() {
	}

	public static Bus getInstance() {
		return BUS;
	}

}
