/*
 * Shows the current map region: a header title, the region's tile overlay, and venue pins for the
 * visible area. refreshMap drives each pass. It sets the header, fills the overlay for the current
 * region serial, and restarts the pins loader, whose cursor goes to populateMapPins. While
 * resumed, a download listener rewrites the header with download and unzip percentages. While the
 * view exists, the fragment takes OnMapRefresh events from the Otto bus that force a full redraw.
 * The inherited mTileOverlayUrl is shared state: the listener compares progress against it, and
 * onMapRefresh clears it.
 */
package com.selbero.azimov.fragments;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.MapTileDownloader;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.Util;

public class Places_F extends MapExtended_F implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The counters are read and written in the listener callbacks themselves. Only the header text
     * changes are posted through Util.runOnUiThread.
     */
    protected MapTileDownloader.MapOverlayDownloadListener mTileDownloadListener = new MapTileDownloader.MapOverlayDownloadListener() {
        // Highest percentages shown so far for progressOverlayUrl. Both are reset when the overlay
        // changes or nothing is downloading. Otherwise a value is shown only if it rises above the
        // last one shown.
        int previousDownloadProgress = 0, previousUnzipProgress = 0;
        // Overlay URL that the two counters belong to. It stays null until a progress callback
        // runs while mTileOverlayUrl is non-null.
        String progressOverlayUrl = null;

        // Clears both counters when the current overlay differs from the tracked one. For example,
        // tracked "a" at 40% download, then a switch to "b" resets to 0, so a first 5% for "b" is
        // shown. A null mTileOverlayUrl never resets anything.
        private void resetProgressIfOverlayChanged() {
            if (mTileOverlayUrl != null && !mTileOverlayUrl.equals(progressOverlayUrl)) {
                progressOverlayUrl = mTileOverlayUrl;
                previousDownloadProgress = 0;
                previousUnzipProgress = 0;
            }
        }

        @Override
        public void onUpdate(final int inProgress, final int inQueue) {
            // With nothing in progress or queued (0 + 0), the next download's percentages start
            // from zero again.
            if (inProgress + inQueue == 0) {
                previousDownloadProgress = 0;
                previousUnzipProgress = 0;
            }
            Util.runOnUiThread(getActivity(), new Runnable() {
                public void run() {
                    // The runnable can run after the view is gone, so it does nothing without a
                    // view.
                    if (getView() == null) return;
                    // detect if anything is happening
                    if (inProgress + inQueue == 0) {
                        // done re-drawing title
                        setMapRegionHeaderTitle(null);
                    } else {
                        // re-draw if new map region is missing/being copied
                        TextView headerTitleTV = (TextView) getView().findViewById(R.id.map_header_title);
                        headerTitleTV.setText(
                                getMapRegionHeaderTitle() + " - "
                                        + Settings.getString("SEMANTICS_map_download_text", R.string.map_overlay_downloading) + "...");

                    }
                }
            });
        }

        @Override
        public void onDownloadProgress(String overlayUrl, final int progress) {
            resetProgressIfOverlayChanged();
            // Drops callbacks for other overlays and any value not above the last one shown. With
            // 40 shown, later callbacks of 40 and 35 are ignored and 41 is displayed.
            if (mTileOverlayUrl == null || !mTileOverlayUrl.equals(overlayUrl) || progress <= previousDownloadProgress) {
                return;
            }

            // Recorded before posting, so later callbacks compare against it even if the UI
            // runnable has not run yet.
            previousDownloadProgress = progress;

            Util.runOnUiThread(getActivity(), new Runnable() {
                public void run() {
                    String headerTitle = getMapRegionHeaderTitle();
                    View view = getView();
                    if (headerTitle != null && view != null) {
                        TextView headerTitleTV = (TextView) view.findViewById(R.id.map_header_title);
                        // Produces "<title> - <downloading text> (41%)". The update is skipped
                        // when there is no region title or no view.
                        headerTitleTV.setText(headerTitle + " - " + Settings.getString("SEMANTICS_map_download_text", R.string.map_overlay_downloading)
                                + " (" + progress + "%)");
                    }
                }
            });
        }

        @Override
        public void onUnzipProgress(String overlayUrl, final int progress) {
            resetProgressIfOverlayChanged();
            // Unzip uses its own counter, so a download that reached 100 does not block unzip
            // values starting from 1.
            if (mTileOverlayUrl == null || !mTileOverlayUrl.equals(overlayUrl) || progress <= previousUnzipProgress) {
                return;
            }

            previousUnzipProgress = progress;

            Util.runOnUiThread(getActivity(), new Runnable() {
                public void run() {
                    String headerTitle = getMapRegionHeaderTitle();
                    View view = getView();
                    if (headerTitle != null && view != null) {
                        TextView headerTitleTV = (TextView) view.findViewById(R.id.map_header_title);
                        // Same format as download progress, but with the install text.
                        headerTitleTV.setText(headerTitle + " - " + Settings.getString("SEMANTICS_map_install_text", R.string.map_overlay_initialising)
                                + " (" + progress + "%)");
                    }
                }
            });
        }
    };
    /**
     * Loader id for venue pins; onCreateLoader builds a venue query only for this id.
     */
    private static final int LOADER_PINS = 1;

    /**
     * Bus event naming the overlay whose tiles changed. onMapRefresh acts only when it matches the
     * current region's overlay.
     */
    public static class OnMapRefresh {
        public String overlayUrl;

        public OnMapRefresh(String overlayUrl) {
            this.overlayUrl = overlayUrl;
        }
    }

    /**
     * Runs its setup only once the map exists: dataset init, split action bar, then clearing and
     * showing the map.
     */
    @Override
    public void onMapFragmentAttached() {
        super.onMapFragmentAttached();
        if (mMap != null) {
            initDataset(null);
            displaySplitActionBar();
            cleanMapAndShow();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView txtChange = (TextView) getView().findViewById(R.id.map_header_change);
        // A non-empty label from Settings replaces the layout's text for the region-change button.
        String labelFromDb = Settings.getString("SEMANTICS_mapregion_button_name_multiple_maps");
        if (!TextUtils.isEmpty(labelFromDb)) {
            txtChange.setText(labelFromDb);
        }
        // With zero or one region there is nothing to switch to, so the change button is hidden.
        boolean moreThanOneMap = MapRegion.getCount(getActivity()) > 1;
        if (!moreThanOneMap) {
            txtChange.setVisibility(View.GONE);
        }

        txtChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMapsList();
            }
        });
        // Registered here and unregistered in onDestroyView, so refresh events, which touch the
        // header view, arrive only while the view exists.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroyView() {
        try {
            // Otto throws IllegalArgumentException when unregistering an object it does not hold,
            // e.g. if onViewCreated did not reach registration.
            BusProvider.getInstance().unregister(this);
        } catch (IllegalArgumentException ingore) {
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added on resume and removed on pause, so header progress is drawn only while the
        // fragment is in the foreground.
        MapTileDownloader.getInstance().addListener(mTileDownloadListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        MapTileDownloader.getInstance().removeListener(mTileDownloadListener);
    }

    @Subscribe
    public void onMapRefresh(OnMapRefresh onMapRefresh) {
        // Events for any overlay other than the current region's are ignored.
        if (onMapRefresh.overlayUrl != null && onMapRefresh.overlayUrl.equals(MapRegion.getCurrentOverlayUrl(getActivity()))) {
            // Force a full new tile map re-drawing
            mTileOverlayUrl = null;
            // While mTileOverlayUrl is null, the download listener drops every progress callback.
            refreshMap();
        }
    }

    @Override
    public void cleanMapAndShow() {
        // The split action bar is redisplayed before the base class clears and shows the map. It
        // is also redisplayed on configuration change.
        displaySplitActionBar();
        super.cleanMapAndShow();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        displaySplitActionBar();
    }

    @Override
    protected long getMapRegionSerial() {
        return MapRegion.getCurrentMapRegionSerial(getActivity());
    }

    @Override
    protected void refreshMap() {
        // Does nothing before the map is attached. Otherwise it sets the header, then the overlay,
        // then pins for the current camera.
        if (mMap != null) {
            String currentOverlayUrl = MapRegion.getCurrentOverlayUrl(getActivity());

            setMapRegionHeaderTitle(currentOverlayUrl);
            populateOverlay(currentOverlayUrl);
            launchMapPinsLoader();
        }
    }

    /**
     * Needs the fragment's view. The header is hidden when there is no title (no regions or an
     * empty subtitle). The title gets an "installing..." suffix when the global copying flag is
     * set and the region is packaged, or when its overlay is being downloaded.
     */
    private void setMapRegionHeaderTitle(String currentOverlayUrl) {
        String currentMapRegionNameHeader = getMapRegionHeaderTitle();
        if (!TextUtils.isEmpty(currentMapRegionNameHeader)) {
            if (
                    (
                    PrefsGlobal.getInstance(getActivity()).get("com.selbero.azimov.model.Model.PREF_OVERLAY_FILES_COPYING", false) && MapRegion.isMapRegionPackaged(getActivity(), currentOverlayUrl)
                    )
                || MapTileDownloader.isOverlayBeingDownloaded(currentOverlayUrl))
            {
                if (currentMapRegionNameHeader != null) {
                    currentMapRegionNameHeader = currentMapRegionNameHeader + " - "
                            + Settings.getString("SEMANTICS_map_install_text",
                            R.string.map_overlay_initialising)
                            + "...";
                }
            }


            TextView headerTitle = (TextView) getView().findViewById(R.id.map_header_title);
            headerTitle.setVisibility(View.VISIBLE);
            headerTitle.setText(currentMapRegionNameHeader);
        }
        else {
            TextView headerTitle = (TextView) getView().findViewById(R.id.map_header_title);
            headerTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null when there are no map regions; otherwise returns the current region's subtitle.
     */
    private String getMapRegionHeaderTitle() {
        String currentMapRegionNameHeader = null;
        if (MapRegion.getCount(getActivity()) > 0) {
            currentMapRegionNameHeader = MapRegion.getCurrentMapRegionNameSubtitle(getActivity());
        }
        return currentMapRegionNameHeader;
    }

    private void populateOverlay(String currentOverlayUrl) {
        long mapRegionSerial = MapRegion.getCurrentMapRegionSerial(getActivity());
        populateOverlayFromMapRegionSerial(currentOverlayUrl, mapRegionSerial);
    }

    private void launchMapPinsLoader() {
        // restartLoader replaces any earlier pins query, so each refresh queries with the camera
        // as it is now.
        getLoaderManager().restartLoader(LOADER_PINS, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, Bundle args) {
        SqlCursorLoader loader = null;
        String sql = "";
        String[] selectionArgs = null;
        switch (id) {
            case LOADER_PINS:
                // Zoom and visible bounds are captured when the loader is created. Later pans do
                // not change the result until refreshMap restarts it.
                CameraPosition cameraPosition = mMap.getCameraPosition();
                float zoomLevel = cameraPosition.zoom;

                LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                long currentMapRegionSerial = MapRegion.getCurrentMapRegionSerial(getActivity());
                // The venue query is keyed by the current region serial, zoom level and visible
                // LatLngBounds.
                loader = Venue.placesCursorLoader(getActivity(), null, currentMapRegionSerial, zoomLevel, latLngBounds);
                break;
            default:
                break;
        }

        if (loader == null && sql != null) {
            loader = new SqlCursorLoader(
                    getActivity(),
                    Database.getDB(getActivity()).getSQLiteDatabase(),
                    sql, selectionArgs);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The activity indicator is hidden for every finished loader, before dispatch by id.
        hideActivityIndicator();
        switch (cursorLoader.getId()) {
            case LOADER_PINS:
                populateMapPins(cursor);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

}
