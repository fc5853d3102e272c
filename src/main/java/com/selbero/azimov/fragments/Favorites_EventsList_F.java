package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.adapter.FavoritesEventsAdapter;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.services.RegistrationSession;
import com.selbero.azimov.util.SqlCursorLoader;

/**
 * Favorites tab for events, grouped by day with reminders. The parent fragment must implement
 * OnEventSelectedListener.
 */
public class Favorites_EventsList_F extends Favorites_List_F {

   /**
     * The callback interface which the parent should implement
     */
    protected OnEventSelectedListener mOnEventSelectedListener;

    /**
     * When true, the next load scrolls to the event at the current time. It is cleared for
     * refreshes caused by favorite changes and set back to true after one load.
     */
    protected boolean mScrollToCurrentHour = true;

    @Override
    @Subscribe
    public void onFavoriteChanged(UserData.OnFavoriteChanged event) {
        if (event.objectType.equals("event")) {

            // A change to all favorites takes the full refresh path, which also skips the scroll.
            if (event.allChanged){   // full refresh
                refreshListAfterFavoriteChanged();
            }
            else {
                super.onFavoriteChanged(event);
            }

        }
    }

    @Subscribe
    public void onRegistrationStateChanged(RegistrationSession.OnRegistrationStateChanged event) {
        // Registration state only changes how rows look, so the rows are redrawn without reloading
        // the cursor.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Make sure that the parent fragment has implemented the callback interface
        try {
            mOnEventSelectedListener = (OnEventSelectedListener) getParentFragment();
        } catch (Exception e) {
            throw new ClassCastException(getParentFragment().getClass().getName() + " must implement OnEventSelectedListener");
        }
    }


    @Override
    protected void refreshListAfterFavoriteChanged() {
        mScrollToCurrentHour = false;
        super.refreshListAfterFavoriteChanged();
    }

    @Override
    protected void initListView() {
        super.initListView();

        getListView().setDividerHeight(0);

    }


    @Override
    public void initDataset() {
        super.initDataset();

        initGA();

        initHeader(mMergeAdapter);

        mAdapter = FavoritesEventsAdapter.newInstance(this, null, mOnItemClickListener, mGAPageUri);
        ((FavoritesEventsAdapter) mAdapter).setShowReminders();
        ((FavoritesEventsAdapter) mAdapter).setShowDaySectionHeader(true);

        mMergeAdapter.addAdapter(mAdapter);
        setEmptyText(getString(R.string.no_favorites));
        setListShown(false);
        launchLoader();


    }

    /**
     * Hook for subclasses to add rows before mAdapter; those rows shift the scroll offset in
     * onLoadFinished.
     */
    protected void initHeader(MergeAdapter mergeAdapter) {
        // empty, for subclasses to add a header

    }

        protected View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Notify the listener (the parent fragment) that the event was selected
            if (mOnEventSelectedListener != null) {
                long eventSerial = EventAdapter.getEventSerialFromViewTag(v);
                if (eventSerial > 0) {

                    // Set the listview selection to the clicked event
                    mCurCheckPosition = getListView().getPositionForView(v);
                    mCurCheckPosition -= getListView().getHeaderViewsCount();

                    // Notify the parent fragment
                    mOnEventSelectedListener.onEventSelected(eventSerial, mCurCheckPosition, null);
                }
            }
        }
    };

    @Override
    protected SqlCursorLoader getCursorLoader() {
        Bundle bundle = getArguments();
        // Arguments with a "type" array are required here; the pager adapter always sets them.
        String [] types = bundle.getStringArray("type");
        return EventFavorites.getEventsOrderForTypeByDateCursorLoader(getActivity(), types);
    }



    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);

        if (mScrollToCurrentHour) {
            // Scroll to the currently playing event
            // Note: we must also add to the current index the number of rows from
            // other adapters which precede mAdapter in the chain (headers etc.)
            setSelection(Event.getPositionOfCurrentTime(data) + getListView().getAdapter().getCount() - mAdapter.getCount());
        } else {
            mScrollToCurrentHour = true; // revert to default scroll for next time
        }

        // Animates only when resumed; otherwise the list appears without animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

        super.onLoadFinished(loader, data);

    }


}
