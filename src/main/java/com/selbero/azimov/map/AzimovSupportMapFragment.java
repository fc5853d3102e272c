/*
 * A map fragment that calls one optional listener from onActivityCreated, after the
 * SupportMapFragment's own setup there has run.
 */
package com.selbero.azimov.map;

import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment that tells its listener once its map can be obtained with getMap().
 */
public class AzimovSupportMapFragment extends SupportMapFragment {

    public interface OnMapFragmentAttachedListener {
        void onMapFragmentAttached();
    }

    private OnMapFragmentAttachedListener mListener;

    /**
     * The listener must be set before onActivityCreated; one set later is never called for this
     * fragment.
     */
    public void setMapFragmentAttachedListener(OnMapFragmentAttachedListener listener) {
        mListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mListener != null) {
            mListener.onMapFragmentAttached();
        }
    }
}
