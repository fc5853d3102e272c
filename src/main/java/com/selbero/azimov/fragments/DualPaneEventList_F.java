/*
 * List fragment for a two-pane layout that forwards item clicks to the parent fragment as event
 * selections.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.View;

import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.interfaces.OnEventSelectedListener;

public abstract class DualPaneEventList_F extends DualPaneList_F {

    // ************************************
    // MEMBERS
    // ************************************
    protected OnEventSelectedListener mOnEventSelectedListener;

    protected View.OnClickListener mOnItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (mOnEventSelectedListener != null) {
                final long eventSerial = EventAdapter.getEventSerialFromViewTag(view);
                // Views whose tag gives a serial of 0 or less are ignored.
                if (eventSerial > 0) {
                    mCurCheckPosition = getListView().getPositionForView(view);
                    // Headers shift list positions, so they are subtracted; e.g. with 2 headers,
                    // list position 5 becomes item 3.
                    mCurCheckPosition -= getListView().getHeaderViewsCount();
                    mOnEventSelectedListener.onEventSelected(eventSerial, mCurCheckPosition, null);
                }
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A parent of the wrong type is rethrown as a ClassCastException naming the parent; a null
        // parent casts to null, and clicks are then ignored.
        try {
            mOnEventSelectedListener = (OnEventSelectedListener) getParentFragment();
        } catch (Exception e) {
            throw new ClassCastException(getParentFragment().toString() + " must implement OnEventSelectedListener");
        }
    }
}
