/*
 * Shows a category's cached pids as two sections, upcoming then previous, inside one merge
 * adapter. customizeAdapters must run first, since loadCatalogFromCache swaps new cursors into
 * both adapters and then sets the load state from their counts.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.model.baseDb.CachePidTable;

/**
 * Multi event picker fragment with category + sort by date.
 *
 */
public class MultiEventPickerCategorySortByDate_F extends MultiEventPickerCategory_F {

	protected PidCursorAdapter mPidAdapterUpcoming;
	protected PidCursorAdapter mPidAdapterPrevious;

	@Override
	public void customizeAdapters(Context context, final MergeAdapter mergeAdapter) {
		// Both adapters start with a null cursor and get data only when loadCatalogFromCache runs.
		mPidAdapterUpcoming = new PidCursorAdapter(context, R.layout.row_2lines,
				getString(R.string.multievent_picker_upcoming_events), null, onPidClickListener) ;
		mPidAdapterPrevious = new PidCursorAdapter(context, R.layout.row_2lines,
				getString(R.string.multievent_picker_previous_events), null, onPidClickListener) ;

		// The order of addAdapter calls puts the upcoming section above the previous one.
		mergeAdapter.addAdapter(mPidAdapterUpcoming);
		mergeAdapter.addAdapter(mPidAdapterPrevious);
	}

	@Override
	public void loadCatalogFromCache(Context context) {
		if( isDetached() ) return;
		
		Cursor PidCursorUpcoming = CachePidTable.getInstance(context)
				.getCachedPidsPerCategoryUpcoming(mCategoryId, mSort);
		mPidAdapterUpcoming.changeCursor(PidCursorUpcoming);

		Cursor pidCursorPrevious = CachePidTable.getInstance(context)
				.getCachedPidsPerCategoryPrevious(mCategoryId, mSort);
		mPidAdapterPrevious.changeCursor(pidCursorPrevious);

		// EMPTY only when both sections have no rows; one non-empty section gives SUCCESS.
		if (mPidAdapterUpcoming.getCount() <= 0 && mPidAdapterPrevious.getCount() <= 0) {
			mLoadState = State.EMPTY;
			updateStatusIndicator();
		} else {
			mLoadState = State.SUCCESS;
			updateStatusIndicator();
		}
	}
}
