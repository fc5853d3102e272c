package com.selbero.azimov;

import android.support.v4.app.Fragment;

import com.selbero.azimov.fragments.DirectMessageInbox_F;

/**
 * Used for displaying inbox for direct messages
 */
@Deprecated
public class DirectMessageInbox_Activity extends DualPane_Activity {

	@Override
	protected Fragment getFragmentLayout() {
		// Returns a new inbox fragment with no arguments on each call.
		return new DirectMessageInbox_F();
	}

}
