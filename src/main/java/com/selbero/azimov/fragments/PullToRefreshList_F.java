/*
 * Base list for cursor-backed rows with an empty-message row beneath, plus pull-to-refresh that
 * asks the subclass to fetch new data. initDataset merges the adapters, hides the list, wires the
 * refresh listener and starts loader 0. onLoadFinished then swaps the cursor in, toggles the empty
 * row and shows the list. On resume, after a delay, the view is set to refreshing when the network
 * is up. Subclasses supply the row adapter, pull mode, layout, refresh work and empty message.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.EmptyViewAdapter;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;

/**
 * The abstract pull-refresh list
 */
public abstract class PullToRefreshList_F extends AzimovListDialog_F implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created in initDataset; until then it is null, which toggleEmptyView checks.
     */
    protected EmptyViewAdapter mEmptyViewAdapter;
    private RowAdapter mAdapter;

    /**
     * If {@literal true} {@code #register} in BusProvider.onResume()
     *
     * @return {@literal true} if using the bus provider
     */
    @Override
    public boolean registerBusProviderOnResumeOnPause() {
        // Tells the base class to register with the bus on resume and unregister on pause.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain pull_to_refresh_list, which getPullToRefreshView looks up.
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        MergeAdapter mergeAdapter = new MergeAdapter();

        mAdapter = getAdapter();
        mergeAdapter.addAdapter(mAdapter);
        mEmptyViewAdapter = getEmptyView();
        // Starts hidden, so the empty message shows only after a load returns no rows.
        mEmptyViewAdapter.hide();
        mergeAdapter.addAdapter(mEmptyViewAdapter);

        setListAdapter(mergeAdapter);
        // The list stays hidden until onLoadFinished calls setListShown(true).
        setListShown(false);
        final PullToRefreshListView pullToRefreshView = getPullToRefreshView();
        pullToRefreshView.setMode(getPullMode());
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // onFinish may be called off the UI thread, so completion is posted to it. The
                // success flag is ignored, so the spinner stops after a failed refresh too.
                refreshData(new OnFinishListener() {
                    @Override
                    public void onFinish(final Boolean success) {
                        Util.runOnUiThread(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                // Call onRefreshComplete when the list has been refreshed.
                                pullToRefreshView.onRefreshComplete();
                            }
                        });
                    }
                });
            }
        });

        // Started last, because onLoadFinished needs mAdapter and mEmptyViewAdapter to exist.
        launchLoader();
    }

    /**
     * The adapter to use as main dataset
     *
     * @return the adapter
     */
    abstract protected RowAdapter getAdapter();

    /**
     * The mode to put in pull-to-refresh mode
     *
     * @return the mode
     */
    abstract protected PullToRefreshBase.Mode getPullMode();

    /**
     * The layout to load
     *
     * @return the layout
     */
    abstract protected int getLayoutResId();

    /**
     * request the data to be refreshed.
     * @param handler the handler
     */
    abstract protected void refreshData(final OnFinishListener handler);

    /**
     * The empty view
     *
     * @return the view when it is empty
     */
    protected EmptyViewAdapter getEmptyView() {
        return new EmptyViewAdapter(getString(getEmptyMessageResId()));
    }

    /**
     * The message resource for empty view
     *
     * @return the resource ID
     */
    abstract protected int getEmptyMessageResId();

    @Override
    public ListView getListView() {
        // Base list helpers act on the ListView inside the pull-to-refresh wrapper.
        return getPullToRefreshView().getRefreshableView();
    }

    protected PullToRefreshListView getPullToRefreshView() {
        return (PullToRefreshListView) getView().findViewById(R.id.pull_to_refresh_list);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Force the data refresh when resuming
        getPullToRefreshView().postDelayed(new Runnable() {
            public void run() {
                if (!isRemoving()) {
                    try {
                        PullToRefreshList_F.this.refreshList();
                    } catch (Exception e) {
                        Logger.e(PullToRefreshList_F.class.getSimpleName(), "Error while refreshing List on resume", e);
                    }
                }
            }
        }, 500);
    }

    /**
     * Request the refresh if network available
     */
    protected void refreshList() {
        // When offline, resuming leaves the list as loaded and shows no spinner.
        if (NetworkUtil.isInternetConnected(getApplicationContext())) {
            getPullToRefreshView().setRefreshing(true);
        }
    }

    /**
     * Launch the loader.
     */
    protected void launchLoader() {
        // Always loader id 0; restartLoader discards a previous query.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
        toggleEmptyView(cursor);

        setListShown(true);
    }

    private void toggleEmptyView(Cursor data) {
        // A null cursor and a cursor with no rows both count as empty.
        boolean isDataEmpty = (data == null || data.getCount() <= 0);
        if (isDataEmpty) {
            if (mEmptyViewAdapter != null) {
                mEmptyViewAdapter.show();
            }
        } else {
            if (mEmptyViewAdapter != null) {
                mEmptyViewAdapter.hide();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

}
