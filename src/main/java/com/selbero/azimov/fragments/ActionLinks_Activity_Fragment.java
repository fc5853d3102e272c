/*
 * Builds the content fragment for a top-level action-links navigation item, passing it a page ref
 * taken from the deep link or the navigation options. Dual pane is used unless the options mark
 * the item fullscreen.
 */
package com.selbero.azimov.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;

import com.selbero.azimov.ActionLinks_Activity;
import com.selbero.azimov.model.NavigationOptions;
import com.selbero.azimov.model.NavigationTabs;

/**
 * The container enclosing the action links content fragment for top level
 * navigation items
 * 
 */
public class ActionLinks_Activity_Fragment extends
        Navigation_Activity_Fragment {

    /**
     * The page ref from the deep link query "navigation_page_ref" is set first. Navigation
     * options, when present with a page ref, overwrite it.
     */
    @Override
    protected Fragment getFragment() {
        final Bundle bundle = getFragmentArgsBundle();
        final Uri deepLinkUri = getDeepLinkUri(bundle);
        if (deepLinkUri != null) {
            String pageRef = deepLinkUri.getQueryParameter("navigation_page_ref");
            if (!TextUtils.isEmpty(pageRef)) {
                bundle.putString("com.selbero.azimov.fragments.ActionLinks_F.EXTRA_NAVIGATION_REF", pageRef);
            }
        }

        // Unlike the deep-link check, only null is skipped here, so an empty page ref from the
        // options still replaces the deep-link value.
        NavigationOptions options = getNavOptions();
        if (options != null) {
            String pageRef = options.getPageRef();
            if (pageRef != null) {
                bundle.putString("com.selbero.azimov.fragments.ActionLinks_F.EXTRA_NAVIGATION_REF", pageRef);
            }
        }
        final Fragment fragment = ActionLinks_Activity.getContentFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Left empty and without calling super, so this screen adds no menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected boolean useDualPane() {
        NavigationOptions options = NavigationTabs
                .getInstance(getApplicationContext())
                .getOptions(getTopLevelIndex());

        // Missing options count as not fullscreen, so dual pane is the default.
        boolean isFullscreen = false;
        if (options != null) {
            isFullscreen = options.isFullscreen();
        }

        return !isFullscreen;
    }
}
