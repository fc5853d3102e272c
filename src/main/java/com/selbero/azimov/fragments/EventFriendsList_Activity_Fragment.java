/*
 * Supplies the navigation wrapper with a FriendsList_F that gets this fragment's own arguments, so
 * extras given to the wrapper reach the list.
 */
package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

/**
 * Displays the friends list
 * 
 * 
 */
public class EventFriendsList_Activity_Fragment extends
		Navigation_Activity_Fragment {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selbero.azimov.fragments.Navigation_Activity_Fragment#getFragment()
	 */
	@Override
	protected Fragment getFragment() {

		FriendsList_F fragment = new FriendsList_F();
		fragment.setArguments(getArguments());

		return fragment;
	}
}
