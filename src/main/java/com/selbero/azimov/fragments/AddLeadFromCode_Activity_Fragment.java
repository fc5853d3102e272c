package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

public class AddLeadFromCode_Activity_Fragment extends Navigation_Activity_Fragment {

    @Override
    protected Fragment getFragment() {
        return new AddLeadFromCode_F();
    }

    /**
     * Like the add lead screen, always shown in a single pane.
     */
    @Override
    protected boolean useDualPane() {
        return false;
    }
}
