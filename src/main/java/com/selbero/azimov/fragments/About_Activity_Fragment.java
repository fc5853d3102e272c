/*
 * Navigation screen whose content fragment is a new About_F.
 */
package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

public class About_Activity_Fragment extends Navigation_Activity_Fragment {

    @Override
    protected Fragment getFragment() {
        return new About_F();
    }
}
