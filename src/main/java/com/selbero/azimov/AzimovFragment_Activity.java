package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selbero.azimov.util.Util;

/**
 * Azimov Fragment Activity. Launching this activity will act as any normal activity. The difference
 * is that the body + extras will be handled to launch a Fragment. The Fragment class needs to be
 * present in the extras.
 * 
 */
public class AzimovFragment_Activity extends DualPane_Activity {

	public static final String EXTRA_FRAGMENT_NAME = "EXTRA_FRAGMENT_NAME";

	/** The Constant TAG. */
	public static final String TAG = AzimovFragment_Activity.class.getSimpleName();

	@Override
	protected Fragment getFragmentLayout() {

		final Bundle extras = getIntent().getExtras();
		Fragment fragment = null;

		// With no name extra, or no fragment created from it, null is returned. null is passed as
		// the default.
		if (extras != null && extras.containsKey(EXTRA_FRAGMENT_NAME)) {
			final String fragmentClass = extras.getString(EXTRA_FRAGMENT_NAME);

			fragment = Util.getFragmentFromString(fragmentClass, null);

			// and set arguments to fragment
			if (fragment != null) {
				// The whole extras bundle becomes the fragment's arguments, the name entry
				// included.
				fragment.setArguments(extras);
			}
		}

		return fragment;
	}

	/**
	 * Launch an activity using the {@link AzimovFragment_Activity} showing the class of the given
	 * fragment, with the fragment's arguments as extras
	 * 
	 * @param context
	 * @param activityFragment
	 */
	public static void launch(Context context, Fragment activityFragment) {

		final Intent intent = new Intent(context, AzimovFragment_Activity.class);

		final Bundle args = activityFragment.getArguments();
		if (args != null) {
			intent.putExtras(args);
		}

		if (context instanceof Azimov_Activity) {
			((Azimov_Activity) context).propagateTitleToChild(intent);
		}

		// Put after the copied arguments, so an argument with the same key cannot replace the
		// class name.
		intent.putExtra(EXTRA_FRAGMENT_NAME, activityFragment.getClass().getName());

		context.startActivity(intent);
	}
}
