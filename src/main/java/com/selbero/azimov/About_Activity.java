/*
 * Shows the About screen by placing a new About_F fragment into R.id.layout when the activity
 * first starts.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.About_F;

/**
 * The Class About_Activity.
 */
@Deprecated
public class About_Activity extends Azimov_Activity {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selbero.azimov.Azimov_Activity#onCreateActivity(android.os.Bundle)
	 */
	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		// On recreation the fragment manager restores the existing fragment, so adding one again
		// here would stack a duplicate.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentTransaction();
			ft.add(R.id.layout, new About_F());
			ft.commit();
		}

	}
}
