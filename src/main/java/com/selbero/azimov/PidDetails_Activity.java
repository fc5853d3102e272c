package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.PidDetails_F;

/**
 * Details of one event of the multi-event picker (extra PidDetails_F.EXTRA_PID_OBJ). Launching it
 * is handled by MultiEventPicker_Activity.onLaunchPid.
 */
public class PidDetails_Activity extends MultiEventPicker_Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentTransaction();
			PidDetails_F fragment = new PidDetails_F();
			fragment.setArguments(getIntent().getExtras());
			ft.add(R.id.layout, fragment);
			ft.commit();
		}
	}
}
