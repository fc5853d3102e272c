package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.util.SqlCursorLoader;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Restarts the loaders for every new search text. Analytics are sent only for text that stays
 * unchanged for GA_DELAY_SEC seconds.
 */
abstract public class AbsSearchList_F extends AzimovList_F {

	// delay for Google analytics
	private int GA_DELAY_SEC = 2;
	private Timer mTimer;
	private String mSearchText = null;

	protected static final String LOADER_ARG_TEXT = "com.selbero.azimov.fragments.Se.LOADER_ARG_TEXT";

	public static class SearchTextAvailable {
		public String mText;

		public SearchTextAvailable(String text) {
			super();
			mText = text;
		}

	}

	protected void onSearchTextAvailableAbs(SearchTextAvailable searchEvent) {

		final String text = searchEvent.mText;

		// The same text twice in a row is ignored. The text must not be null.
		if (!text.equals(mSearchText)) {

			// cache text
			mSearchText = text;
			searchText(text);
		}
	}

	@Override
	public boolean registerBusProviderOnCreateOnDestroy() {
		return true;
	}

	abstract public void onSearchTextAvailable(
			final SearchTextAvailable searchEvent);

	protected abstract void initMergeAdapter(MergeAdapter adapter);

	protected abstract int getMinSearchChars();

	/**
	 * Method to create necessary Loader to run query. This will be used when
	 * you have a new text to pass as a query.
	 */
	protected abstract SqlCursorLoader createLoader(int id, String text);

	protected abstract void restartLoaders(Bundle args);

	/**
	 * Initialize the list view with an empty merge adapter, to which subclasses
	 * should add their own adapters as needed. Subclasses must also run
	 * restartLoader() to load results
	 */
	@Override
	protected void initDataset() {

		// init GA
		initGA();

		MergeAdapter adapter = new MergeAdapter();
		initMergeAdapter(adapter);

		getListView().setAdapter(adapter);
		setEmptyText(getString(R.string.no_result_found));
		setListShown(true);

		hideActivityIndicator();
	}

	public void searchText(String text) {
		// Text shorter than getMinSearchChars() after trimming is sent to the loaders as a null
		// query and is not tracked.
		if (text.trim().length() < getMinSearchChars()) {

			// cancel any invokation of GA right now
			if (mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
			}
			text = null;

		} else {

			final String searchText = text;

			// Cancelling the previous timer restarts the wait. With 2 seconds, only text left
			// alone for 2000 ms is tracked.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
			}

			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// actual google analytics call
					GATrackEvent("Search", searchText, 0);
				}
			}, GA_DELAY_SEC * 1000);
		}

		// run query
		Bundle args = new Bundle();
		args.putString(LOADER_ARG_TEXT, text);
		restartLoaders(args);
	}

	// For headers of adapters
	protected String getHeaderTitle(int count, String headerType) {
		final String x_results = getResources().getQuantityString(
				R.plurals.x_results, count, count);
		final String in = this.getString(R.string.search_in);
		return (x_results + in + headerType).toUpperCase();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Update UI
		showActivityIndicator();

		// Build CursorLoader object
		final String text = args.getString(LOADER_ARG_TEXT);

		return createLoader(id, text);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
		// call super
		super.onLoadFinished(cursorLoader, data);

		// hide indicator
		hideActivityIndicator();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		hideActivityIndicator();
	}

	@Override
	public void onDestroyView() {
		// Stops pending tracking once the view is gone.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}

		super.onDestroyView();
	}

}
