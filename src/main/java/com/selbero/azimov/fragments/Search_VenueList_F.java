/*
 * Narrows the search list to venues. Only the venue adapter and loader 200 are used, and the
 * parent only needs to listen for venue selection. A venue click either reports the venue through
 * that listener or opens its details page. The show-more flag is forced off after every load, so
 * this list shows all its venues.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.VenueAdapter;
import com.selbero.azimov.interfaces.OnVenueSelectedListener;
import com.selbero.azimov.model.Venue;

/**
 * Search list that only shows venues.
 */
public class Search_VenueList_F extends Search_List_F {
    @Override
    protected void onSearchListAttach() {
        // Only the venue listener is cast; a parent without OnVenueSelectedListener fails with a
        // ClassCastException that names its class.
        try {
            mOnVenueSelectedListener = (OnVenueSelectedListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().getClass().getName()
                    + " must implement OnVenueSelectedListener");
        }
    }

    @Override
    protected void initMergeAdapter(MergeAdapter mergeAdapter) {
        initVenueSearch(mergeAdapter);

        getView().setBackgroundColor(getResources().getColor(R.color.default_main_bg));
        // Also switched off before the first load, not only after each one.
        mVenuesAdapter.setEnableShowMore(false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        super.onLoadFinished(cursorLoader, cursor);
        // The base enables show-more on every load; this list always shows all its venues.
        mVenuesAdapter.setEnableShowMore(false);
        // The base swapped the cursor while show-more was still on, so the list is redrawn with
        // the flag off.
        mVenuesAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initVenueSearch(MergeAdapter mergeAdapter) {
        // Replaces the base adapter construction so that venue rows get this click handler.
        mVenuesAdapter = new VenueAdapter(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // venue clicked
                Long venueSerial = (Long) v.getTag();
                Venue venue = new Venue(venueSerial.longValue());
                // A venue with coordinates goes to the listener; without them, the details page
                // opens from the parent fragment instead.
                if (venue.latLng() != null) {
                    mOnVenueSelectedListener.onVenueSelected(venueSerial, null);
                } else {
                    Venue.launchDetailsPageFromVenueSerial(getParentFragment(), venueSerial);
                }
            }
        }, mGAPageUri);
        mergeAdapter.addAdapter(mVenuesAdapter);
    }

    @Override
    protected int getMinSearchChars() {
        // Returns 0 instead of the base's 3, so venue search asks for no minimum query length.
        return 0;
    }

    @Override
    @Subscribe
    public void onSearchTextAvailable(SearchTextAvailable event) {
        onSearchTextAvailableAbs(event);
    }

    @Override
    protected void restartLoaders(Bundle b) {
        // Restarts only loader 200, which the base createLoader turns into a venue loader using
        // the top filter serial.
        getLoaderManager().restartLoader(LOADER_VENUES_ADAPTER, b, this);
    }
}
