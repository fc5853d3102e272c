/*
 * Supplies the venue pieces of a generic category list: the venue_category table, a venue
 * placeholder icon, and a cursor loader from VenueCategory. The top filter serial is accepted but
 * not passed on to that loader.
 */
package com.selbero.azimov.fragments;

import android.graphics.drawable.Drawable;

import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;

/**
 * List of venue categories
 */
public class VenueCategoryList_F extends AbsCategoryList_F {

	@Override
	protected String getTableName() {
		return "venue_category";
	}

	@Override
	protected Drawable getDefaultIcon() {
		return ViewUtil.getPlaceholderDrawable(getApplicationContext(), ViewUtil.PLACEHOLDER_TYPE.VENUE);
	}

	@Override
	protected SqlCursorLoader getCursorLoader(int topFilterSerial,
			int categorySerial, String categoriesSaved, boolean addAllOption) {
		return VenueCategory.venueCategoriesCursorLoader(getActivity(), categorySerial, categoriesSaved, addAllOption);
	}
	
}
