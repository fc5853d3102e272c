/*
 * Hosts a DataExtensionList_F in R.id.layout and passes the launch intent's extras to it as
 * arguments.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.DataExtensionList_F;

/**
 * The Class DataExtensionList_Activity.
 */
public class DataExtensionList_Activity extends Azimov_Activity {

	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		// Only on first creation; after recreation the fragment manager restores the fragment
		// together with its arguments.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentTransaction();

			final DataExtensionList_F contentFragment = new DataExtensionList_F();
			contentFragment.setArguments(getIntent().getExtras());

			ft.add(R.id.layout, contentFragment);
			ft.commit();
		}

	}

}
