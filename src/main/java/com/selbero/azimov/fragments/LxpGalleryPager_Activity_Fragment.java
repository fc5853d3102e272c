/*
 * Hosts an LxpGalleryPager_F in a single-pane navigation container and passes it the container's
 * argument bundle unchanged.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Navigation container for fullscreen image pager
 */
public class LxpGalleryPager_Activity_Fragment extends Navigation_Activity_Fragment {

    @Override
    protected Fragment getFragment() {
        Bundle args = getFragmentArgsBundle();
        LxpGalleryPager_F galleryImage_f = new LxpGalleryPager_F();
        galleryImage_f.setArguments(args);
        return galleryImage_f;
    }

    @Override
    protected boolean useDualPane() {
        return false;
    }
}
