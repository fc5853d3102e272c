/*
 * Hosts a Twitter_F fragment, handing it the arguments bundle that the navigation activity base
 * class supplies.
 */
package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

/**
 * 
 * Twitter activity main fragment 
 *
 */
public class Twitter_Activity_Fragment extends Navigation_Activity_Fragment {
    
    @Override
    protected Fragment getFragment() {
        Twitter_F fragment = new Twitter_F();
        fragment.setArguments(getFragmentArgsBundle());
		return fragment;
    }
}
