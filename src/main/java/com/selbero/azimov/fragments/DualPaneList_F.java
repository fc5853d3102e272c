package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.support.v4.content.Loader;
import android.widget.ListView;

import com.selbero.azimov.adapter.RowAdapter;

/**
 * List side of the dual pane. It keeps a single checked row in step with the details pager.
 */
public abstract class DualPaneList_F extends ListWithAdBanners_F {

	protected RowAdapter mAdapter;
	protected int mCurCheckPosition = ListView.INVALID_POSITION;

	/**
	 * Helper method to highlight a row selected in the list
	 * 
	 * @param position
	 */
	public void highlightRowFromList(int position) {
		// Header views count as list positions. For example, position 2 with one header checks row
		// 3.
		highlightListViewRow(position + getListView().getHeaderViewsCount());
	}

	/**
	 * Helper method to highlight a row received on pager scroll
	 * 
	 * @param position
	 */
	public void highlightRowFromPager(int position) {
		highlightListViewRow(position + getListView().getHeaderViewsCount());
	}

	/**
	 * Highlights the row and scrolls to it if necessary
	 * 
	 * @param position
	 */
	public void highlightListViewRow(int position) {

		// A negative position keeps the last checked row, so the previous selection is highlighted
		// again.
		if (position >= 0) {
			mCurCheckPosition = position;
		}

		// highlight the row and scroll if necessary
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setItemChecked(mCurCheckPosition, true);

		// do we need to scroll?
		if (mCurCheckPosition <= getListView().getFirstVisiblePosition()
				|| mCurCheckPosition >= getListView()
						.getLastVisiblePosition()) {
			// Scrolls when the row sits at or beyond either visible edge, so a partly shown edge
			// row is brought fully into view.
			getListView().smoothScrollToPosition(mCurCheckPosition);
		}
	}

	public void clearListChoices() {
		getListView().clearChoices();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		super.onLoadFinished(loader, cursor);

		if (mAdapter != null) {
			mAdapter.swapCursor(cursor);
			// Anything that depends on the fetched data must be called from
			// here.
			if (isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		// avoid loader exceptions on activity is going to be destroyed
		if (getActivity() == null || getActivity().isFinishing())
			return;

		// Skipped when the activity is gone or finishing.
		mAdapter.swapCursor(null);
	}

}
