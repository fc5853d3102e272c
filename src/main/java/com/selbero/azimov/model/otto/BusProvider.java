package com.selbero.azimov.model.otto;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app-wide event bus. Sync requests post from their worker threads and subscribers touch
 * views, so events posted off the main thread are delivered on it.
 */
public final class BusProvider {

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private static Bus sBus;

	private BusProvider() {
	}

	public static synchronized Bus getInstance() {
		if (sBus == null) {
			sBus = new Bus(ThreadEnforcer.ANY) {
				@Override
				public void post(final Object event) {
					if (Looper.myLooper() == Looper.getMainLooper()) {
						super.post(event);
					} else {
						MAIN.post(new Runnable() {
							@Override
							public void run() {
								post(event);
							}
						});
					}
				}
			};
		}
		return sBus;
	}

}
