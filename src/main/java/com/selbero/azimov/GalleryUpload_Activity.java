/*
 * Hosts a GalleryUpload_F in the R.id.layout container, adding it only on first creation because
 * after recreation the fragment manager restores the existing fragment.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.GalleryUpload_F;

@Deprecated
public class GalleryUpload_Activity extends Azimov_Activity {

	public GalleryUpload_F mGalleryUploadFragment;

	@Override
	public void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
        if(savedInstanceState == null) {
        FragmentTransaction ft = getFragmentTransaction();
		mGalleryUploadFragment = new GalleryUpload_F();
		ft.add(R.id.layout, mGalleryUploadFragment);
		ft.commit();
        }
	}

}
