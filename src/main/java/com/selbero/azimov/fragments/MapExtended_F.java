package com.selbero.azimov.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.selbero.azimov.Places_GMap_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.map.ShareMarkerUtil;
import com.selbero.azimov.model.BarItem;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.services.MapTileDownloader;
import com.selbero.azimov.util.BottomBarUtil;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.MapOverlaysUtils;
import com.selbero.azimov.util.MapUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;

/**
 * An extended version of {@link Map_F} which adds map overlays and user pins.
 */
public abstract class MapExtended_F extends Map_F {

	/**
	 * The receiver matches this exact action string in both registration and onReceive.
	 */
	public static final String REFRESH_DATA_INTENT = "com.selbero.azimov.fragments.MapExtended_F.REFRESH_DATA_INTENT";

	private static final String TAG = MapExtended_F.class.toString();

	/**
	 * The google ground overlay
	 */
	protected GroundOverlay mGroundOverlay;

	/**
	 * A venue serial we need to zoom directly (eg. after a search)
	 */
	protected long mVenueSerial = -1;

	/**
	 * The background tile overlay
	 */
	protected TileOverlay mTileOverlayBackground = null;

	/**
	 * The tile image map overlay
	 */
	protected TileOverlay mTileOverlay = null;

	/**
	 * The url for the tile overlay images currently added on the map
	 */
	protected String mTileOverlayUrl = null;

	@Override
	protected void initDataset(Bundle savedInstanceState) {
		// now we have a map to enhance
		if (mMap != null) {
			// Pins are added only when a map exists. The receiver is registered either way.
			initMyPins();
		}

		// register for data changed receiver
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(
						mDataChangedReceiver,
						new IntentFilter(
								"com.selbero.azimov.fragments.MapExtended_F.REFRESH_DATA_INTENT"));
	}

	/**
	 * Reset the map position and redraw the map
	 */
	public void cleanMapAndShow() {

		// reset the map center and zoom
		setMapCenterAndZoom();

		// redraw the map
		refreshMap();

		// refresh the options menu
		invalidateOptionsMenu();
	}

