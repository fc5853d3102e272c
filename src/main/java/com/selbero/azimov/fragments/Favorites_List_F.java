package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.Loader;
import android.view.View;

import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.SqlCursorLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for favourite lists backed by one cursor loader with id LOADER_ADAPTER; subclasses supply
 * the query through getCursorLoader.
 */
public abstract class Favorites_List_F extends DualPaneList_F {

	// delay before removing the row in milli seconds
	// if the max favorite degree of the app is at higher level
	protected static final int LOADER_ADAPTER = 0;
	public static final int DELAY_UNFAVORITE_MILLI = 1000;

	// handler and delayed runnable related tasks
	private Handler mHandler;
	/**
	 * Keyed by object serial, so a later event for the same serial can cancel a removal still
	 * waiting. Entries are only replaced, never removed after running.
	 */
	private Map<Long, Runnable> mRemoveRowTasks = new HashMap<Long, Runnable>();

	/**
	 * By default this activity supports that it handles one type of favourite
	 * objects.
	 * 
	 * Subclass can override this behavior.
	 * */
	protected void onFavoriteChanged(UserData.OnFavoriteChanged event) {
		// clear pending posts as we handle them all here
		if (mHandler != null && mRemoveRowTasks != null) {
			// Cancel any removal still pending for this serial first, so re-favouriting within the
			// delay keeps the row.
			if (mRemoveRowTasks.containsKey(event.objectSerial)) {
				mHandler.removeCallbacks(mRemoveRowTasks.get(event.objectSerial));
			}
		}

		// if removed from favorites
		if (event.favoriteStatus == 0) {
			// remove row now or later?
			Runnable removeRowTask = new Runnable() {

				@Override
				public void run() {
					// remove row now - find the row
					int firstRow = getListView().getFirstVisiblePosition();
					int lastRow = getListView().getLastVisiblePosition();
					// count is one less than the number of visible rows, hence the <= below. For
					// example, first 3 and last 7 give count 4 and children 0 to 4.
					int count = lastRow - firstRow;
					for (int i = 0; i <= count; i++) {
						// get the holder
						View v = getListView().getChildAt(i);
						if (v != null) {
							// get the view tag
							Object viewTag = v.getTag();
							if (viewTag != null) {
								// remove it?
								boolean remove = viewTag instanceof Integer
										&& (new Long((Integer) viewTag)).equals(event.objectSerial);

								// Row tags may be Integer or Long; both are compared to
								// objectSerial as Long.
								boolean removeLong = viewTag instanceof Long
										&& (new Long(((Long) viewTag).longValue())).equals(event.objectSerial);

								// One match reloads the whole list, so the loop stops. If the row
								// is not visible, nothing is reloaded.
								if (remove || removeLong) {
									// refresh list
									refreshListAfterFavoriteChanged();

									// break loop
									break;
								}
							}
						}
					}
				}
			};

			// more then two degrees of favorite?
			if (UserData.getMaxFavoriteDegree() > 2) {
				if (mHandler == null) {
					mHandler = new Handler();
				}
				// Only apps with more than two favourite degrees delay removal, by
				// DELAY_UNFAVORITE_MILLI (1000 ms).
				mRemoveRowTasks.put(event.objectSerial, removeRowTask);
				mHandler.postDelayed(removeRowTask, DELAY_UNFAVORITE_MILLI);
			} else {
				// remove immediately
				removeRowTask.run();
			}
		} else if (hashCode() != event.fragmentHashCode) {
			// refresh list if some other fragment has changed a favorite
			// if the change has been applied by this activity
			// no change is need

			// were a favorite added?
			if (event.favoriteStatus == 1) {
				// An added favourite needs a new query because the row is new. A degree change
				// only needs a redraw.
				refreshListAfterFavoriteChanged();
			} else {
				// some degree changed
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * This callback can be used to do custom operation after a favorite state
	 * has been changed
	 * */
	protected void refreshListAfterFavoriteChanged() {
		launchLoader();
	}

	@Override
	public void initDataset() {
		super.initDataset();
	}

	protected void launchLoader() {
		getLoaderManager().restartLoader(LOADER_ADAPTER, null, this);
	}

	protected abstract SqlCursorLoader getCursorLoader();

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		SqlCursorLoader cursorLoader = null;

		switch (id) {
		case LOADER_ADAPTER:
			cursorLoader = getCursorLoader();
			break;

		default:
			break;
		}
		return cursorLoader;
	}

	@Override
	public boolean registerBusProviderOnCreateOnDestroy() {
		return true;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onDestroyView() {
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		mRemoveRowTasks.clear();
		super.onDestroyView();
	}

	@Override
	protected void initGA() {
		mGAPageUri = Model.getPid(getActivity()) + "/" + ((Azimov_Activity) getActivity()).getAzimovTitle();

	}

}
