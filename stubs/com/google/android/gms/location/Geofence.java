// Stand-in for Google Play services location (not served in the version the app uses): a circular
// region that LocationClient watches for enter and exit.
package com.google.android.gms.location;

public interface Geofence {

	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;
	int GEOFENCE_TRANSITION_DWELL = 4;
	long NEVER_EXPIRE = -1;

	String getRequestId();

	final class Builder {

		private String requestId;
		private int transitionTypes;
		private double latitude;
		private double longitude;
		private float radius;
		private long expirationDuration = NEVER_EXPIRE;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		public Builder setExpirationDuration(long durationMillis) {
			this.expirationDuration = durationMillis;
			return this;
		}

		/**
		 * build checks nothing in this stub: a missing request ID, region, transition types or
		 * expiration duration gives a fence with defaults, whereas Play services throws
		 * IllegalArgumentException.
		 */
		public Geofence build() {
			return new Fence(requestId, transitionTypes, latitude, longitude, radius,
					expirationDuration < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + expirationDuration);
		}
	}

	final class Fence implements Geofence {

		final String requestId;
		final int transitionTypes;
		final double latitude;
		final double longitude;
		final float radius;
		final long expiresAt;

		Fence(String requestId, int transitionTypes, double latitude, double longitude, float radius, long expiresAt) {
			this.requestId = requestId;
			this.transitionTypes = transitionTypes;
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			this.expiresAt = expiresAt;
		}

		public String getRequestId() {
			return requestId;
		}
	}
}
