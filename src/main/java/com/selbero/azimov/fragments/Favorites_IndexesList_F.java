/*
 * Lists the favorited indexes as one tab of the favorites pager, loaded by a cursor filtered by
 * the tab's "type" argument and shown with subtitles and automatic section headers. Row clicks go
 * to the parent fragment, which must implement OnIndexSelectedListener.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.IndexWithSubtitlesAdapter;
import com.selbero.azimov.interfaces.OnIndexSelectedListener;
import com.selbero.azimov.model.userData.IndexFavorites;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.SqlCursorLoader;

public class Favorites_IndexesList_F extends Favorites_List_F {

    /**
     * The callback interface which the parent should implement
     */
    private OnIndexSelectedListener mOnIndexSelectedListener;

    @Override
    @Subscribe
    public void onFavoriteChanged(UserData.OnFavoriteChanged event) {

        // make sure it's for the right type
        if (event.objectType.equals("event_type")) {
            // Only changes whose object type is "event_type" reach the base handler.
            super.onFavoriteChanged(event);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Make sure that the parent fragment has implemented the callback interface
        try {
            mOnIndexSelectedListener = (OnIndexSelectedListener) getParentFragment();
        } catch (Exception e) {
            throw new ClassCastException(getParentFragment().getClass().getName() + " must implement OnIndexSelectedListener");
        }
    }



    @Override
    protected SqlCursorLoader getCursorLoader() {
        Bundle bundle = getArguments();
        // Unlike the attendee list, arguments are required here; FavoritesTabsPagerAdapter.getItem
        // sets them for every tab.
        String [] types = bundle.getStringArray("type");
        return IndexFavorites.getIndexesCursorLoader(getActivity(), types);
    }

    @Override
    public void initDataset() {
        super.initDataset();

        initGA();

        mAdapter = new IndexWithSubtitlesAdapter(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mOnIndexSelectedListener != null) {
                    // The row tag must hold a Long serial; a serial of zero or less is ignored.
                    long indexSerial = (Long) v.getTag();
                    if (indexSerial > 0) {

                        // Set the listview selection to the clicked index
                        mCurCheckPosition = getListView().getPositionForView(v);
                        // Subtracting header rows turns the list position into an index within the
                        // data, e.g. position 4 with one header gives 3.
                        mCurCheckPosition -= getListView().getHeaderViewsCount();

                        // Notify the parent fragment
                        mOnIndexSelectedListener.onIndexSelected(indexSerial, mCurCheckPosition);
                    }
                }
            }
        }, mGAPageUri);

        ((IndexWithSubtitlesAdapter) mAdapter).setShowAutoHeader(true);
        setEmptyText(getString(R.string.no_favorites));
        mMergeAdapter.addAdapter(mAdapter);
        // The list stays hidden until the loader launched next delivers its data.
        setListShown(false);
        launchLoader();

    }

}
