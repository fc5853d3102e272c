package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.model.baseDb.CachePidCategoryTable;
import com.selbero.azimov.model.baseDb.CachePidTable;

/**
 * Simple fragment implementing a view showing a list of cached events associated
 * with a category, optionally sorted.
 * 
 * Expects a EXTRA_CATEGORY integer bundle extra representing the category ID
 * and an optional EXTRA_SORT serializable extra.
 *
 */
public class MultiEventPickerCategory_F extends AbsMultiEventPicker_F {

	/**
	 * Bundle extra representing the category to load. 
	 */
	public static final String EXTRA_CATEGORY = "EXTRA_CATEGORY";
	/**
	 * Holds a CachePidTable.SORT value; init keeps only its column name.
	 */
	public static final String EXTRA_SORT = "EXTRA_SORT";
	
	/**
	 * The category to load.
	 */
	protected int mCategoryId = -1;
	/**
	 * Passed unchanged as the sort argument of getCachedPidsPerCategory; stays empty when no
	 * EXTRA_SORT is given.
	 */
	protected String mSort = "";

	/**
	 * Adapter used to show the pids for a specific category.
	 */
	protected AbsMultiEventPicker_F.PidCursorAdapter mCategoryPidCursorAdapter;

	@Override
	protected void init() {
		super.init();
		Bundle args = getArguments();
		// Defaults are replaced only for keys present. Arguments must be set, otherwise
		// getArguments() returns null and this throws.
		if (args.containsKey(EXTRA_CATEGORY))
			mCategoryId = args.getInt(EXTRA_CATEGORY);
		if (args.containsKey(EXTRA_SORT))
			mSort = ((CachePidTable.SORT) args.getSerializable(EXTRA_SORT)).getColomnName();
	}
	
	@Override
	public void customizeAdapters(Context context, MergeAdapter adapter) {
		final CachePidCategoryTable cpc = CachePidCategoryTable.getInstance(context);
		// The category name becomes this section's header text.
		final String categoryName = cpc.getCategoryNameById(mCategoryId);
		
		mCategoryPidCursorAdapter = new PidCursorAdapter(context,R.layout.row_2lines, categoryName, null , onPidClickListener);
		adapter.addAdapter(mCategoryPidCursorAdapter);
	}

	@Override
	protected void downloadCatalog(String url) {
		// Events are read from the cache tables only.
	}

	@Override
	public void loadCatalogFromCache(Context context) {
		if(isDetached()) return;
		final Cursor c = CachePidTable.getInstance(context).getCachedPidsPerCategory(mCategoryId, mSort);
		mCategoryPidCursorAdapter.changeCursor(c);

		// A zero-row cursor shows the EMPTY state instead of an empty list.
		if (c.getCount() <= 0) {
			mLoadState = State.EMPTY;
			updateStatusIndicator();
		} else {
			mLoadState = State.SUCCESS;
			updateStatusIndicator();
		}
	}

	@Override
	public void refreshCache(Context context, String responseString) {
		// refreshing category catalogs is not supported
	}
	
}
