/*
 * Lists map regions in a dialog and lets the user pick one. initDataset builds a RowAdapter with
 * no cursor, attaches it and starts loader 0. The loader callbacks swap the region cursor in when
 * it is loaded and out on reset. Each bound row shows the region name and subtitle. A click
 * broadcasts the row's serial locally under the MapExtended_F refresh action and then dismisses
 * the dialog.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.model.MapRegion;

/**
 * A dialog listing the visible map regions. Picking one broadcasts the map data changed intent
 * with its serial, on which MapExtended_F switches to that region, and dismisses the dialog.
 */
public class MapRegionsList_F extends AzimovListDialog_F implements LoaderManager.LoaderCallbacks<Cursor> {

    private RowAdapter mAdapter;

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        // The adapter starts with a null cursor, so rows appear only once onLoadFinished swaps one
        // in.
        mAdapter = new RowAdapter(getActivity(), null, null) {

            @Override
            protected int getLayoutResId(Cursor cursor) {
                return R.layout.row_1or2lines_details;
            }

            @Override
            public void bindView(View v, Context context, Cursor cursor) {
                super.bindView(v, context, cursor);
                // The serial is read during binding and captured by the click listener, because by
                // the time of a click the cursor has moved on to other rows.
                final long serial = cursor.getLong(0);
                // Rows of this shared layout have no thumbnail here, so the view is hidden rather
                // than left showing an old image.
                v.findViewById(R.id.thumbnail).setVisibility(View.GONE);
                ((TextView) v.findViewById(R.id.title)).setText(cursor.getString(
                        MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.name")));
                populateTextView((TextView) v.findViewById(R.id.subtitle), cursor.getString(
                        MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.subtitle")));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only receivers registered with LocalBroadcastManager for exactly this
                        // action see the intent, and they read the serial under this extra key.
                        Intent intent = new Intent("com.selbero.azimov.fragments.MapExtended_F.REFRESH_DATA_INTENT");
                        intent.putExtra("EXTRA_MAP_REGION_SERIAL", serial);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        dismiss();
                    }
                });
            }
        };
        setListAdapter(mAdapter);
        // initLoader with the same id reconnects to an existing loader after recreation instead of
        // starting a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return MapRegion.getMapRegionsCursorLoader(getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter lets go of the cursor the loader is about to drop, so no row binds from it
        // afterwards.
        mAdapter.swapCursor(null);
    }
}
