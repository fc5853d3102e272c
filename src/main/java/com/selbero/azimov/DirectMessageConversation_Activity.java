/*
 * Shows a direct-message conversation with one attendee. launch picks how to show it: as a dialog,
 * as a replacement for the right pane on dual-pane tablets, or as this activity, which copies its
 * intent extras into a new DirectMessageConversation_F. Every path carries the attendee serial
 * under the same key.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.DirectMessageConversation_F;
import com.selbero.azimov.util.Util;

/**
 * Used for displaying conversation for Direct Messages
 */
@Deprecated
public class DirectMessageConversation_Activity extends Azimov_Activity {

	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentTransaction();
			DirectMessageConversation_F fragment = new DirectMessageConversation_F();
			fragment.setArguments(getIntent().getExtras());
			ft.add(R.id.layout, fragment);

			ft.commit();

			// Hides one activity indicator once the fragment is queued.
			hideActivityIndicator();
		}
	}

	/**
	 * Launch the conversation as a dialog, in the right pane on dual pane tablets, or as an activity
	 * 
	 * @param fragmentActivity
	 * @param attendeeSerial
	 * @param isDialog
	 */
	public static void launch(FragmentActivity fragmentActivity, int attendeeSerial, boolean isDialog) {
		final Bundle args = new Bundle();
		// This key is what the fragment reads, whether it gets the args directly or through this
		// activity's extras.
		args.putInt("com.selbero.azimov.model.Attendee.KEY_SERIAL", attendeeSerial);
		if (isDialog) {
			DirectMessageConversation_F fragment = new DirectMessageConversation_F();
			fragment.setArguments(args);

			// Calling show with the tag dialog displays the fragment as a dialog over the current
			// screen.
			fragment.show(fragmentActivity.getSupportFragmentManager(), "dialog");
		} else {
			if (Util.isTabletDualPane(fragmentActivity)) {
				Fragment fragment = new DirectMessageConversation_F();
				fragment.setArguments(args);
				FragmentTransaction ft =fragmentActivity.getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.layout_right, fragment);
				// On the back stack, Back restores the previous right-pane fragment instead of
				// leaving the activity.
				ft.addToBackStack(null);
				ft.commit();
			} else {
				// launch as activity
				final Intent directMessageActivity = new Intent(fragmentActivity.getBaseContext(), DirectMessageConversation_Activity.class);
				// Only an Azimov_Activity can pass its title on, so other hosts start the child
				// without it.
				if (fragmentActivity instanceof Azimov_Activity) {
					((Azimov_Activity) fragmentActivity).propagateTitleToChild(directMessageActivity);
				}

				directMessageActivity.putExtras(args);

				fragmentActivity.startActivity(directMessageActivity);
			}
		}
	}

}
