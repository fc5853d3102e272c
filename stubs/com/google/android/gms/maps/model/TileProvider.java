// Stand-in for the Google Maps Android API v2 (Play services, not served in the version the app uses):
// the source of a tile overlay's tiles.
package com.google.android.gms.maps.model;

public interface TileProvider {

	/** Returned when there is no tile at that place. */
	Tile NO_TILE = new Tile(-1, -1, null);

	/** The tile at x, y (counted from the north-west corner) of that zoom level, or null to retry later. */
	Tile getTile(int x, int y, int zoom);
}
