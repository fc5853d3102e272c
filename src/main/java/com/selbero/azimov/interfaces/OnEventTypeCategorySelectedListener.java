package com.selbero.azimov.interfaces;

/**
 * Called when an event type category is selected.
 */
public interface OnEventTypeCategorySelectedListener {

	public void onEventTypeCategorySelected(long typeId);

}