	/**
	 * Builds the bottom bar (add pin, find me, filters)
	 */
	protected void displaySplitActionBar() {

		if (mMap != null) {
			// rebuild the bottom bar
			LinearLayout bottomBar = (LinearLayout) getView().findViewById(
					R.id.lin_bottom_bar);
			// The bar is rebuilt on every call, so old items are cleared first to avoid
			// duplicates.
			bottomBar.removeAllViews();
			BottomBarUtil.styleBottomBar(bottomBar);

			// whether we are in the ocean
			boolean oceanMap = MapRegion
					.isCurrentMapRegionInOcean(getActivity());

			// share my pin
			if (Settings.getBoolean("CONFIG_share_my_pin", false) && !oceanMap) {
				// mutate() gives this drawable its own state, so changes made to it don't spread
				// to other uses of the same resource.
				Drawable addIcon = getResources()
						.getDrawable(R.drawable.add_pin).mutate();
				String addTitle = getString(R.string.add_pin).toUpperCase();

				new BarItem.BarItemBuilder(addTitle, addIcon)
						.onClickListener(new Runnable() {
							@Override
							public void run() {
								addMyPin();
							}
						}).addToBar(bottomBar).build();
			}
			// The my-location layer is off in ocean regions, just like the pin and find-me items.
			mMap.setMyLocationEnabled(!oceanMap);
			// find me
			if (Settings.getBoolean("CONFIG_find_my_location", true)
					&& !oceanMap) {
				Drawable findMeIcon = getResources()
						.getDrawable(R.drawable.locate).mutate();
				String findMeTitle = getString(R.string.find_me).toUpperCase();

				new BarItem.BarItemBuilder(findMeTitle, findMeIcon)
						.onClickListener(new Runnable() {
							@Override
							public void run() {
								findMe();
							}
						}).addToBar(bottomBar).addTag(FIND_ME_TAG).build();
			}

			// map filters
			if ((!VenueCategory.isEmpty(getApplicationContext()))
					&& !Settings.getBoolean("CONFIG_map_hide_pin_filter", false)) {
				// the right icon
				int iconRes = PlacesFilters_F.isPlacesFilterSet(getActivity()) ? R.drawable.ic_filters_on
						: R.drawable.ic_filters_off;

				// The icon is mutated before tinting, so the grey tint stays on this instance
				// only.
				Drawable drawable = getResources().getDrawable(iconRes)
						.mutate();
				ViewUtil.tintDrawableWithResourceColor(getActivity(), drawable,
						R.color.grey);

				String title = getString(R.string.filters).toUpperCase();

				new BarItem.BarItemBuilder(title, drawable)
						.onClickListener(new Runnable() {
							@Override
							public void run() {
								Places_GMap_Activity
										.launchMapFilters(getActivity());
							}
						}).addToBar(bottomBar).build();
			}

			// some bottom bar visibility
			if (bottomBar.getChildCount() < 1) {
				// An empty bar is hidden rather than shown blank.
				bottomBar.setVisibility(View.GONE);
			} else {
				bottomBar.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * Tag of the find me bottom bar item
	 */
	private static final String FIND_ME_TAG = "find_me_tag";

	/**
	 * Animate the camera to my current position
	 */
	private void findMe() {
		Location location = mMap.getMyLocation();
		// getMyLocation returns null until a fix exists. Until then, tapping find me does nothing.
		if (location != null) {
			LatLng myPosition = new LatLng(location.getLatitude(),
					location.getLongitude());
			// Find me always zooms to level 16, whatever the current zoom.
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myPosition,
					16f));
		}
	}

	@Override
	protected void setUpMap() {
		super.setUpMap();
		// use the built-in location button only when our own find me is disabled
		mMap.getUiSettings().setMyLocationButtonEnabled(
				!Settings.getBoolean("CONFIG_find_my_location", true));
	}

	/**
	 * Load the saved user pins onto the map and display a shared pin if one
	 * was passed in the arguments
	 */
	private void initMyPins() {

		// my POIs
		PersistentStorage myPois = new PersistentStorage();
		myPois.open(getActivity());

		Cursor c = myPois.userLocationsCursor();
		// Columns are read by position: 0 serial, 1 title, 2 latitude, 3 longitude, 4 icon name.
		// The snippet carries the serial and icon name with each marker.
		if (c.getCount() > 0) {
			c.moveToFirst();
			do {

				String title = c.getString(1);
				String iconName = c.getString(4);

				Double lat = c.getDouble(2);
				Double lng = c.getDouble(3);
				long serial = c.getLong(0);

				LatLng position = new LatLng(lat, lng);

				MarkerOptions m = new MarkerOptions().position(position)
						.title(title)
						.snippet(ShareMarkerUtil.makeUserMarkerSnippet(serial, iconName))
						.draggable(true);

				// A custom icon is set only when a name is stored and a descriptor is obtained;
				// otherwise the default marker is used.
				if (!TextUtils.isEmpty(iconName)) {
					BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(Reflect
							.getResourceId(getActivity(), "drawable", iconName));
					if (descriptor != null) {
						m.icon(descriptor);
					}
				}

				mMap.addMarker(m);

			} while (c.moveToNext());
		}
		c.close();

		myPois.close();

		// shared pin implementation
		if (getArguments() != null
				&& getArguments().containsKey("launchParams")) {
			String dirty = getArguments().getString("launchParams");
			getArguments().remove("launchParams");
			displaySharedPin(dirty);
		}
	}

	/**
	 * Add a pin with the default label. Pin can be dragged around.
	 */
	private void addMyPin() {

		final LatLng mapCenter;
		// New pins are placed either at the configured event centre or at the current map centre.
		if (Settings.getBoolean("CONFIG_share_my_pin_use_event_location", false)) {
			mapCenter = LocationUtil.getFestivalCenter();
		} else {
			// move to current position
			mapCenter = mMap.getCameraPosition().target;
		}

		Crouton.showText(getActivity(), R.string.tap_and_hold_to_move,
				Style.INFO, R.id.crouton_place);

		String[] markerNames = ShareMarkerUtil.getMyPinMarkerResources(getActivity());
		String icon;
		// The first available pin resource is the icon. With none, null is passed and the marker
		// keeps its default look.
		if(markerNames.length > 0){
			icon = markerNames[0]; 
		} else{
			icon = null;
		}
		
		addMyPinToMapAndSave(mapCenter, getString(R.string.default_map_pin_label), icon, true);

	}
	
	/**
	 * Method to add a pin to the activities map and save to Persistent Memory
	 * 
	 * @param position
	 * @param label
	 * @param icon
	 * @param showBalloon
	 */
	protected void addMyPinToMapAndSave(LatLng position, String label, String icon, boolean showBalloon){
		// save to persistent memory
		long serial = MapUtil.saveMyPin(getActivity(), label, position, icon);

		MarkerOptions mo = ShareMarkerUtil.getMarkerOptions(getActivity(), position, icon, label, serial);
		
		// prepare and add to map
		final Marker marker = mMap.addMarker(mo);

		// post a message and open balloon
		if(showBalloon){
			// The balloon opens and the camera pans to the pin without changing the zoom.
			marker.showInfoWindow();
			mMap.animateCamera(CameraUpdateFactory.newLatLng(position));
		}
	}

	/**
	 * When they are dragged
	 */
	@Override
	public void onMarkerDragEnd(Marker marker) {
		// drag end on marker
		MarkerObject markerObject = getMarkerObject(marker);

		// Only user pins are persisted on drag. The stored pin is erased and saved again with the
		// marker's title, new position and icon.
		if (markerObject.markerType == MarkerObject.TYPE.USER_PIN) {
			// remove
			long serial = markerObject.markerSerial;
			MapUtil.eraseMyPin(getActivity(), serial);

			// save again
			long newSerial = MapUtil.saveMyPin(getActivity(), marker.getTitle(),
					marker.getPosition(), markerObject.markerIcon);
			marker.setSnippet(ShareMarkerUtil.makeUserMarkerSnippet(newSerial, markerObject.markerIcon));
		}
	}

	/**
	 * Display a shared pin from another user
	 * 
	 * @param dirty
	 *            the uri from the location shared
	 */
	public void displaySharedPin(String dirty) {

		// convert to LatLon
		String[] params = dirty.split("_", 3);
		int len = params.length;

		try {

			// just in case someone is silly enough to post invalid data as
			// coordinates
			if (len == 3) {

				// the position
				LatLng position = new LatLng(Double.valueOf(params[0]), Double.valueOf(params[1]));

				// the label
				String label = null;
				try {
					// The label is URL-decoded with the platform default charset, so "%20" and "+"
					// become spaces. If the charset is rejected, the label stays null and the
					// default share label is used.
					label = URLDecoder.decode(params[2], Charset
							.defaultCharset().displayName());
				} catch (UnsupportedEncodingException e1) {
				}

				if (label == null) {
					label = getString(R.string.pin_share_default_label);
				}

				String[] markerNames = ShareMarkerUtil.getMyPinMarkerResources(getActivity());
				String icon;
				if(markerNames.length > 0){
					icon = markerNames[0]; 
				} else{
					icon = null;
				}
				
				// now add the pin
				addMyPinToMapAndSave(position, label, icon, false);
			}

		} catch (ClassCastException | NumberFormatException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Show a specific venue serial from the search and set the map center on
	 * that venue
	 * 
	 * @param venueSerial
	 */
	public void showVenueFromSearch(long venueSerial) {
		long mapRegionSerial = MapRegion.getMapRegionSerialFromVenueSerial(
				getActivity(), venueSerial);

		// -1 means no region was found for the venue. The map is then left unchanged.
		if (mapRegionSerial != -1) {
			// set the map region
			MapRegion.setCurrentMapRegionSerial(getActivity(), mapRegionSerial);
			// The serial is read and reset by setMapCenterAndZoom.
			mVenueSerial = venueSerial;
			setMapCenterAndZoom();
		}

	}

	/**
	 * Set the zoom and map center to stored values if exist or the default
	 * configuration values
	 */
	protected void setMapCenterAndZoom() {

		if (mMap != null) {
			// default center and zoom
			Float centerZoom = getDefaultMapZoom();
			float minZoom = mMap.getMinZoomLevel();
			float maxZoom = mMap.getMaxZoomLevel();
			Double lat = null, lon = null;

			// get the map region information
			long mapRegionSerial = getMapRegionSerial();
			Cursor c = MapRegion.getMapRegionCursor(getApplicationContext(),
					mapRegionSerial);
			if (c != null) {
				if (c.moveToFirst()) {

					// get the last known center position
					if (Prefs
							.getInstance(getActivity())
							.contains(
									"PREF_SAVED_ZOOM_LEVEL"
											+ mapRegionSerial)
							&& Prefs.getInstance(getActivity()).contains(
									"PREF_SAVED_LAT" + mapRegionSerial)
							&& Prefs.getInstance(getActivity()).contains(
									"PREF_SAVED_LON" + mapRegionSerial)) {

						centerZoom = Prefs.getInstance(getActivity()).get(
								"PREF_SAVED_ZOOM_LEVEL" + mapRegionSerial,
								getDefaultMapZoom());
						lat = Prefs.getInstance(getActivity()).get(
								"PREF_SAVED_LAT" + mapRegionSerial,
								getDefaultMapCenterLatitude());
						lon = Prefs.getInstance(getActivity()).get(
								"PREF_SAVED_LON" + mapRegionSerial,
								getDefaultMapCenterLongitude());

					} else {
						// the default ones
						centerZoom = c.getFloat(
								MapRegion.PROJECTION_MAP_REGION_LIST
										.index("map_region.zoom_level"))
								+ Settings.getInt("CONFIG_map_zoom_offset", 0);
						lat = c.getDouble(MapRegion.PROJECTION_MAP_REGION_LIST
								.index("map_region.gps_lat"));
						lon = c.getDouble(MapRegion.PROJECTION_MAP_REGION_LIST
								.index("map_region.gps_long"));

						// save again
						Prefs.getInstance(getActivity()).put(
								"PREF_SAVED_ZOOM_LEVEL" + mapRegionSerial,
								centerZoom.floatValue());
						Prefs.getInstance(getActivity()).put(
								"PREF_SAVED_LAT" + mapRegionSerial,
								lat.doubleValue());
						Prefs.getInstance(getActivity()).put(
								"PREF_SAVED_LON" + mapRegionSerial,
								lon.doubleValue());
					}

					// min and max zoom
					String minZoomStr = c.getString(MapRegion.PROJECTION_MAP_REGION_LIST
							.index("map_region.min_zoom"));
					// An empty or unparseable min_zoom keeps the map's own minimum. Either way,
					// the value is stored per region under PREF_SAVED_ZOOM_MIN.
					if (!TextUtils.isEmpty(minZoomStr)) {
						try {
							minZoom = Float.parseFloat(minZoomStr)
									+ Settings.getInt("CONFIG_map_zoom_min_offset", 0);
						} catch (NumberFormatException e) {
						}
					}

					// make sure they are saved for zoom
					Prefs.getInstance(getActivity()).put(
							"PREF_SAVED_ZOOM_MIN" + mapRegionSerial,
							minZoom);

					// max zoom
					String maxZoomStr = c.getString(MapRegion.PROJECTION_MAP_REGION_LIST
							.index("map_region.max_zoom"));
					if (!TextUtils.isEmpty(maxZoomStr)) {
						try {
							maxZoom = Float.parseFloat(maxZoomStr)
									+ Settings.getInt("CONFIG_map_zoom_max_offset", 0);
						} catch (NumberFormatException e) {
						}
					}

					// make sure it's saved too
					Prefs.getInstance(getActivity()).put(
							"PREF_SAVED_ZOOM_MAX" + mapRegionSerial,
							maxZoom);

				}

				// close the cursor
				c.close();
			}

			// a venue serial was assigned from search?
			if (mVenueSerial != -1) {
				Venue venue = new Venue(mVenueSerial);
				Float maxVenueZoom = venue.maxZoom();

				if (maxVenueZoom != null) {
					// The venue zoom is capped by the region's max zoom. For example, a region max
					// of 19 and a venue max of 17 give 17. A venue with no max zoom uses the
					// region max.
					centerZoom = Math.min(maxZoom, maxVenueZoom);
				} else {
					centerZoom = maxZoom;
				}

				lat = venue.gpsLat();
				lon = venue.gpsLong();

				// setup the marker to open
				setMarkerInfoWindowToOpen(mVenueSerial);

				// The search venue is consumed here, so it drives the camera only once. Later
				// calls fall back to the saved or default region position.
				mVenueSerial = -1;
			}

			// make sure there is sensible data
			if (lat == null || lon == null) {
				lat = getDefaultMapCenterLatitude();
				lon = getDefaultMapCenterLongitude();
			}

			// final zooms adjust of they are out of bounds
			if (centerZoom < minZoom) {
				centerZoom = minZoom;
			}

			if (centerZoom > maxZoom) {
				centerZoom = maxZoom;
			}

			// move the camera to the computed position
			CameraUpdate camera = CameraUpdateFactory
					.newCameraPosition(new CameraPosition(new LatLng(lat, lon),
							centerZoom, 0, 0));

			mMap.moveCamera(camera);

		}
	}

	/**
	 * Receives the map data changed broadcast
	 */
	private BroadcastReceiver mDataChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// check intent action
			if (intent
					.getAction()
					.equals("com.selbero.azimov.fragments.MapExtended_F.REFRESH_DATA_INTENT")) {
				// a map region serial was passed
				if (intent.hasExtra("EXTRA_MAP_REGION_SERIAL")) {
					// if saved for the current, then erase shared prefs
					long currentMapRegionSerial = MapRegion
							.getCurrentMapRegionSerial(getActivity());
					long newRegionSerial = intent.getLongExtra(
							"EXTRA_MAP_REGION_SERIAL", 0);
					// Data changed for the region on screen: its saved camera is erased, so
					// cleanMapAndShow recenters on the region defaults.
					if (currentMapRegionSerial == newRegionSerial) {
						// remove
						Prefs.getInstance(getActivity())
								.getSharedPrefs()
								.edit()
								.remove("PREF_SAVED_ZOOM_LEVEL"
										+ currentMapRegionSerial)
								.remove("PREF_SAVED_LAT"
										+ currentMapRegionSerial)
								.remove("PREF_SAVED_LON"
										+ currentMapRegionSerial).commit();

					} else {
						// if the new region is not same with the current one,
						// then save the current position

						if (mMap != null) {
						// get the map center
						CameraPosition cp = mMap.getCameraPosition();

						// the zoom
						float prevSavedZoom = cp.zoom;

						// save
						Prefs.getInstance(getActivity()).put(
								"PREF_SAVED_ZOOM_LEVEL"
										+ currentMapRegionSerial,
										prevSavedZoom);
						Prefs.getInstance(getActivity()).put(
								"PREF_SAVED_LAT" + currentMapRegionSerial,
								cp.target.latitude);
						Prefs.getInstance(getActivity()).put(
								"PREF_SAVED_LON" + currentMapRegionSerial,
								cp.target.longitude);
						}

						// set the new current map region serial now
						MapRegion.setCurrentMapRegionSerial(context,
								newRegionSerial);
					}
				}

				// clean up the map and show
				cleanMapAndShow();
			}
		}
	};

	/**
	 * The map list
	 */
	protected void launchMapsList() {
		MapRegionsList_F fragment = new MapRegionsList_F();
		fragment.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	/**
	 * Populate the overlay for the given map region
	 */
	protected void populateOverlayFromMapRegionSerial(final String url,
			long mapRegionSerial) {
		boolean inOcean = MapRegion.isMapRegionInOcean(getActivity(),
				mapRegionSerial);

		// populate overlay
		populateOverlay(url, inOcean, mapRegionSerial);
	}

	/**
	 * Populate a tile overlay
	 * 
	 * @param url
	 * @param inOcean
	 * @param mapRegionSerial
	 */
	protected void populateOverlay(final String url, final boolean inOcean,
			final long mapRegionSerial) {

		showActivityIndicator();

		// map type
		if (inOcean) {
			// no base map in the ocean
			mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
		} else {
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}

		// process the overlay only if not same as current
		if (!TextUtils.isEmpty(url)) {
			// For the same url nothing is redrawn; only the indicator started above is hidden.
			if (mTileOverlayUrl != null && mTileOverlayUrl.equals(url)) {
				hideActivityIndicator();
			} else {
				removeOverlays();
				// The url is recorded before the asynchronous load starts. A repeat call with the
				// same url is then skipped, and the tile callback can tell whether its result is
				// still wanted.
				mTileOverlayUrl = url;

				// if this is an image then download and display as Ground
				// overlay
				if (url.toLowerCase().matches(".*(\\.jpg|\\.png)$")) {
					populateSingeImageOverlay(url, mapRegionSerial);
				} else {
					populateTilesOverlay(url, inOcean);
				}
			}
		} else {
			// remove and hide indicator
			removeOverlays();
			hideActivityIndicator();
		}

	}

	/**
	 * Add a single image as a ground overlay
	 * 
	 * @param url
	 * @param mapRegionSerial
	 */
	private void populateSingeImageOverlay(final String url,
			final long mapRegionSerial) {
		// get the overlay information
		Cursor c = MapRegion.getMapRegionCursor(getApplicationContext(),
				mapRegionSerial);

		if (c != null) {
			if (c.moveToFirst()) {

				final double lat = c.getDouble(MapRegion.PROJECTION_MAP_REGION_LIST
						.index("map_region.gps_lat"));
				final double lng = c.getDouble(MapRegion.PROJECTION_MAP_REGION_LIST
						.index("map_region.gps_long"));

				ImageUtil.LoadBitmapFromUrl.with(getActivity(), url,
						new FileCache.ListenerBitmap() {

							@Override
							public void resourceLoaded(String url,
									final Bitmap bmp, boolean newThread) {

								if (bmp != null) {
									Util.runOnUiThread(getActivity(),
											new Runnable() {
												@Override
												public void run() {
													// remove if exists
													if (mGroundOverlay != null) {
														mGroundOverlay.remove();
													}

													// img
													BitmapDescriptor descriptor = BitmapDescriptorFactory
															.fromBitmap(bmp);

													GroundOverlayOptions options = new GroundOverlayOptions();
													options.image(descriptor);
													// The image is centred on the region's coordinates
													// and is 10000 metres wide. The height follows from
													// the image's aspect ratio. zIndex 100 draws it
													// above lower overlays.
													options.position(new LatLng(
															lat, lng), 10000);
													options.zIndex(100);

													mGroundOverlay = mMap
															.addGroundOverlay(options);

													// add the white background
													mTileOverlayBackground = MapOverlaysUtils
															.setTileOverlayBackground(mMap);

													hideActivityIndicator();
												}
											});
								} else {
									final String failedUrl = url;
									Util.runOnUiThread(getActivity(),
											new Runnable() {
												@Override
												public void run() {
													if (failedUrl.equals(mTileOverlayUrl)) {
														mTileOverlayUrl = null;
													}
													hideActivityIndicator();
												}
											});
								}
							}
						}).maxSize(2048).run();
			}

			// close the cursor
			c.close();
		}

	}

	/**
	 * Process the tiles url
	 * 
	 * @param url
	 * @param inOcean
	 */
	private void populateTilesOverlay(final String url, boolean inOcean) {
		// Ocean regions have no base map, so a background overlay is drawn under the tiles.
		if (inOcean) {
			// create a background overlay
			mTileOverlayBackground = MapOverlaysUtils
					.setTileOverlayBackground(mMap);
		}

		if (MapRegion.isMapRegionPackaged(getActivity(), url)
				&& PrefsGlobal
						.getInstance(getActivity())
						.get("com.selbero.azimov.model.Model.PREF_OVERLAY_FILES_COPYING",
								false)) {
			// no overlay for the moment, until they are fully copied this will
			// easily eat up memory
			mTileOverlayUrl = null;
			hideActivityIndicator();
		} else {

			MapTileDownloader.downloadTilePackage(getActivity(), url,
					new OnStringListener() {
						@Override
						public void onStringReady(boolean succeed,
								final String overlaysFolder, boolean newThread) {
							if (overlaysFolder != null) {
								// show tile overlay
								Util.runOnUiThread(getActivity(),
										new Runnable() {
											@Override
											public void run() {
												// The download may finish after the region or
												// overlay has changed. The tile overlay is added
												// only if this url is still the current one, so a
												// late result for an old url is dropped.
												if (url.equals(mTileOverlayUrl)) {
													mTileOverlay = MapOverlaysUtils
															.setTileOverlay(
																	mMap,
																	overlaysFolder);
												}
											}
										});
							}

							// hide the activity indicator
							hideActivityIndicator();
						}
					});
		}

	}

	/**
	 * Remove the map overlays and the backgound
	 */
	protected void removeOverlays() {
		// remove already added overlays
		if (mTileOverlay != null) {
			mTileOverlay.remove();
		}
		// Clearing the url makes the next populateOverlay reload even an identical url. Any tile
		// download still pending for the old url is then ignored.
		mTileOverlayUrl = null;
		if (mTileOverlayBackground != null) {
			mTileOverlayBackground.remove();
		}
		mTileOverlayBackground = null;
		if (mGroundOverlay != null) {
			mGroundOverlay.remove();
		}
		mGroundOverlay = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			LocalBroadcastManager.getInstance(getApplicationContext())
					.unregisterReceiver(mDataChangedReceiver);
		} catch (IllegalArgumentException e) {
			//in case for some reason the receiver is not yet created/registered
			e.printStackTrace();
		}

	}

}
