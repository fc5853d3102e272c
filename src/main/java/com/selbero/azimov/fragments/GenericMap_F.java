/*
 * Shows a map for a single venue whose serial arrives in the fragment arguments. initDataset looks
 * up the overlay URL and map region for that venue, centres the map, lays down the overlay and
 * then adds markers on a background thread. Markers are the venue's sub-venues when it is a floor,
 * otherwise the venue itself, followed by any related venues. Without the argument, nothing beyond
 * the superclass setup happens and getMapRegionSerial reports 0.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;

import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.Venue;

public class GenericMap_F extends MapExtended_F {
    
    /**
     * Argument key holding the venue serial as a long.
     */
    public static final String KEY_MAP_VENUE_SERIAL = "mapVenueSerial";

    protected Venue mVenue;
    
    @Override
    protected void initDataset(Bundle savedInstanceState) {
        super.initDataset(savedInstanceState);

        Bundle args = getArguments();

        // Without the venue argument no overlay or markers are added and mVenue stays null.
        if (args != null && args.containsKey(KEY_MAP_VENUE_SERIAL)) {
            long venueSerial = getArguments().getLong(KEY_MAP_VENUE_SERIAL);

            // Get map overlay url and assign as map background
            String mapOverlayUrl = MapRegion.getOverlayUrlFromVenueSerial(getActivity(),
                    venueSerial);

            mVenue = new Venue(venueSerial);
            
            
            // Centring and overlay run before markers are added; marker loading then continues on
            // its own thread.
            setMapCenterAndZoom();
            populateOverlayFromVenueSerial(mapOverlayUrl, venueSerial);
            populateVenueMapMarkers();
        }
    }

    /**
     * Does nothing: map content is set up once in initDataset.
     */
    @Override
    protected void refreshMap() {
    }

    @Override
    protected long getMapRegionSerial() {

        // Stays 0 when no venue serial was passed.
        long mapRegionSerial = 0;
        Bundle args = getArguments();

        if (args != null && args.containsKey(KEY_MAP_VENUE_SERIAL)) {
            long venueSerial = getArguments().getLong(KEY_MAP_VENUE_SERIAL);
            mapRegionSerial = MapRegion.getMapRegionSerialFromVenueSerial(
                    getActivity(), venueSerial);
        }

        return mapRegionSerial;

    }
    
    
    /**
     * Converts the venue serial to its map region serial and hands both URL and region to the
     * superclass overlay method.
     */
    protected void populateOverlayFromVenueSerial(String mapOverlayUrl, long venueSerial) {

        final long mapRegionSerial = MapRegion
                .getMapRegionSerialFromVenueSerial(getActivity(), venueSerial);
        populateOverlayFromMapRegionSerial(mapOverlayUrl, mapRegionSerial);
    }

    protected void populateVenueMapMarkers() {

        if (mVenue != null) {

            // Venue cursor queries run on a new thread rather than the calling thread.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    Cursor subVenues = mVenue
                            .subVenues(getApplicationContext());

                    // A floor shows its sub-venues instead of itself, so a floor with no
                    // sub-venues adds no markers here; a non-floor's sub-venue cursor is closed
                    // unused and the venue itself is added.
                    if (subVenues != null
                            && mVenue.isFloor(getApplicationContext())) {

                        while (subVenues.moveToNext()) {
                            Venue venue = new Venue(subVenues.getLong(0));
                            addVenueToOverlay(venue);
                        }

                        subVenues.close();

                    } else {

                        if (subVenues != null) {
                            subVenues.close();
                        }

                        addVenueToOverlay(mVenue);

                    }

                    // Related venues are added in both cases; column 0 of each row is read as a
                    // venue serial.
                    Cursor relatedVenues = mVenue
                            .relatedVenues(getApplicationContext());

                    if (relatedVenues != null) {

                        while (relatedVenues.moveToNext()) {
                            addVenueToOverlay(new Venue(relatedVenues.getLong(0)));
                        }

                        relatedVenues.close();
                    }

                }
            }).start();
        }

    }

}
