/*
 * Navigation wrapper that shows a new direct-message inbox fragment with no arguments.
 */
package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

public class DirectMessageInbox_Activity_Fragment extends Navigation_Activity_Fragment {

    @Override
    protected Fragment getFragment() {
        return new DirectMessageInbox_F();
    }
}
