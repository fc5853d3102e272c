package com.selbero.azimov.view;

import android.util.SparseArray;
import android.view.View;

/**
 * Holds the views of a row by id, so binding does not search the row tree each time.
 */
public class ViewHolder {

	private final SparseArray<View> mViews = new SparseArray<View>();

	public void put(int id, View view) {
		mViews.put(id, view);
	}

	/**
	 * Null when the row has no view with that id.
	 */
	public View getView(int id) {
		return mViews.get(id);
	}
}
