package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.PlacesFilters_F;

/**
 * The places filters as a screen of its own, on phones; tablets show PlacesFilters_F as a dialog.
 */
public class PlacesFilters_Activity extends Azimov_Activity {

	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentTransaction();
			ft.add(R.id.layout, new PlacesFilters_F());
			ft.commit();
		}
	}
}
