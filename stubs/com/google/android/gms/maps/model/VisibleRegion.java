// Stand-in for the Google Maps Android API v2 (Play services, not served in the version the app uses):
// the part of the earth the camera shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
