package com.selbero.azimov.geofence;

import com.google.android.gms.location.Geofence;

/**
 * A circular geofence read from the config, turned into a Play Services Geofence.
 */
public class SimpleGeofence {

    private final String mId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final long mExpirationTimestamp;
    private final int mTransitionType;

    /**
     * @param expirationTimestamp when the geofence stops, in epoch milliseconds
     * @param transition          Geofence transition flags (enter 1, exit 2, dwell 4)
     */
    public SimpleGeofence(String id, double latitude, double longitude, float radius,
            long expirationTimestamp, int transition) {
        mId = id;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mExpirationTimestamp = expirationTimestamp;
        mTransitionType = transition;
    }

    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(mId)
                .setTransitionTypes(mTransitionType)
                .setCircularRegion(mLatitude, mLongitude, mRadius)
                .setExpirationDuration(mExpirationTimestamp - System.currentTimeMillis())
                .build();
    }
}
