package com.selbero.azimov.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.map.AzimovSupportMapFragment;
import com.selbero.azimov.map.ShareMarkerUtil;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment which renders Google Maps.
 */
public abstract class Map_F extends AzimovDialog_F implements
        GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerDragListener,
        GoogleMap.OnInfoWindowClickListener, AzimovSupportMapFragment.OnMapFragmentAttachedListener {
    /**
     * Per-region keys get the region serial appended, so region 7 reads "PREF_SAVED_ZOOM_MIN7";
     * each region keeps its own center and zoom range.
     */
    public static final String EXTRA_MAP_REGION_SERIAL = "EXTRA_MAP_REGION_SERIAL";
    public static final String PREF_SAVED_LAT = "PREF_SAVED_LAT";
    public static final String PREF_SAVED_LON = "PREF_SAVED_LON";
    public static final String PREF_SAVED_ZOOM_LEVEL = "PREF_SAVED_ZOOM_LEVEL";
    public static final String PREF_SAVED_ZOOM_MIN = "PREF_SAVED_ZOOM_MIN";
    public static final String PREF_SAVED_ZOOM_MAX = "PREF_SAVED_ZOOM_MAX";

    /**
     * Reference to google map object.
     *
     */
    protected GoogleMap mMap;

    /**
     * Correspondence between venue serial (key)
     * and map marker (value).
     */
    private LongSparseArray<Marker> mMapMarkers = new LongSparseArray<Marker>();

    /**
     * Descendants might set a venue serial
     * from which its corresponding marker
     * info window should be opened.
     */
    private long mMarkerInfoWindowToOpenSerial = -1;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The map itself is added later into R.id.mapfragment_layout inside this layout, by
        // setUpMapIfNeeded.
        return inflater.inflate(R.layout.fragment_gmap, container, false);
    }

    @Override
    public void onResume() {
        // The map is set up on every resume, but setUpMapIfNeeded does nothing once mMap is set.
        super.onResume();

        // initialize map fragment
        initMapFragment();

    }

    /**
     * Initializes map fragment.
     *
     * Descendants might decide to execute some actions
     * later after the fragment initialization, such
     * as after the data loading.
     *
     */
    protected void initMapFragment() {
        // Subclasses may override this to defer map setup, for example until their data has
        // loaded.
        setUpMapIfNeeded();
    }

    /**
     * Sets up the map fragment if the map is not set up yet.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Without OpenGL ES 2 support nothing is added and no dialog is shown, so mMap stays
            // null.
            if (Util.isOpenGlV2Ready(getActivity())) {
                // Google Maps is installed
                if (Util.isGoogleMapsV2Installed(getActivity())) {

                    Fragment fragment = getChildFragmentManager()
                            .findFragmentById(R.id.mapfragment_layout);
                    if (fragment == null
                            || (fragment != null && !(fragment instanceof AzimovSupportMapFragment))) {

                        // The listener is set before the commit so onMapFragmentAttached reaches
                        // this fragment and mMap can be fetched.
                        AzimovSupportMapFragment mapFragment = new AzimovSupportMapFragment();
                        mapFragment.setMapFragmentAttachedListener(this);
                        getChildFragmentManager().beginTransaction()
                                .add(R.id.mapfragment_layout, mapFragment).commit();
                    } else {
                        // A map fragment kept by the child fragment manager (as after recreation) has
                        // no listener, so the map is fetched here.
                        onMapFragmentAttached();
                    }

                } else {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setMessage("This app won't run without Google Maps, which is missing from your device.");
                    // Both buttons finish the host activity, so the screen never stays open
                    // without a map.
                    dialog.setPositiveButton("Get Google Maps",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.google.android.apps.maps"));
                                    startActivity(i);
                                    getActivity().finish();
                                }
                            });
                    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });
                    AlertDialog alert = dialog.create();
                    alert.show();
                }
            }
        }
    }

    @Override
    public void onMapFragmentAttached() {
        // Try to obtain the map from the SupportMapFragment.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.mapfragment_layout);
        if (fragment != null && fragment instanceof AzimovSupportMapFragment) {
            AzimovSupportMapFragment mapFragment = (AzimovSupportMapFragment) fragment;
            // getMap can return null; mMap then stays null and setup is tried again on the next
            // resume.
            mMap = mapFragment.getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * This is where we can add markers or lines, add listeners.
     */
    @SuppressWarnings("deprecation")
    protected void setUpMap() {
        ViewGroup viewgroup = (ViewGroup) this.getView();
        viewgroup.requestTransparentRegion(this.getView());

        // Set map type.
        int mapType = GoogleMap.MAP_TYPE_NORMAL;
        if (Settings.getBoolean("CONFIG_satellite_map_view", false)) {
            mapType = GoogleMap.MAP_TYPE_SATELLITE;
        }
        // The map is normal unless CONFIG_satellite_map_view is true.
        mMap.setMapType(mapType);

        // Set map listeners.
        mMap.setOnCameraChangeListener(this);
        mMap.setOnMarkerDragListener(this);

        // Customize marker info window.
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

        // Info window click listener.
        mMap.setOnInfoWindowClickListener(this);

    }

    /**
     * Camera moves out of the allowed zoom range animate the camera back, which fires this
     * callback again; refreshMap runs only once the zoom is in range.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        /*
         * CHECK ZOOM LEVEL AND GET/RELOAD PINS
         */

        float newZoom = position.zoom;

        // Check if we're within the authorized Zoom Range for this Map.
        float zoomMin = Prefs
                .getInstance(getActivity())
                .get(PREF_SAVED_ZOOM_MIN + getMapRegionSerial(), mMap.getMinZoomLevel());
        // With no saved range these fall back to the map's own min and max zoom, which never
        // triggers a correction.
        float zoomMax = Prefs
                .getInstance(getActivity())
                .get(PREF_SAVED_ZOOM_MAX + getMapRegionSerial(), mMap.getMaxZoomLevel());
        // Zooming out too far recenters on the saved region center, or the default center if none
        // is saved, at the minimum zoom.
        if (newZoom < zoomMin) {
            // Zoom outside the allowed range => Set the zoom to the nearest correct one.
            double latitude = Prefs.getInstance(getActivity()).get(
                    PREF_SAVED_LAT + getMapRegionSerial(), getDefaultMapCenterLatitude());
            double longitude = Prefs.getInstance(getActivity()).get(
                    PREF_SAVED_LON + getMapRegionSerial(), getDefaultMapCenterLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude),
                    zoomMin));

        } else if (newZoom > zoomMax && zoomMin <= zoomMax) {
            // Zoom outside the allowed range => Set the zoom to the nearest correct one.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position.target, zoomMax));

        } else {
            // Zoom within the authorized range.
            // Only update the map if the fragment is visible.
            if (isVisible() && getView() != null) {
                refreshMap();
            }
        }

    }

    /**
     * Helper with specifically formatted Marker properties.
     *
     * <p>Pattern is [marker-type]-[marker-property]-...
     *
     */
    public static class MarkerObject {

        /**
         * The names double as the first part of a marker snippet, so renaming a constant breaks
         * snippets already on the map.
         */
        public static enum TYPE {
            VENUE, USER_PIN
        }

        public TYPE markerType;

        public long markerSerial;

        public String markerIcon;

        /**
         * Constructor.
         *
         * @param typeString Marker Type serial which is one of the ones from {@link TYPE}.
         * @param serialString Marker serial.
         */
        MarkerObject(String typeString, String serialString) {
            // An unknown type leaves markerType null, so callers skip the marker.
            if (typeString.equals(TYPE.VENUE.name())) {
                markerType = TYPE.VENUE;
            } else if (typeString.equals(TYPE.USER_PIN.name())) {
                markerType = TYPE.USER_PIN;
            }

            // A serial that is not numeric or falls outside the int range becomes 0.
            int serial = 0;
            try {
                serial = Integer.parseInt(serialString);
            } catch (NumberFormatException e) {
                // Wrong serial.
            }

            markerSerial = serial;
        }

        MarkerObject(String typeString, String serialString, String icon) {
            this(typeString, serialString);

            // Markers can have an icon.
            markerIcon = icon;
        }

    }

    /**
     * Parses the specifically formatted marker snippet
     * into a marker object.
     *
     * @param marker
     * @return marker object, or null if the snippet has another format
     */
    protected MarkerObject getMarkerObject(Marker marker) {
        // A snippet "VENUE-42- " splits into ["VENUE", "42", " "]; any count other than three
        // yields null.
        String[] parts = marker.getSnippet().split("-");

        // Constructing object from parts.
        MarkerObject markerObject = null;

        if (parts.length == 3) {
            markerObject = new MarkerObject(parts[0], parts[1], parts[2]);
        }

        return markerObject;
    }

    /**
     * Constructs a marker property for a type paying
     * attention to the venue serial.
     *
     * @param venueSerial
     */
    private String makeVenueMarkerSnippet(long venueSerial) {
        // The trailing space keeps a third part: String.split drops trailing empty strings, so
        // "VENUE-42-" would split into two parts and getMarkerObject would return null.
        return MarkerObject.TYPE.VENUE.name() + "-" + venueSerial + "- ";
    }

    /**
     * Gets a marker venue serial, given
     * map marker object.
     *
     * @param marker
     */
    private int getMarkerVenueSerial(Marker marker) {
        int venueSerial = 0;
        String markerSerialStr = marker.getSnippet();
        try {
            venueSerial = Integer.parseInt(markerSerialStr);
        } catch (NumberFormatException e) {
        }
        return venueSerial;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        MarkerObject markerObject = getMarkerObject(marker);

        if (markerObject != null) {
            // Venue markers open venue details; user pins open the share dialog.
            if (markerObject.markerType == MarkerObject.TYPE.VENUE) {

                long venSerial = markerObject.markerSerial;
                // Tablet in landscape mode.
                if (Util.isTabletLandscape(getApplicationContext())) {
                    Venue.launchVenueDetailsDialogFragment(getActivity(), venSerial);
                } else {
                    Venue.launchDetailsPageFromVenueSerial(getParentFragment(), venSerial);
                }

            } else if (markerObject.markerType == MarkerObject.TYPE.USER_PIN) {

                ShareMarkerUtil.showShareMarkerDialog(getActivity(), marker, markerObject.markerSerial, mMap);

            }
        }

    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
    }

    /**
     * Gets currently zoom level of google map.
     */
    protected float getMapZoom() {
        // These getters need mMap to be set, so they must not be called before
        // onMapFragmentAttached has obtained the map.
        return mMap.getCameraPosition().zoom;
    }

    /**
     * Gets a center latitude of a currently rendered map fragmnet.
     */
    protected double getMapCenterLatitude() {
        return mMap.getCameraPosition().target.latitude;
    }

    /**
     * Gets a center longitude of a currently rendered map fragment.
     */
    protected double getMapCenterLongitude() {
        return mMap.getCameraPosition().target.longitude;
    }

    /**
     * Gets default latitude to which we might
     * want to center our map.
     *
     * For example, the most iconic location
     * for app might be located in that latitude.
     */
    protected double getDefaultMapCenterLatitude() {
        // Defaults to 0.0 when the INFO_gps_lat setting is absent.
        return Settings.getDouble("INFO_gps_lat", 0.0);
    }

    /**
     * Gets default longitude to which we might
     * want to center our map.
     *
     * For example, the most iconic location
     * for app might be located in that longitude.
     */
    protected double getDefaultMapCenterLongitude() {
        // Defaults to 0.0 when the INFO_gps_long setting is absent.
        return Settings.getDouble("INFO_gps_long", 0.0);
    }

    /**
     * Gets a default zoom of the map.
     *
     * Descendants might want to modify this value
     * depending on what initial area is being
     * rendered on the first loading of the page.
     */
    protected float getDefaultMapZoom() {
        return 15;
    }

    /**
     * Populates map with pins from the venue serials
     * in the cursor.
     *
     * Better to use this one for 50+ elements, as it's done
     * in another thread.
     *
     * @param cursor
     */
    protected void populateMapPins(final Cursor cursor) {
        // A null cursor is ignored and the existing pins are left as they are.
        if (cursor != null) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<Long> venueSerials = new ArrayList<Long>();
                    try {
                        // The cursor is read on a worker thread; column 0 must hold the venue
                        // serial.
                        while (cursor.moveToNext()) {
                            // Positions start at 0, so with the default cap of 150 at most 150
                            // venues are pinned.
                            if (cursor.getPosition() >= Settings.getInt(
                                    "CONFIG_map_max_pins", 150)) {
                                Util.runOnUiThread(getActivity(), new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != getActivity()) {
                                            float mapZoomThreshold = Prefs.getInstance(getActivity())
                                                    .get(PREF_SAVED_ZOOM_MAX + getMapRegionSerial(),
                                                            0.0F);
                                            // The zoom-in hint appears only when a max zoom is
                                            // saved for the region and the map is still below it.
                                            if (mapZoomThreshold > 0
                                                    && getMapZoom() < mapZoomThreshold) {
                                                Crouton.showText(getActivity(),
                                                        R.string.maps_zoom_to_browse_more,
                                                        Style.INFO, R.id.crouton_place);
                                            }
                                        }
                                    }
                                });
                                break;
                            }
                            venueSerials.add(cursor.getLong(0));
                        }
                        // Rewinding lets the same cursor be iterated again by the caller or on a
                        // later call.
                        cursor.moveToPosition(-1);
                    } catch (Exception e) {
                        // Any failure while reading abandons the whole update, leaving the current
                        // pins untouched.
                        return;
                    }

                    if (null != getActivity()) {
                        Util.runOnUiThread(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                populateMapPins(venueSerials);
                            }
                        });
                    }
                }

            }).start();
        }
    }

    /**
     * Populates map with pins from the venue serials
     * in the passed list
     *
     * @param venueSerials
     */
    protected void populateMapPins(final List<Long> venueSerials) {

        if (venueSerials != null) {
            showActivityIndicator();

            // Venues are loaded off the UI thread; actual marker adds and removals are posted to
            // the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // New venues are added before stale ones are removed, and the pending info
                    // window is opened last, once markers are requested.
                    for (Long venueSerial : venueSerials) {
                        Venue venue = new Venue(venueSerial);
                        addVenueToOverlay(venue);
                    }

                    // Removing markers which are not in the list anymore
                    Util.runOnUiThread(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            List<Long> markersToDelete = new ArrayList<Long>();
                            for (int i = 0; i < mMapMarkers.size(); i++) {
                                Long key = mMapMarkers.keyAt(i);
                                // Markers whose serial is absent from the new list are removed, so the map
                                // ends up matching the list.
                                if (!venueSerials.contains(key)) {
                                    markersToDelete.add(key);
                                }
                            }
                            for (Long venueSerial : markersToDelete) {
                                removeMarker(venueSerial);
                            }
                        }
                    });

                    // Showing marker info window if wanted.
                    showMarkerInfoWindow();

                    // Hiding activity indicator if it was shown.
                    hideActivityIndicator();
                }
            }).start();
        }
    }

    /**
     * Adds venue marker as an overlay.
     *
     * Either venue image or category icon
     * could be used as a map pin icon
     *
     * @param ven venue to add to overlay.
     */
    protected void addVenueToOverlay(Venue ven) {

        final Activity activity = getActivity();
        // A venue is skipped when the activity is gone or finishing, since markers are posted
        // through it.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final LatLng latLng = ven.latLng();
        final String venueName = ven.name();

        // Avoid creating marker with no latitude/longitude or name.
        if (latLng == null || TextUtils.isEmpty(venueName)) {
            // Venues without a position or name never get a marker.
            return;
        }

        final int venueSerial = ven.serial();

        Bitmap markerBitmap = null;
        String venuePinTemp = ven.pinPictureUrl();

        // The venue's own pin wins; its category pin is the fallback.
        if (TextUtils.isEmpty(venuePinTemp)) {
            // Category icon.
            VenueCategory vc = new VenueCategory(ven.venueCategoryRef());
            venuePinTemp = vc.pinPictureUrl();

        }
        final String markerPinUrl = venuePinTemp;

        if (!TextUtils.isEmpty(markerPinUrl)) {
            // Fetching pin bitmap preferring cached version in case it exists.
            // If it does not, we download the bitmap in a new thread and add the
            // updated marker when we have the content.

            markerBitmap = ImageUtil.loadBitmapMapMarkerFromUrl(activity, markerPinUrl,
                    new FileCache.Listener() {
                        public void resourceLoaded(String url, File file, String errorMsg,
                                boolean error) {
                            if (url.equals(markerPinUrl) && getActivity() != null) {
                                Bitmap bm = ImageUtil.loadBitmapMapMarkerFromUrl(getActivity(), url, null);
                                if (bm != null) {
                                    // Cached resource loaded, updating the marker icon.
                                    removeMarker(venueSerial);
                                    prepareAndAddMarker(getActivity(), latLng, venueName, venueSerial, bm);
                                }
                            }
                        }
                    });

        }

        // Adding the marker to the map with the appropriate icon, or no icon if no
        // bitmap could be fetched, at least for the moment.
        prepareAndAddMarker(activity, latLng, venueName, venueSerial, markerBitmap);

    }

    /**
     * Removes a marker.
     *
     * @param venueSerial
     */
    private void removeMarker(final long venueSerial) {
        final Marker marker = mMapMarkers.get(venueSerial);
        if (marker != null) {
            // The map entry is removed together with the marker on the UI thread, keeping
            // mMapMarkers and the map in step.
            Util.runOnUiThread(getActivity(), new Runnable() {
                public void run() {
                    marker.remove();
                    mMapMarkers.remove(venueSerial);
                }
            });
        }
    }

    /**
     * Prepares and add a marker on the map.
     *
     * @param activity
     * @param latLng
     * @param venueName
     * @param venueSerial
     * @param markerIcon
     */
    private void prepareAndAddMarker(Activity activity, final LatLng latLng, String venueName,
            final long venueSerial, final Bitmap markerIcon) {
        // The snippet encodes the venue serial so clicks and the info window can find the venue
        // again.
        final MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(venueName)
                .snippet(makeVenueMarkerSnippet(venueSerial));
        if (markerIcon != null) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerIcon));
        }

        // Performing marker add operation on UI thread.
        Util.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                addMarker(venueSerial, markerOptions);
            }
        });
    }

    /**
     * Adds a marker to the map.
     * To be run on UI thread as it is doing UI stuff.
     *
     * @param venueSerial
     * @param markerOptions
     */
    private void addMarker(long venueSerial, MarkerOptions markerOptions) {
        // Note that after configuration change the marker might be
        // already added to the map.
        Marker mapMarker = mMapMarkers.get(venueSerial);
        // One marker per venue serial; a second add for the same serial is ignored.
        if (mapMarker == null) {
            Marker marker = mMap.addMarker(markerOptions);
            mMapMarkers.put(venueSerial, marker);
        }
    }

    /**
     * Lets descendants set a marker info window
     * to open upon marker load.
     *
     * <p>If a marker info window is set to be opened,
     * it will be opened after marker load, e.g.
     * during {@link #populateMapPins(List)} method call.
     *
     * <p>Upon opening a marker info window, a marker
     * to open will be set to -1.
     *
     * @param venueSerial venue serial of a marker which
     * info window is to be opened.
     */
    protected void setMarkerInfoWindowToOpen(long venueSerial) {
        // Use -1 to mean no info window is pending.
        mMarkerInfoWindowToOpenSerial = venueSerial;
    }

    /**
     * Shows a marker info window.
     */
    private void showMarkerInfoWindow() {
        // Opening marker info window.
        Util.runOnUiThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                if (mMarkerInfoWindowToOpenSerial != -1) {
                    Marker marker = mMapMarkers.get(mMarkerInfoWindowToOpenSerial);
                    if (marker != null) {
                        marker.showInfoWindow();
                    }
                    // The request is cleared even when no marker was found, so it is tried only once.
                    mMarkerInfoWindowToOpenSerial = -1;
                }
            }
        });
    }

    /**
     * Refreshes the map content.
     */
    protected abstract void refreshMap();

    /**
     * Gets a map region serial. This should be a unique map identifier.
     */
    protected abstract long getMapRegionSerial();

    /**
     * Basic map adapter.
     *
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        // Keep that to update icon once image has loaded, only the first time.
        private boolean currentMarkerInfoWindowIconToUpdate = true;

        /**
         * One view is reused for every marker's info contents and is refilled on each call.
         */
        private final View mContents;

        CustomInfoWindowAdapter() {
            mContents = getActivity().getLayoutInflater().inflate(R.layout.marker_info_window,
                    null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame and uses getInfoContents for the
            // inside.
            return null;
        }

        @Override
        public View getInfoContents(final Marker marker) {
            render(marker, mContents);
            return mContents;
        }

        private void render(final Marker marker, View view) {

            final ImageView imageUi = (ImageView) view.findViewById(R.id.marker_info_window_image);
            TextView titleUi = (TextView) view.findViewById(R.id.marker_info_window_title);
            TextView snippetUi = (TextView) view.findViewById(R.id.marker_info_window_subtitle);

            MarkerObject markerObject = getMarkerObject(marker);

            if (markerObject != null) {
                // Venue marker.
                if (markerObject.markerType == MarkerObject.TYPE.VENUE) {
                    Venue marVen = new Venue(markerObject.markerSerial);

                    String iconUrl = marVen.picture_url();
                    if (!TextUtils.isEmpty(iconUrl)) {
                        // A cached image is set directly; otherwise the placeholder shows while
                        // the image loads.
                        if (!FileCache.getInstance(getActivity()).fileExists(iconUrl)) {
                            ImageUtil.PopulateImageView
                                    .with(getApplicationContext(), imageUi, iconUrl)
                                    .placeholder(
                                            ViewUtil.getPlaceholderDrawable(
                                                    getApplicationContext(),
                                                    ViewUtil.PLACEHOLDER_TYPE.VENUE))
                                    .onNewThreadListener(new OnFinishListener() {
                                        @Override
                                        public void onFinish(Boolean success) {
                                            // showInfoWindow calls getInfoContents again to redraw
                                            // with the loaded image; the flag allows this once per
                                            // adapter so a failed load cannot re-trigger forever.
                                            if (currentMarkerInfoWindowIconToUpdate) {
                                                currentMarkerInfoWindowIconToUpdate = false;
                                                marker.showInfoWindow();
                                            }
                                        }
                                    }).run();
                        } else {
                            Bitmap iconBitmap = ImageUtil
                                    .getBitmapFromUrl(getActivity(), iconUrl, null);
                            if (null != iconBitmap) {
                                imageUi.setImageBitmap(iconBitmap);
                            }
                        }
                    } else {
                        imageUi.setImageDrawable(ViewUtil.getPlaceholderDrawable(
                                getApplicationContext(), ViewUtil.PLACEHOLDER_TYPE.VENUE));
                    }

                    titleUi.setText(marker.getTitle());

                    // Snippet will display events count or subtitle.
                    int count = marVen.nb_events(getActivity());
                    // A positive event count wins over the subtitle; with neither, the line is
                    // hidden.
                    if (count > 0) {
                        String snippet = getResources().getQuantityString(R.plurals.x_events,
                                count, count);
                        snippetUi.setVisibility(View.VISIBLE);
                        snippetUi.setText(snippet);
                    } else {
                        String subtitle = marVen.subtitle();
                        if (!TextUtils.isEmpty(subtitle)) {
                            snippetUi.setVisibility(View.VISIBLE);
                            snippetUi.setText(subtitle);
                        } else {
                            snippetUi.setVisibility(View.GONE);
                        }
                    }

                } else if (markerObject.markerType == MarkerObject.TYPE.USER_PIN) {
                    // User pin, only the title.
                    imageUi.setImageDrawable(getResources().getDrawable(R.drawable.app_icon));
                    titleUi.setText(marker.getTitle());
                    snippetUi.setVisibility(View.GONE);
                }
            }
        }

    }

}
