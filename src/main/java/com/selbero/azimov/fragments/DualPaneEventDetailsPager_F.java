/*
 * Connects an event details pager to its cursor loader and, on a dual-pane tablet, to the parent
 * fragment's event selection. initDataset installs an adapter with no cursor, wires page changes
 * and only then calls the subclass's initLoader. onLoadFinished swaps in the loaded cursor and
 * chooses the page to show, either from the stored position or by searching for the arguments'
 * event serial.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.selbero.azimov.Event_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.CursorFragmentPagerAdapter;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.util.Util;

/**
 * Pager of event details for a two-pane layout. Page changes are reported to the parent fragment when it listens
 * for event selection.
 */

public abstract class DualPaneEventDetailsPager_F extends DualPaneDetailsPager_F {

    /**
     * Set only when the parent implements the listener and Util.isTabletDualPane agrees; left null
     * otherwise, which makes onLoadFinished search by serial instead.
     */
    protected OnEventSelectedListener mOnEventSelectedListener;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //get the OnEventSelectedListener
        if (getParentFragment() instanceof OnEventSelectedListener && Util.isTabletDualPane(getParentFragment())) {
            mOnEventSelectedListener = (OnEventSelectedListener) getParentFragment();
        }
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        super.initDataset(savedInstanceState);

        // Needs the fragment's view, so this must run after onCreateView.
        final ViewPager mPager = (ViewPager) getView().findViewById(R.id.pager);

        //the cursor is not ready at this time
        mAdapter = new SchedulePagerAdapter(getApplicationContext(), getChildFragmentManager(), null);
        mPager.setAdapter(mAdapter);

        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // mPosition follows the user's swipes, so a later load reuses it; the parent
                // receives -1 as serial and only the position.
                mPosition = position;

                //the new position is transmitted to the parent fragment
                if (mOnEventSelectedListener != null) {
                    mOnEventSelectedListener.onEventSelected(-1, position, null);
                }
            }
        });

        initLoader();
    }

    /**
     * Starts the loader that feeds the details pager
     */
    protected abstract void initLoader();

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        Integer position = null;

        if (cursor != null && cursor.getCount() > 0) {
            int selectedPosition = 0;

            if (mOnEventSelectedListener != null) {
                // Only a stored position above 0 moves the pager. Example: mPosition 3 reports 3
                // to the listener and jumps to page 3. With mPosition 0, the hook's result is
                // reported and the pager is not moved.
                if (mPosition > 0) {
                    position = selectedPosition = mPosition;
                } else {
                    selectedPosition = getCurrentItemPosition(cursor);
                }
                mOnEventSelectedListener.onEventSelected(-1, selectedPosition, null);
            } else {
                //we search the event serial among the list of events

                final Long mCurSerial = DynamicDetails_F.getSerial(getArguments());
                // Each row's _id is compared with the arguments' serial, and the matching row's
                // cursor position becomes the page; with no match the pager is not moved.
                if (mCurSerial != null) {
                    int serial;
                    while (cursor.moveToNext()) {
                        serial = cursor.getInt(Event.getProjectionEvents().index("_id"));
                        if (serial == mCurSerial) {
                            position = cursor.getPosition();
                            break;
                        }
                    }
                }
            }
        }

        // The cursor is swapped in before moving the pager so the target page exists.
        mAdapter.swapCursor(cursor);

        if (position != null) {
            setCurrentItem(position, false);
        }
    }

    /**
     * Get the current item position which will be displayed when the pager is displayed
     *
     * @param cursor the cursor
     * @return position
     */
    protected int getCurrentItemPosition(Cursor cursor) {
        // Default: the first page; subclasses can return another position, which is only reported
        // to the listener.
        return 0;
    }

    public static class SchedulePagerAdapter extends CursorFragmentPagerAdapter {

        public SchedulePagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
            super(context, fm, cursor);
        }

        @Override
        public Fragment getItem(Context context, Cursor cursor) {
            // Column 0 of the adapter's current row is the event serial that the details
            // fragment's arguments are built from.
            int serial = cursor.getInt(0);
            Fragment details = Event_Activity.getContentFragmentStatic();
            final Bundle b = EventObj.getDetailsBundle(serial);
            details.setArguments(b);
            return details;
        }
    }
}
