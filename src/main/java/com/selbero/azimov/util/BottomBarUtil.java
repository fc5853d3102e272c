package com.selbero.azimov.util;

import android.view.View;
import android.widget.LinearLayout;

import com.selbero.azimov.Controller;
import com.selbero.azimov.model.Theme;

/**
 * Utility for bottombar styling
 * 
 */
public class BottomBarUtil {
	
	
	// LOG TAG
	private static final String TAG = BottomBarUtil.class.toString();
	
	
	/**
	 * Styles the bottom bar
	 * 
	 * @param view
	 *            the bar
	 */
	public static void styleBottomBar(View view) {
		// SET BACKGROUND COLOR
		int resColor = Theme.getColor(Controller.getInstance(), "bottombar_bg");
		// The color comes from the theme key "bottombar_bg".
		view.setBackgroundColor(resColor);
		
	}
	
	
	/**
	 * Remove the view quick
	 * 
	 * @param tag
	 *            the tag of the view to remove
	 * @param barLayout
	 *            the bar containing the view
	 */
	public static void removeView(final Object tag, final LinearLayout barLayout) {
		// Only the first view with this tag is removed. A missing tag does nothing.
		View remove = barLayout.findViewWithTag(tag);
		if (remove != null) {
			// REMOVE THE VIEW
			barLayout.removeView(remove);
		}
	}
	
}
