/*
 * Dual-pane activity whose base class asks it for two fragments: a VenueList_F for the list pane
 * and, when enabled, a VenueListPager_F for details, each given the activity's argument bundle.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selbero.azimov.fragments.VenueListPager_F;
import com.selbero.azimov.fragments.VenueList_F;

/**
 * Dual pane activity to show the list of venues
 */
@Deprecated
public class VenueList_Activity extends DualPane_Activity {

    public static final String TAG = "VenueList_Activity";
    
	@Override
	protected Fragment getFragmentLayout() {
		Bundle args = getActivityArgsBundle();

		VenueList_F f = new VenueList_F();
		f.setArguments(args);
		return f;
	}
	
	@Override
	protected Fragment getDetailsFragment() {
		
		Fragment f = null;
		
		// The setting defaults to true; when it is false this returns null, and DualPane_Activity
		// decides how a null details fragment is handled.
		if(Settings.getBoolean("CONFIG_use_details_pager", true)){
	        Bundle args = getActivityArgsBundle();
			f = new VenueListPager_F();
			f.setArguments(args);
		}
		
		return f;
	}
	    
}
