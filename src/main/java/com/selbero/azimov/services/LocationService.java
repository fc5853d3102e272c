/*
 * Listens to every location provider enabled at construction and keeps the newest fix. The
 * constructor seeds it with each provider's last known fix, then registers for updates. Every fix
 * passes through onLocationChanged, and getLocation reads the result under the same lock.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Keeps the device's latest known location, from every enabled provider. Created at app start
 * and held in LocationUtil.LOCATION_SERVICE.
 */
public class LocationService implements LocationListener {

	private static final String TAG = "LocationService";
	/**
	 * Updates arrive at most every 60 000 ms or 50 m per provider.
	 */
	private static final long MIN_TIME_MS = 60 * 1000;
	private static final float MIN_DISTANCE_M = 50;

	private Location mLocation;

	public LocationService(Context context) {
		LocationManager locationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
		try {
			// Only providers enabled now are registered. Providers enabled later are not, since
			// onProviderEnabled does nothing.
			for (String provider : locationManager.getProviders(true)) {
				// Seeds from the last known fix, which may be null and is then ignored.
				onLocationChanged(locationManager.getLastKnownLocation(provider));
				// Callbacks run on the main thread's looper.
				locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// Without permission, registration stops at the first provider that fails. Any fix
			// already seeded remains.
			Log.w(TAG, "No location permission", e);
		}
	}

	/**
	 * The latest known location, or null when none is known yet.
	 */
	public synchronized Location getLocation() {
		return mLocation;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		// The newer time wins, whatever its accuracy. A fix at t=1000 replaces one at t=900, and a
		// tie replaces as well.
		if (location != null && (mLocation == null || location.getTime() >= mLocation.getTime())) {
			mLocation = location;
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
