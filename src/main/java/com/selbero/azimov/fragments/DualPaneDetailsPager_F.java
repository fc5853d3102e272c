/*
 * Abstract base for a view pager of detail pages in a two-pane layout, fed by a cursor loader
 * whose other callbacks subclasses implement. The current page is kept in mPosition, which is
 * taken from the arguments or from saved state and is saved again while a view exists.
 * setCurrentItem moves the pager and records the new page.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.R;
import com.selbero.azimov.adapter.CursorFragmentPagerAdapter;
import com.selbero.azimov.model.otto.BusProvider;

/**
 * Details pager used in a two-pane layout, backed by a cursor loader.
 */

public abstract class DualPaneDetailsPager_F extends Azimov_F implements
        LoaderManager.LoaderCallbacks<Cursor> {

    // ************************************
    // FINAL
    // ************************************

    public static final String POSITION = "position";

    /**
     * Loader id for subclasses that start the loader feeding the adapter.
     */
    protected static final int LOADER_ADAPTER = 0;

    // ************************************
    // MEMBERS
    // ************************************

    protected CursorFragmentPagerAdapter mAdapter;
    protected int mPosition;

    // ************************************
    // LIFECYCLE
    // ************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (savedInstanceState != null && savedInstanceState.containsKey(POSITION)) {
            mPosition = savedInstanceState.getInt(POSITION);
        }

        return inflater.inflate(R.layout.fragment_pager, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The position is saved only while a view exists.
        if (getView() != null) {
            outState.putInt(POSITION, mPosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        super.initDataset(savedInstanceState);

        // Get the position from the arguments
        if (getArguments() != null && getArguments().containsKey(POSITION)) {
            mPosition = getArguments().getInt(POSITION);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so bus events arrive only while the fragment is
        // resumed.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    public void setCurrentItem(int position) {
        setCurrentItem(position, true);
    }

    protected void setCurrentItem(int position, boolean smooth) {
        // getView() must already be non-null here; mPosition is updated only when the pager is
        // found.
        final ViewPager mPager = (ViewPager) getView().findViewById(R.id.pager);
        if (mPager != null) {
            mPosition = position;
            mPager.setCurrentItem(position, smooth);
        }
    }
}
