/*
 * Pages through top-level venues, reading an optional category serial from the arguments when
 * loader 0 is created.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.SqlCursorLoader;

/**
 * Pager of top-level venues, optionally filtered by venue category.
 */
public class VenueListPager_F extends DualPaneVenueDetailsPager_F {

	/**
	 * Stays -1 unless the arguments carry a category serial.
	 */
	protected int mVenueCategorySerial = -1;
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		SqlCursorLoader cursor = null;
        // Only loader id 0 is handled; any other id returns null.
        switch (id) {
        case 0:
        	Bundle b = getArguments();
        	if(b != null && b.containsKey(Category.KEY_SERIAL)) {
        		mVenueCategorySerial = b.getInt(Category.KEY_SERIAL);
        	}
        	
        	cursor = Venue.getTopLevelVenuesCursorLoader(getActivity(), mVenueCategorySerial);
		}

        return cursor;
	}	
}
