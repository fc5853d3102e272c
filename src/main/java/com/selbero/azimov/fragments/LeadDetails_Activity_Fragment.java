/*
 * Hosts a LeadDetails_F and hands it this host's own arguments, so both read the same bundle.
 */
package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

/**
 * Parent activity for LeadDetails_F
 */
public class LeadDetails_Activity_Fragment extends Attendee_Activity_Fragment {


    @Override
    protected Fragment getFragment() {
        LeadDetails_F f = new LeadDetails_F();
        f.setArguments(getArguments());
        return f;
    }
}
