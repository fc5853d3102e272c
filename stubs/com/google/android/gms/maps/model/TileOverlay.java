// Stand-in for the Google Maps Android API v2 (Play services, not served in the version the app uses):
// tiles drawn over the map, kept by the stand-in GoogleMap. Nothing is drawn; getTile asks the
// provider for a tile as the renderer would.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {

	private final List<TileOverlay> owner;
	private final TileOverlayOptions options;

	public TileOverlay(List<TileOverlay> owner, TileOverlayOptions options) {
		this.owner = owner;
		this.options = options;
	}

	public Tile getTile(int x, int y, int zoom) {
		return options.tileProvider.getTile(x, y, zoom);
	}

	public float getZIndex() {
		return options.zIndex;
	}

	public void remove() {
		owner.remove(this);
	}
}
