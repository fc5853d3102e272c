/*
 * Supplies a new LeadList_F as this navigation activity's hosted fragment.
 */
package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

public class LeadList_Activity_Fragment extends Navigation_Activity_Fragment {

	@Override
	protected Fragment getFragment() {
		return new LeadList_F();
	}

}
