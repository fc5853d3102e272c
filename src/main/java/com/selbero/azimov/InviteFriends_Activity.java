/*
 * Shows InviteFriends_F in R.id.content_frame and adds it only on first creation; launchActivity
 * starts this screen from any Context with a plain explicit intent.
 */
package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.InviteFriends_F;

@Deprecated
public class InviteFriends_Activity extends Azimov_Activity {

	public static void launchActivity(Context ctx) {
		Intent intent = new Intent(ctx, InviteFriends_Activity.class);
		// The intent carries no extras, and the fragment is created without arguments.
		ctx.startActivity(intent);

	}

	@Override
	public void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		if(savedInstanceState == null){
			FragmentTransaction ft = getFragmentTransaction();
			InviteFriends_F fragment = new InviteFriends_F();
			ft.add(R.id.content_frame, fragment);
			ft.commit();
		}

	}

}
