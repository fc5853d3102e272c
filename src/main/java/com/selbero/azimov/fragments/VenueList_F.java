/*
 * Lists the venues of one category, or of all categories when no category serial is passed, under
 * a section header. It uses a merge adapter whose venue part is filled by a cursor loader.
 * initDataset builds the header and the VenueAdapter and then restarts the loader. onLoadFinished
 * swaps the new cursor in and reveals the list, and onLoaderReset swaps it out. A tap on a row is
 * handed to the parent fragment as the venue serial plus the row's position with list header views
 * left out.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.VenueAdapter;
import com.selbero.azimov.interfaces.OnVenueSelectedListener;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;

public class VenueList_F extends DualPaneList_F {
    private static final String TAG = VenueList_F.class.getSimpleName();
    private static final int LOADER_ADAPTER = 0;

    /**
     * -1 means no category filter: the header shows the "all" string, the analytics page ends in
     * "Venue List", and -1 itself is passed to the venue loader.
     */
    private int mVenueCategorySerial = -1;
    private VenueAdapter mAdapter;
    private OnVenueSelectedListener mOnVenueSelectedListener;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // The parent fragment, not the activity, must implement the listener; a wrong type is
            // rethrown with a message naming the parent, while a null parent leaves the listener
            // null, which the click handler checks for.
            mOnVenueSelectedListener = (OnVenueSelectedListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString()
                    + " must implement OnVenueSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (getArguments() != null && getArguments().containsKey(Category.KEY_SERIAL)) {
            mVenueCategorySerial = getArguments().getInt(Category.KEY_SERIAL);
        }
        // The serial is read before the superclass call, so anything that call triggers already
        // sees the chosen category.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void initDataset() {
        super.initDataset();
        // initGA must run first because the mGAPageUri it builds is handed to the VenueAdapter
        // below.
        initGA();
        String headerText;
        if (mVenueCategorySerial == -1) {
            headerText = getString(R.string.all);
        } else {
            headerText = VenueCategory.getName(getApplicationContext(), mVenueCategorySerial);
        }

        // A null category name means no header view is added at all.
        if (headerText != null) {
            if (Settings.getBoolean("CONFIG_enable_subcategory_list_headers", false)) {
                long parentSerial = VenueCategory.getParentSerial(mVenueCategorySerial);
                String subHeaderText = null;
                // A parent serial of 0 means there is no parent, so the two-line header gets a
                // null second line.
                if (parentSerial != 0) {
                    subHeaderText = VenueCategory.getName(getApplicationContext(), parentSerial);
                }
                mMergeAdapter.addView(ViewUtil.makeListHeaderItem2Lines(getActivity(),
                        headerText, subHeaderText));
            } else {
                mMergeAdapter.addView(ViewUtil.MakeSectionHeaderItem.with(getActivity(),
                        headerText).getView());
            }
        }


        mAdapter = new VenueAdapter(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnVenueSelectedListener != null) {
                    // Each row view carries its venue serial as a Long tag; serials of 0 or below
                    // are ignored and no selection is reported.
                    long venueSerial = (Long) v.getTag();
                    if (venueSerial > 0) {
                        mCurCheckPosition = getListView().getPositionForView(v);
                        // List header views are subtracted, so with one header a tap on list
                        // position 3 is reported as 2; this value is also what onSaveInstanceState
                        // stores.
                        mCurCheckPosition -= getListView().getHeaderViewsCount();
                        mOnVenueSelectedListener.onVenueSelected(venueSerial, mCurCheckPosition);
                    }
                }
            }
        }, mGAPageUri);
        mMergeAdapter.addAdapter(mAdapter);
        // The list stays hidden until onLoadFinished reveals it.
        setListShown(false);
        launchLoader();
    }

    @Override
    protected void initGA() {
        mGAPageUri = Model.getPid(getActivity()) + "/";
        if (mVenueCategorySerial != -1) {
            mGAPageUri += ((Azimov_Activity) getActivity()).getAzimovTitle() + "/category/"
                    + VenueCategory.getName(getApplicationContext(), mVenueCategorySerial);
        } else {
            mGAPageUri += "Venue List";
        }
        mGATrackPage = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key "position".
        outState.putInt("position", mCurCheckPosition);
    }

    private void launchLoader() {
        // restartLoader drops any earlier loader with this id, so the query always runs again with
        // the current category serial.
        getLoaderManager().restartLoader(LOADER_ADAPTER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any id other than LOADER_ADAPTER yields a null loader.
        SqlCursorLoader cl = null;
        switch (id) {
            case LOADER_ADAPTER:
                cl = Venue.getTopLevelVenuesCursorLoader(getActivity(), mVenueCategorySerial);
                break;
            default:
                break;
        }
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        mAdapter.swapCursor(data);
        // The list should now be shown.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter lets go of the old cursor once the loader resets.
        mAdapter.swapCursor(null);
    }

}
