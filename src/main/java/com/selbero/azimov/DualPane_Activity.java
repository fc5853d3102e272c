/*
 * Base for list activities that can show a right-hand pane next to the main one. On first
 * creation, addFragments places whatever getFragmentLayout returns into the main layout in a
 * single transaction, and subclasses override either method. On tablets in dual-pane mode the
 * right pane and separator are made visible on every creation. The selection-listener methods and
 * getDetailsFragment do nothing here.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.interfaces.OnIndexSelectedListener;
import com.selbero.azimov.interfaces.OnVenueSelectedListener;
import com.selbero.azimov.util.Util;

/**
 * The base class for activities that can be in a dual-pane layout.
 */
public abstract class DualPane_Activity extends Azimov_Activity implements OnEventSelectedListener, OnIndexSelectedListener, OnVenueSelectedListener {

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        if (savedInstanceState == null) {
            final FragmentTransaction ft = getFragmentTransaction();

            addFragments(ft);

            ft.commit();
        }

        // This sits outside the savedInstanceState check, so the panes are shown again after
        // recreation too.
        if (Util.isTabletDualPane(this)) {
            findViewById(R.id.layout_right).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_separator).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Overwrite to add additional fragments.
     * @param ft the fragment transaction
     */
    protected void addFragments(FragmentTransaction ft) {
        final Fragment f = getFragmentLayout();
        // The base getFragmentLayout returns null, in which case nothing is added and an empty
        // transaction is still committed.
        if (f != null) {
            ft.add(R.id.layout, f);
        }
    }

    protected Fragment getFragmentLayout() {
        return null;
    }

    @Override
    public void onEventSelected(long id, Integer eventType, Bundle options) {}

    @Override
    public void onIndexSelected(long index, Integer position) {}

    @Override
    public void onVenueSelected(long id, Integer position) {}

    protected Fragment getDetailsFragment() {
        return null;
    }
}
