/*
 * Narrows the search list to index entries. Only the index adapters are added, with one per index
 * group. The inherited createLoader and onLoadFinished map loader ids from 300 upward back to
 * those groups.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;

/**
 * Search list that only shows index entries.
 */
public class Search_IndexList_F extends Search_List_F {
    /**
     * Empty so no listener casts are made on the parent fragment.
     */
    @Override
    protected void onSearchListAttach() {

    }

    @Override
    protected void initMergeAdapter(MergeAdapter mergeAdapter) {
        initIndexSearch(mergeAdapter);

        getView().setBackgroundColor(getResources().getColor(R.color.default_main_bg));
    }

    @Override
    @Subscribe
    public void onSearchTextAvailable(SearchTextAvailable event) {
        onSearchTextAvailableAbs(event);
    }

    @Override
    protected void restartLoaders(Bundle b) {
        // one loader for each group
        for (int i = 0; i < mIndexesGroupNames.length; i++) {
            // With three group names this restarts loaders 300, 301 and 302; with no groups only
            // 300 runs.
            getLoaderManager().restartLoader(LOADER_INDEXES_ADAPTER + i, b, this);
        }
    }

}
