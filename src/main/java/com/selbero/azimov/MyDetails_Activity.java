/*
 * Shows MyDetails_F in the layout container, handing it the launching intent's extras as its
 * arguments.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.MyDetails_F;

/**
 * MyDetails Activity
 */
public class MyDetails_Activity extends Azimov_Activity {

	/** {@inheritDoc} */
	public void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getFragmentTransaction();
            MyDetails_F contentFragment = new MyDetails_F();
            contentFragment.setArguments(getIntent().getExtras());
            ft.add(R.id.layout, contentFragment);
            ft.commit();
        }
	}
}
