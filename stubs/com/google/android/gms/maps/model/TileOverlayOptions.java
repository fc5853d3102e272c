// Stand-in for the Google Maps Android API v2 (Play services, not served in the version the app uses):
// what a tile overlay is made from.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

	TileProvider tileProvider;
	float zIndex;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		this.tileProvider = tileProvider;
		return this;
	}

	public TileOverlayOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}
}
