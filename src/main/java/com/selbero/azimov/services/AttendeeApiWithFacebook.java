/*
 * Signs an attendee in through Facebook. login asks the shared FacebookApi instance for the user's
 * id and email, and importProfile asks it for the profile. Each call wraps the caller's listeners
 * in the base class's adapters so that the common social-network flow finishes the work.
 * getSocialNetwork supplies FACEBOOK for the profile popup subtitle.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;

public class AttendeeApiWithFacebook extends AttendeeApiWithSocialNetwork {

    private static final String TAG = "AttendeeApiWithFacebook";

    @Override
    protected ShareMySchedule.SocialNetwork getSocialNetwork() {
        return ShareMySchedule.SocialNetwork.FACEBOOK;
    }

    @Override
    public void login(FragmentActivity activity, OnFinishListener onFinishListener) {
        FacebookApi.getInstance().getFacebookIdAndEmail(activity, getOnSocialNetworkIdAndEmailListener(activity, onFinishListener));
    }

    @Override
    protected void importProfile(Activity activity, OnProgressListener onProgressListener, OnFinishListener onFinishListener) {
        FacebookApi.getInstance().getFacebookProfile(activity, getOnSocialNetworkProfileListener(activity, onProgressListener, onFinishListener));
    }

}
