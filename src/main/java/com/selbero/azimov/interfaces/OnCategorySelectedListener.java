package com.selbero.azimov.interfaces;

/**
 * Called when a category row is selected.
 */
public interface OnCategorySelectedListener {

	public void onCategorySelected(long serial, boolean allEventsInParent);

}
