/*
 * Pages through index entries filtered by a category serial and a top filter serial, both read
 * from the arguments when loader 0 is created. Each TopFilterChanged event delivered through the
 * Otto bus re-runs initLoader, so the list reloads with the current filters.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Schedule_Activity;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.Util;

/**
 * The Class IndexListPager_F.
 */
public class IndexListPager_F extends DualPaneIndexDetailsPager_F {

    /** The index category serial. */
    protected int mIndexCategorySerial = -1;

    /** The top filter serial. */
    protected int mTopFilter = -1;

    /**
     * On top filter changed.
     * 
     * @param topFilterChanged
     *            the top filter change event
     */
    @Subscribe
    public void onTopFilterChanged(Schedule_Activity.TopFilterChanged topFilterChanged) {
        initLoader();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.selbero.azimov.fragments.DualPaneIndexDetailsPager_F#onCreateLoader
     * (int, android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SqlCursorLoader loader = null;
        switch (id) {
        case 0:
            Bundle extras;
            // In tablet dual pane the filters come straight from the arguments. Otherwise they
            // come from a bundle nested under the calling-activity key.
            if (Util.isTabletDualPane(getActivity())) {
                extras = getArguments();
            } else {
                extras = getArguments().getBundle("com.selbero.azimov.model.Event.KEY_CALLING_ACTIVITY_ARGS");
            }

            if (extras != null) {
                // A missing key leaves the value from an earlier load in place instead of
                // resetting it to -1.
                if (extras.containsKey(Category.KEY_SERIAL)) {
                    mIndexCategorySerial = extras.getInt(Category.KEY_SERIAL);
                }
                if (extras.containsKey("com.selbero.azimov.model.TopFilter.KEY_SERIAL")) {
                    mTopFilter = extras.getInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL");
                }
            }
            // Rows are sorted by sort_order, then by last name and then by name, both compared
            // without regard to case.
            loader = Index.indexesCursorLoader(getActivity(), mIndexCategorySerial, mTopFilter, "sort_order",
                    "name_last COLLATE NOCASE", "name COLLATE NOCASE");
            break;
        }

        // Any loader id other than 0 returns null.
        return loader;
    }

}
