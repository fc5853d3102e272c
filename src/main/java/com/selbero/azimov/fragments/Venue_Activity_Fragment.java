/*
 * Builds the content fragment for a venue screen from the navigation arguments. A deep link's
 * "serial" query parameter may override the "serial" argument before the bundle is attached to the
 * fragment taken from Venue_Activity.
 */
package com.selbero.azimov.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;

import com.selbero.azimov.Venue_Activity;

public class Venue_Activity_Fragment extends Navigation_Activity_Fragment {
    public static final String TAG = "Venue_Activity_Fragment";

    @Override
    protected Fragment getFragment() {
        Bundle arguments = getFragmentArgsBundle();
        Uri dl = getDeepLinkUri(arguments);
        if (dl != null) {
            // A deep link's "serial" query parameter replaces the "serial" argument only when it
            // is non-empty and the link has a path. A non-numeric value is ignored.
            String serialStr = dl.getQueryParameter("serial");
            if (!TextUtils.isEmpty(serialStr)) {
                try {
                    long serial = Long.parseLong(serialStr);
                    final String path = dl.getPath();
                    if (path != null) {
                        // Stored as a long, so a link with "?serial=42" and any path puts 42 under
                        // "serial".
                        arguments.putLong("serial", serial);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // The same arguments bundle, including any deep-link serial, becomes the fragment's
        // arguments.
        DialogFragment fragment = Venue_Activity.getContentFragmentStatic();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }
}
