package com.selbero.azimov.model.otto;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app-wide event bus. Sync requests post from their worker threads; the subscribers touch
 * views and start loaders, so events are delivered on the main thread.
 */
public final class BusProvider {

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private static final Bus BUS = new Bus(ThreadEnforcer.ANY) {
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

	private BusProvider() {
	}

	public static Bus getInstance() {
		return BUS;
	}

}
