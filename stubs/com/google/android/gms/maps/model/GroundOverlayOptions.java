// Stand-in for the Google Maps Android API v2 (Play services, not served in the version the app uses):
// what a ground overlay is made from.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {

	BitmapDescriptor image;
	LatLng position;
	float width;
	float zIndex;

	public GroundOverlayOptions image(BitmapDescriptor image) {
		this.image = image;
		return this;
	}

	/** Centres the image on the point; width in metres. */
	public GroundOverlayOptions position(LatLng location, float width) {
		this.position = location;
		this.width = width;
		return this;
	}

	public GroundOverlayOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}
}
