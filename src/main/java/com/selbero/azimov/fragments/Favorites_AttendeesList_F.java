/*
 * Lists the attendees the user has favorited, as one tab of the favorites pager. The cursor is
 * built from the favorited attendee serials, filtered by the tab's "type" argument when arguments
 * exist, and nothing is loaded unless the attendee database is present. Row clicks go to the
 * parent fragment, which must implement OnAttendeeSelectedListener.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.AttendeeAdapter;
import com.selbero.azimov.interfaces.OnAttendeeSelectedListener;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.userData.AttendeeFavorites;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.SqlCursorLoader;

public class Favorites_AttendeesList_F extends Favorites_List_F {

    /**
     * The callback interface which the parent should implement
     */
    private OnAttendeeSelectedListener mOnAttendeeSelectedListener;

    @Override
    @Subscribe
    public void onFavoriteChanged(UserData.OnFavoriteChanged event) {

        // make sure it's for the right type
        if (event.objectType.equals("attendee")) {
            // Only attendee favorite changes reach the base handler; changes for other object
            // types are ignored by this tab.
            super.onFavoriteChanged(event);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Make sure that the parent fragment has implemented the callback interface
        try {
            // A null parent casts without error and leaves the listener null, which the click
            // handler checks; a parent of the wrong type fails here with a message naming its
            // class.
            mOnAttendeeSelectedListener = (OnAttendeeSelectedListener) getParentFragment();
        } catch (Exception e) {
            throw new ClassCastException(getParentFragment().getClass().getName() + " must implement OnAttendeeSelectedListener");
        }
    }

    @Override
    protected SqlCursorLoader getCursorLoader() {
        String favoritedAttendeesSerialCSV = AttendeeFavorites.getActiveAttendees(getActivity());
        Bundle bundle = getArguments();
        SqlCursorLoader attendeesCursorLoader;
        // Without arguments the loader is built with no type filter.
        if (bundle != null) {
            String[] types = bundle.getStringArray("type");
            attendeesCursorLoader = Attendee.getAttendeesCursorLoader(getActivity(), favoritedAttendeesSerialCSV, types);
        } else
            attendeesCursorLoader = Attendee.getAttendeesCursorLoader(getActivity(), favoritedAttendeesSerialCSV);
        return attendeesCursorLoader;
    }




    @Override
    public void initDataset() {
        super.initDataset();

        initGA();

        // Without the attendee database no adapter or loader is created and the list is shown at
        // once, so only the empty text set below appears.
        if (AttendeeApi.getInstance().isDBPresent(getApplicationContext())) {
            mAdapter = new AttendeeAdapter(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mOnAttendeeSelectedListener != null) {
                        // The row tag must hold a Long serial; a serial of zero or less is
                        // ignored.
                        long attendeeSerial = (Long) v.getTag();
                        if (attendeeSerial > 0) {

                            // Set the listview selection to the clicked attendee
                            mCurCheckPosition = getListView().getPositionForView(v);
                            // getPositionForView counts header rows, so subtracting them gives the
                            // index within the data, e.g. view position 3 with one header gives 2.
                            mCurCheckPosition -= getListView().getHeaderViewsCount();

                            // Notify the parent fragment
                            mOnAttendeeSelectedListener.onAttendeeSelected(attendeeSerial, mCurCheckPosition);
                        }
                    }
                }
            });

            mMergeAdapter.addAdapter(mAdapter);
            // The list stays hidden until the loader delivers its data.
            setListShown(false);
            launchLoader();
        }
        else
        {
           setListShown(true);
        }
        setEmptyText(getString(R.string.no_favorites));
    }
}
