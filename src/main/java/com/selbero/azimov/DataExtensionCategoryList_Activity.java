/*
 * Hosts a DataExtensionCategoryList_F in R.id.layout, handing it the launch intent's extras as its
 * arguments.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.DataExtensionCategoryList_F;

public class DataExtensionCategoryList_Activity extends Azimov_Activity {

	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		// Only on first creation; after recreation the fragment manager restores the fragment
		// together with its arguments.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentTransaction();

			final DataExtensionCategoryList_F contentFragment = new DataExtensionCategoryList_F();
			contentFragment.setArguments(getIntent().getExtras());

			ft.add(R.id.layout, contentFragment);
			ft.commit();
		}

	}

}
