/*
 * Hosts the venue category list in an activity frame: getFragment builds a VenueCategoryList_F
 * carrying the host's argument bundle, and the class getters name the activities opened for nested
 * category lists and for venue lists.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selbero.azimov.VenueCategoryList_Activity;
import com.selbero.azimov.VenueList_Activity;

/**
 * Shows the venue category list fragment inside an activity
 */
public class VenueCategoryList_Activity_Fragment extends AbsCategoryList_Activity_Fragment {

	@Override
	protected String getTableName() {
		return "venue_category";
	}
	
	@Override
	protected Fragment getFragment() {
		Bundle b = getFragmentArgsBundle();
		
		Fragment f = new VenueCategoryList_F();
		f.setArguments(b);
		return f;
	}	
	
	@Override
	protected Class getCategoryListClass() {
		return VenueCategoryList_Activity.class;
	}
	
	@Override
	protected Class getListClass() {
		return VenueList_Activity.class;
	}	
}
