package com.selbero.azimov.interfaces;

/**
 * Called when an event category is selected.
 */
public interface OnEventCategorySelectedListener {

	public void onEventCategorySelected(long categoryId);

}
