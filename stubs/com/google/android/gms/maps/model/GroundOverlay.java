// Stand-in for the Google Maps Android API v2 (Play services, not served in the version the app uses):
// an image laid on the ground, kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {

	private final List<GroundOverlay> owner;
	private final GroundOverlayOptions options;

	public GroundOverlay(List<GroundOverlay> owner, GroundOverlayOptions options) {
		this.owner = owner;
		this.options = options;
	}

	public BitmapDescriptor getImage() {
		return options.image;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public float getWidth() {
		return options.width;
	}

	public float getZIndex() {
		return options.zIndex;
	}

	public void remove() {
		owner.remove(this);
	}
}
