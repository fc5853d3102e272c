/*
 * Screen holding the search list of the multi-event picker. On first creation it adds
 * MultiEventSearchList_F to R.id.layout; after a restore, the fragment manager brings back the
 * saved one.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.MultiEventSearchList_F;

/**
 * Search over the cached events of the multi-event picker.
 */
public class MultiEventPickerSearch_Activity extends MultiEventPicker_Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentTransaction();
			ft.add(R.id.layout, new MultiEventSearchList_F());
			ft.commit();
		}
	}
}
