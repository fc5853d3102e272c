/*
 * Dialog that lists exhibitors loaded through a cursor loader, one title per row. Tapping a row
 * posts an OnExhibitorSelected event with that row's serial on the app's event bus, then runs the
 * adapter's click listener, which dismisses the dialog.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.SqlCursorLoader;

public class ExhibitorsList_F extends AzimovListDialog_F implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final int LOADER_ADAPTER = 0;
	private ExhibitorsAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Padding values are raw pixels, not dp.
        getListView().setPadding(10, 10, 10, 10);
    }

	@SuppressWarnings("unchecked")
	@Override
	protected void initDataset(Bundle savedInstanceState) {
		MergeAdapter adapter = new MergeAdapter();

		getDialog().setTitle(R.string.icebreakergame_selectexhibitor);

		// The adapter starts with no cursor; rows appear once onLoadFinished swaps in the loaded
		// cursor.
		mAdapter = new ExhibitorsAdapter(getActivity(), null, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
		adapter.addAdapter(mAdapter);

		setListAdapter(adapter);

		// Start loading the data for the adapter
		getLoaderManager().initLoader(LOADER_ADAPTER, null, this);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		SqlCursorLoader loader;
		switch (id) {
		case LOADER_ADAPTER:
			loader = Index.getExhibitorsForIBGameCursorLoader(getApplicationContext());
			break;
		default:
			loader = null;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor replaces the adapter's cursor with the newly loaded one.
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// nothing to do
	}
	
	/**
	 * Bus event carrying the serial of the tapped exhibitor row.
	 */
	public static class OnExhibitorSelected {
		public OnExhibitorSelected(int s) {
			serial = s;
		}

		public int serial;
	}

	public class ExhibitorsAdapter extends RowAdapter {

	        public ExhibitorsAdapter(Context context, Cursor cursor, View.OnClickListener itemClickListener) {
	            super(context, cursor, itemClickListener);
	        }

	        @Override
	        protected int getLayoutResId(Cursor cursor) {
	        	return R.layout.row_1or2lines_details;
	        }

	        @Override
	        public void bindView(View v, Context context, Cursor cursor) {
	        	// Column 0 holds the exhibitor serial and column 1 the name shown as the title;
	        	// the row layout's thumbnail is hidden.
	        	final int serial = cursor.getInt(0);
	        	v.findViewById(R.id.thumbnail).setVisibility(View.GONE);
	            String cName = cursor.getString(1);
				TextView title = (TextView) v.findViewById(R.id.title);
	            title.setText(cName);
	            v.setOnClickListener(getOnItemClickListener(serial));
	        }
	        
	        private View.OnClickListener getOnItemClickListener(final int serial) {
	            return new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	// The event is posted before the click listener runs, so subscribers get
	                	// the selection before the dialog is dismissed.
	                	BusProvider.getInstance().post(new OnExhibitorSelected(serial));
	                	mItemClickListener.onClick(v);
	                }
	            };
	        }

	    }

}
