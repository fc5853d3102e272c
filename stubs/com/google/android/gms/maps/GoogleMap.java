// Stand-in for the Google Maps Android API v2 (Play services, not served in the version the app uses).
// Nothing is rendered: the map keeps its type, camera, markers, overlays and the listeners set on
// it, calls the camera listener when the camera moves, and renders info windows through the
// InfoWindowAdapter. click, clickInfoWindow and dragMarker stand in for the user's touches;
// setMyLocation for the location layer. The camera listener is also called when the map's size changes.
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final View view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<GroundOverlay> groundOverlays = new ArrayList<GroundOverlay>();
	private final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
	private int mapType = MAP_TYPE_NORMAL;
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private boolean myLocationEnabled;
	private Location myLocation;
	private OnCameraChangeListener onCameraChangeListener;
	private OnMapClickListener onMapClickListener;
	private OnMarkerDragListener onMarkerDragListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private View infoWindow;

	/** The map shows in the given view, whose size gives the visible region. */
	GoogleMap(View view) {
		this.view = view;
		// as on a device, the camera listener hears again once the map is laid out at a new size
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				if ((r - l != or - ol || b - t != ob - ot) && onCameraChangeListener != null) {
					onCameraChangeListener.onCameraChange(cameraPosition);
				}
			}
		});
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public float getMinZoomLevel() {
		return 2f;
	}

	public float getMaxZoomLevel() {
		return 21f;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		CameraPosition p = update.apply(cameraPosition);
		float zoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), p.zoom));
		cameraPosition = new CameraPosition(p.target, zoom, p.tilt, p.bearing);
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(cameraPosition);
		}
	}

	/** Moves at once: there is no animation here. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Projection getProjection() {
		float density = view.getResources().getDisplayMetrics().density;
		return new Projection(cameraPosition, view.getWidth() / density, view.getHeight() / density);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
		GroundOverlay overlay = new GroundOverlay(groundOverlays, options);
		groundOverlays.add(overlay);
		return overlay;
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay overlay = new TileOverlay(tileOverlays, options);
		tileOverlays.add(overlay);
		return overlay;
	}

	/** Stand-in only: the markers, ground and tile overlays on the map (live lists). */
	public List<Marker> getMarkers() {
		return markers;
	}

	public List<GroundOverlay> getGroundOverlays() {
		return groundOverlays;
	}

	public List<TileOverlay> getTileOverlays() {
		return tileOverlays;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/** The location layer's fix, or null while it is off or has none. */
	public Location getMyLocation() {
		return myLocationEnabled ? myLocation : null;
	}

	/** Stand-in only: the location the location layer reports. */
	public void setMyLocation(Location location) {
		myLocation = location;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		onMarkerDragListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/** Stand-in only: the view last rendered for an info window, or null for the default one. */
	public View getInfoWindowView() {
		return infoWindow;
	}

	/** Called by Marker.showInfoWindow. */
	public void renderInfoWindow(Marker marker) {
		infoWindow = null;
		if (infoWindowAdapter != null) {
			infoWindow = infoWindowAdapter.getInfoWindow(marker);
			if (infoWindow == null) {
				infoWindow = infoWindowAdapter.getInfoContents(marker);
			}
		}
	}

	/** Stand-in only: a tap on the map at that point. */
	public void click(LatLng point) {
		if (onMapClickListener != null) {
			onMapClickListener.onMapClick(point);
		}
	}

	/** Stand-in only: a tap on the marker's info window. */
	public void clickInfoWindow(Marker marker) {
		if (onInfoWindowClickListener != null) {
			onInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	/** Stand-in only: a long press and drag of a draggable marker to that point. */
	public void dragMarker(Marker marker, LatLng to) {
		if (!marker.isDraggable()) {
			return;
		}
		if (onMarkerDragListener != null) {
			onMarkerDragListener.onMarkerDragStart(marker);
		}
		marker.setPosition(to);
		if (onMarkerDragListener != null) {
			onMarkerDragListener.onMarkerDrag(marker);
			onMarkerDragListener.onMarkerDragEnd(marker);
		}
	}
}
