/*
 * Supplies a new InviteFriends_F as the content of the navigation activity.
 */
package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

/**
 * Parent activity for InviteFriends_F
 */
public class InviteFriends_Activity_Fragment extends Navigation_Activity_Fragment {

	@Override
	protected Fragment getFragment() {
		return new InviteFriends_F();
	}

}
