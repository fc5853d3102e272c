/*
 * Shows a LocalGallery_F in R.id.layout, adding it only when there is no saved state, so
 * recreation reuses the restored fragment rather than stacking a second one.
 */
package com.selbero.azimov;

import android.os.Bundle;

import com.selbero.azimov.fragments.LocalGallery_F;

@Deprecated
public class LocalGallery_Activity extends Azimov_Activity {
	public static final String TAG = "LocalGallery_Activity";

	@Override
	public void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.layout, new LocalGallery_F()).commit();
		}
	}
}
