package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.EventsFilters_F;

/**
 * The events filters as a screen of its own, on phones; tablets show EventsFilters_F as a dialog.
 */
public class EventsFilters_Activity extends Azimov_Activity {

	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentTransaction();
			ft.add(R.id.layout, new EventsFilters_F());
			ft.commit();
		}
	}
}
