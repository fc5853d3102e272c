/*
 * Hosts AddLead_F as the content of a navigation container that always runs in single-pane mode.
 */
package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

public class AddLead_Activity_Fragment extends Navigation_Activity_Fragment {

    @Override
    protected Fragment getFragment() {
        return new AddLead_F();
    }

    @Override
    protected boolean useDualPane() {
        return false;
    }
}
