/*
 * Narrows the search list to attendees only. A single AttendeeAdapter stands in for the event,
 * venue and index adapters. Only loader 0 is restarted, and its cursor comes from
 * Attendee.searchAttendeesLoader. Search text from the bus goes through the shared
 * onSearchTextAvailableAbs path.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.AttendeeAdapter;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.SqlCursorLoader;

/**
 * Search list that only shows attendees.
 */
public class Search_AttendeeList_F extends Search_List_F {

    private AttendeeAdapter mAttendeeAdapter;

    /**
     * Left empty so the parent fragment does not have to implement the event and venue selection
     * listeners that the base casts to.
     */
    @Override
    protected void onSearchListAttach() {

    }

    @Override
    @Subscribe
    public void onFavoriteChanged(UserData.OnFavoriteChanged event) {
        // Favorite changes posted by this same fragment are skipped, because its list already
        // shows them.
        if (hashCode() != event.fragmentHashCode) {
            // display changes
            mAttendeeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initMergeAdapter(MergeAdapter mergeAdapter) {
        mAttendeeAdapter = new AttendeeAdapter(this);
        mergeAdapter.addAdapter(mAttendeeAdapter);

        getView().setBackgroundColor(getResources().getColor(R.color.default_main_bg));
    }

    @Override
    @Subscribe
    public void onSearchTextAvailable(SearchTextAvailable event) {
        onSearchTextAvailableAbs(event);
    }

    @Override
    protected void restartLoaders(Bundle b) {
        // Id 0 is below every base range (100, 200, 300), so the base onLoadFinished ignores this
        // cursor.
        getLoaderManager().restartLoader(0, b, this);
    }

    @Override
    protected SqlCursorLoader createLoader(int id, String searchString) {
        return Attendee.searchAttendeesLoader(getActivity(), searchString);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        super.onLoadFinished(cursorLoader, cursor);

        // Runs after the base call, which has no branch for id 0, so this is the only place the
        // attendee cursor is shown.
        mAttendeeAdapter.swapCursor(cursor);
    }
}
