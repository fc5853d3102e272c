// Stand-in for the Google Maps Android API v2 (Play services, not served in the version the app uses):
// a marker kept by the stand-in GoogleMap. Its info window is rendered by the map's
// InfoWindowAdapter when shown.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap map;
	private LatLng position;
	private String title;
	private String snippet;
	private final BitmapDescriptor icon;
	private final boolean draggable;
	private boolean infoWindowShown;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
		draggable = options.draggable;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
		map.renderInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		infoWindowShown = false;
		map.getMarkers().remove(this);
	}
}
