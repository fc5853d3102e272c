package com.selbero.azimov.interfaces;

/**
 * Called when another tab is selected.
 */
public interface OnTabsChangedListener {

	public void onTabsChanged(int position);

}
