/*
 * Navigation activity host whose only content is a new IceBreakerLeaderBoard_F, created each time
 * getFragment is called.
 */
package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

public class IceBreakerGameLeaderBoard_Activity_Fragment extends Navigation_Activity_Fragment {
    @Override
    protected Fragment getFragment() {
        return new IceBreakerLeaderBoard_F();
    }
}
