/*
 * Shows venue details by adding one content fragment to R.id.layout when the activity is first
 * created. A deeplink that carries a numeric serial query parameter puts that serial into the
 * fragment arguments. A venue opened from a VenueList_Activity gets a pager fragment instead. Any
 * other case uses the fragment class set in settings. A back press first closes a full-screen map
 * inside a DynamicDetails_F and only leaves the screen otherwise.
 */
package com.selbero.azimov;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.selbero.azimov.fragments.DynamicDetails_F;
import com.selbero.azimov.fragments.VenueListPager_F;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Util;

@Deprecated
public class Venue_Activity extends Azimov_Activity {

	public static final String TAG = "Venue_Activity";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		// The fragment is added only on a fresh start. After a restore the fragment manager brings
		// back the existing fragment, so adding again would stack a second one.
		if (savedInstanceState == null) {

			final FragmentTransaction ft = getFragmentTransaction();
			final Bundle bundle = getActivityArgsBundle();
			Fragment content_f = null;

			boolean is_good_deeplink = false;
			Uri deeplink_uri = getIntent().getData();
			if (deeplink_uri != null) {
				String serial_string = deeplink_uri
						.getQueryParameter("serial");
				if (!TextUtils.isEmpty(serial_string)) {
					// A serial that is not a number makes Long.parseLong throw
					// NumberFormatException here, before the deeplink check below runs.
					long serial = Long.parseLong(serial_string);
					String path = deeplink_uri.getPath();
					if (path != null) {
						bundle.putLong("serial", serial);
						is_good_deeplink = true;
					}
				}

				// A deeplink with an empty serial or no path is rejected by throwing, so the
				// activity fails to start instead of showing a venue with no serial.
				if (!is_good_deeplink) {
					IllegalArgumentException e = new IllegalArgumentException(
							"Incorrect deeplink: " + deeplink_uri.toString());
					Logger.e(this, TAG, "Error parsing deeplink", e);
					throw (e);
				}
			}

			// use the venue list pager when opened from a venue list
			final String type = DynamicDetails_F.getType(bundle);
			// The pager branch is skipped for good deeplinks, so a deeplink always ends up with
			// the fragment from getContentFragmentStatic.
			if (!is_good_deeplink
					&& bundle.containsKey("com.selbero.azimov.model.Event.KEY_CALLING_ACTIVITY_CLASSNAME")
					&& (type != null)) {

				final String callingActivityClassName = bundle
						.getString("com.selbero.azimov.model.Event.KEY_CALLING_ACTIVITY_CLASSNAME");
				final Class<?> ccl = Util
						.getClassFromString(callingActivityClassName);

				// isAssignableFrom also accepts subclasses of VenueList_Activity. A null class or
				// a type other than "venue" leaves content_f null.
				if ((ccl != null) && type.equals("venue")
						&& VenueList_Activity.class.isAssignableFrom(ccl)) {
					content_f = new VenueListPager_F();
				}

			}

			// otherwise use the regular method
			if (content_f == null) {
				content_f = getContentFragmentStatic();
			}

			content_f.setArguments(bundle);

			ft.add(R.id.layout, content_f);
			ft.commit();

		}
	}

	/**
	 * Get the content fragment configured in the settings, falling back to
	 * the dynamic detail fragment
	 * 
	 * @return the content fragment
	 */
	public static DialogFragment getContentFragmentStatic() {
		// DynamicDetails_F.class is passed to Util.getFragmentFromString along with the configured
		// class name, and the cast requires whatever comes back to be a DialogFragment.
		return (DialogFragment) Util.getFragmentFromString(
				Settings.getString("venue_details_fragment_class"),
				DynamicDetails_F.class);
	}

	@Override
	public void onBackPressed() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.layout);

		// When the details fragment shows its map full screen, the back press only closes the map
		// and the activity stays open.
		if (f != null && f instanceof DynamicDetails_F
				&& ((DynamicDetails_F) f).isFullScreenMap()) {
			((DynamicDetails_F) f).hideFullScreenMap();
		} else {
			super.onBackPressed();
		}

	}

}
