/*
 * Shares one set of platform location updates among many listeners. getInstance builds a single
 * instance on the application context. addOnLocationChangedListener registers a listener and, if
 * updates are off, requests them from every enabled provider on the main looper. Each fix is
 * stored and passed to a copy of the listener list. Removing the last listener, or the static
 * onPause, unregisters from LocationManager. getLastLocation answers from the stored fix, first
 * filling it from the newest last known fix when none has arrived.
 */
package com.selbero.azimov.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The app's one source of the device location, on top of android.location.LocationManager.
 * Updates run only while listeners are registered, and stop whenever an activity pauses.
 */
public class AzimovLocationManager implements LocationListener {

    public interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    /**
     * The minimum time and distance passed with every provider's request for updates.
     */
    private static final long MIN_TIME_MS = 30000;

    private static final float MIN_DISTANCE_M = 50;

    private static AzimovLocationManager sInstance;

    private final LocationManager mLocationManager;

    private final ArrayList<OnLocationChangedListener> mListeners = new ArrayList<OnLocationChangedListener>();

    private Location mLastLocation;

    /**
     * Set once any provider accepts the request. It keeps addOnLocationChangedListener from
     * requesting twice and lets stopUpdates skip removeUpdates when nothing was requested.
     */
    private boolean mUpdating;

    public static synchronized AzimovLocationManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept so the singleton never holds on to an activity.
            sInstance = new AzimovLocationManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private AzimovLocationManager(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Stops the location updates and drops the listeners; screens add theirs again on resume.
     */
    public static synchronized void onPause(Context context) {
        if (sInstance != null) {
            sInstance.mListeners.clear();
            sInstance.stopUpdates();
        }
    }

    /**
     * The latest fix received, else the newest last known fix of any provider, else null.
     */
    public Location getLastLocation() {
        // Once a fix is stored this lookup is skipped, so later fixes come only through
        // onLocationChanged.
        if (mLastLocation == null && mLocationManager != null) {
            // Only enabled providers are asked, and the fix with the greatest getTime wins: a
            // network fix at time 2000 beats a GPS fix at time 1000.
            for (String provider : mLocationManager.getProviders(true)) {
                try {
                    final Location l = mLocationManager.getLastKnownLocation(provider);
                    if (l != null && (mLastLocation == null || l.getTime() > mLastLocation.getTime())) {
                        mLastLocation = l;
                    }
                } catch (SecurityException e) {
                    // no location permission
                }
            }
        }
        return mLastLocation;
    }

    public synchronized void addOnLocationChangedListener(OnLocationChangedListener listener) {
        // A listener added twice is kept once, so one remove call is enough to drop it.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        // With no enabled provider, or none allowed by permission, mUpdating stays false and the
        // next add tries again.
        if (!mUpdating && mLocationManager != null) {
            for (String provider : mLocationManager.getProviders(true)) {
                try {
                    mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this,
                            Looper.getMainLooper());
                    mUpdating = true;
                } catch (SecurityException e) {
                    // no location permission
                }
            }
        }
    }

    public synchronized void removeOnLocationChangedListener(OnLocationChangedListener listener) {
        mListeners.remove(listener);
        // Updates stop only once no listener is left, so other screens keep receiving fixes.
        if (mListeners.isEmpty()) {
            stopUpdates();
        }
    }

    private void stopUpdates() {
        if (mUpdating) {
            mLocationManager.removeUpdates(this);
            mUpdating = false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        // A copy is iterated so a listener may add or remove listeners during its callback without
        // breaking the loop.
        for (OnLocationChangedListener l : new ArrayList<OnLocationChangedListener>(mListeners)) {
            l.onLocationChanged(location);
        }
    }

    /**
     * Provider status and enable or disable events are ignored; only new fixes are acted on.
     */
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
