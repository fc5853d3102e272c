package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

/**
 * The fragmentized activity to show the InBox messages
 */
public class PushMessageList_Activity_Fragment extends Navigation_Activity_Fragment {

    /**
     * Argument key for a push message id. getFragment passes no arguments to the list.
     */
    public final static String KEY_MESSAGE_ID = "PushMessageList_Activity.KEY_MESSAGE_ID";

    @Override
    protected Fragment getFragment() {
        return new PushMessageList_F();
    }

}
