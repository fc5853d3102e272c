/*
 * Supplies a new GalleryUpload_F as the fragment that the Navigation_Activity_Fragment base asks
 * for through getFragment.
 */
package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

public class GalleryUpload_Activity_Fragment extends Navigation_Activity_Fragment {

    @Override
    protected Fragment getFragment() {
        return new GalleryUpload_F();
    }
}
