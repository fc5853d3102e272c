/*
 * Lists direct-message conversations through a loader with id 0. A merged list puts an empty-state
 * row after the message rows. The loader is restarted when a conversation is marked read or new
 * messages are synced. Setup hides the list until the first load, starts the query and, when
 * online, asks for a sync.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.DirectMessageInboxAdapter;
import com.selbero.azimov.adapter.EmptyViewAdapter;
import com.selbero.azimov.model.userData.DirectMessages;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.util.NetworkUtil;

public class DirectMessageInbox_F extends AzimovList_F {

    private DirectMessageInboxAdapter mDirectMessageAdapter;
    private EmptyViewAdapter mEmptyViewAdapter;

    @Override
    public boolean registerBusProviderOnCreateOnDestroy() {
        return true;
    };
    
    @Subscribe
    public void onDirectMessageThreadRead(AttendeeMessagingApi.OnDirectMessageConversationRead event) {
        launchLoader();
    }
    
    @Subscribe
    public void onNewDirectMessageReceived(AttendeeMessagingApi.OnNewDirectMessagesSynced event) {
        launchLoader();
    }

    @Override
    protected void initDataset() {

    	AttendeeApi.getInstance().attachDB(getActivity(), true);

        // MergeAdapter stacks the message rows and then the empty-state row in one list.
        MergeAdapter adapter = new MergeAdapter();
        mDirectMessageAdapter = new DirectMessageInboxAdapter(this);
        adapter.addAdapter(mDirectMessageAdapter);
        
        mEmptyViewAdapter = new EmptyViewAdapter(getString(R.string.attendee_direct_message_empty));
        // The empty row stays hidden until a load result decides whether it should show.
        mEmptyViewAdapter.hide();
        adapter.addAdapter(mEmptyViewAdapter);
        
        setListAdapter(adapter);
        // The list is hidden until onLoadFinished shows it.
        setListShown(false);

        launchLoader();

        if (NetworkUtil.isInternetConnected(getApplicationContext())) {
            // No completion callback is passed to this sync.
            AttendeeMessagingApi.getInstance().syncDirectMessages(getApplicationContext(), null);
        }
    }
    
    private void launchLoader() {
        // restartLoader throws away the current loader for id 0 and queries again, so each event
        // leads to a fresh read.
        getLoaderManager().restartLoader(0, null, this);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        return DirectMessages.getDirectMessagesInbox(getApplicationContext());
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        mDirectMessageAdapter.swapCursor(data);
        
        toggleEmptyView(data);
        setListShown(true);
    }
    
    private void toggleEmptyView(Cursor data) {
        // A null cursor or a count of 0 shows the empty row; the adapter null checks cover calls
        // made before initDataset.
        if(data != null && data.getCount() > 0) {
            if(mEmptyViewAdapter != null)
                mEmptyViewAdapter.hide();
        }else {
            if(mEmptyViewAdapter != null)
                mEmptyViewAdapter.show();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}
}
