/*
 * Navigation wrapper that supplies a RichPushMessage_F fragment carrying this fragment's own
 * arguments.
 */
package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

public class RichPushMessage_Activity_Fragment extends Navigation_Activity_Fragment {

	
	@Override
	protected Fragment getFragment() {
		RichPushMessage_F richPush = new RichPushMessage_F();
		richPush.setArguments(this.getArguments());
		return richPush;
	}

}
