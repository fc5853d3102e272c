/*
 * Lists events that need feedback, either pending or completed depending on the tab type in the
 * arguments. The single loader first asks FeedbackAnswers for the event serials that match the
 * tab, then loads those events ordered by date into an EventAdapter with day headers. A
 * required-feedback change on the bus restarts the loader. Row clicks go to the parent fragment,
 * which must implement OnEventSelectedListener.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.userData.FeedbackAnswers;

/**
 * Feedback list fragment
 * 
 */
public class FeedbackList_F extends DualPaneList_F {

    protected static final int LOADER_ADAPTER = 0;

    /**
     * Cached by getTabType, so the arguments are parsed only once.
     */
    private FeedbackList_Activity_Fragment.FeedbackTabType mTabType;
    
    protected OnEventSelectedListener mOnEventSelectedListener;

    @Override
    public boolean registerBusProviderOnResumeOnPause() {
        return true;
    }

    @Subscribe
    public void onRequiredFeedbackChanged(FeedbackAnswers.OnRequiredFeedbackChanged event) {
        // A feedback change can move an event between pending and completed, so the query is run
        // again.
        launchLoader();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // assign event listeners
        try {
            // A parent that does not implement the interface causes a ClassCastException naming
            // the parent's class. A null parent casts to null, which leaves the listener unset, so
            // clicks are ignored.
            mOnEventSelectedListener =
                    (OnEventSelectedListener) getParentFragment();
        } catch (Exception e) {
            throw new ClassCastException(getParentFragment().getClass().getName()
                    + " must implement OnEventSelectedListener");
        }
    }

    @Override
    protected void initDataset() {
        super.initDataset();
        
        // Must run before the adapter is created, because the adapter receives mGAPageUri.
        initGA();

        // set events adapter
        mAdapter = EventAdapter.newInstance(this, null, mOnItemClickListener, mGAPageUri);
        ((EventAdapter) mAdapter).setShowFavorites(false);
        mMergeAdapter.addAdapter(mAdapter);
        // we need date headers in this adapter
        ((EventAdapter) mAdapter).setShowDaySectionHeader(true);

        // The empty text matches the tab: completed or pending.
        String emptyText = null;
        if (getTabType() == FeedbackList_Activity_Fragment.FeedbackTabType.COMPLETED) {
            emptyText = getString(R.string.feedbacks_completed_empty);
        } else {
            emptyText = getString(R.string.feedbacks_pending_empty);
        }

        setEmptyText(emptyText);
        // The list starts out not shown, and the loader is launched right after.
        setListShown(false);
        launchLoader();
    }
    
    protected View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
    	
    	@Override
    	public void onClick(View v) {
            if (mOnEventSelectedListener != null) {
            	
                // get event serial
            	long eventSerial = EventAdapter.getEventSerialFromViewTag(v);
                // Serials of zero or below are ignored. The stored position is the row's list
                // position minus the header views: a row at position 3 below one header gives 2.
                if (eventSerial > 0) {
                    // the list has headers, so the position of the
                    // row is adjusted by the header count
                    mCurCheckPosition = getListView().getPositionForView(v);
                    mCurCheckPosition = mCurCheckPosition - getListView().getHeaderViewsCount();
                    
                    Bundle b = new Bundle();
                    // These three styles go into the Bundle under this key and are handed to the
                    // listener together with the serial and position.
                    String[] defaultStyles = new String[]{
                  	    	DetailsDisplay.EStyle.HEADER.toString(),
                  	    	DetailsDisplay.EStyle.SCHEDULE.toString(),
                  	    	DetailsDisplay.EStyle.FEEDBACK.toString()
                    };
                    b.putStringArray("DynamicDetails_F.KEY_DETAILS_DISPLAY_STYLES_IN_ONLY", defaultStyles);

                    // always show the event
                    mOnEventSelectedListener.onEventSelected(eventSerial,
                                    mCurCheckPosition, b);
                }
            }
        }
    };

    protected void launchLoader() {
        getLoaderManager().restartLoader(LOADER_ADAPTER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> cursorLoader = null;

        switch (id) {
        // Only LOADER_ADAPTER is known; any other id returns null.
        case LOADER_ADAPTER:
            cursorLoader = getCursorLoader();
            break;

        default:
            break;
        }
        return cursorLoader;
    }

    private Loader<Cursor> getCursorLoader() {
        // completed tab?
        final boolean useFinished =
                (getTabType() == FeedbackList_Activity_Fragment.FeedbackTabType.COMPLETED);

        // get event serials with required feedback
        Integer[] attendedEventSerials =
                FeedbackAnswers.getEventSerialsWithRequiredFeedback(getApplicationContext(),
                        useFinished);

        // get cursor loader for events
        return Event.getEventsFromSerialsOrderByDateCursorLoader(getApplicationContext(),
                attendedEventSerials);
    }

    private FeedbackList_Activity_Fragment.FeedbackTabType getTabType() {
        if (mTabType == null) {
            // When there are no arguments or no tab key, the tab type defaults to PENDING.
            if (getArguments() != null
                    && getArguments().containsKey(
                            FeedbackList_Activity_Fragment.KEY_TAB_TYPE)) {
                mTabType =
                        (FeedbackList_Activity_Fragment.FeedbackTabType) getArguments()
                                .getSerializable(FeedbackList_Activity_Fragment.KEY_TAB_TYPE);
            } else {
                mTabType = FeedbackList_Activity_Fragment.FeedbackTabType.PENDING;
            }
        }

        return mTabType;
    }

}
