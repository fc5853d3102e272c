/*
 * Signs an attendee in through LinkedIn. The static LinkedIn helpers fetch the email and id at
 * login and the profile at import, and each result goes through the base class's listener adapters
 * so that the common social-network flow finishes the work. getSocialNetwork supplies LINKEDIN for
 * the profile popup subtitle.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;

public class AttendeeApiWithLinkedIn extends AttendeeApiWithSocialNetwork {

    private static final String TAG = "AttendeeApiWithLinkedIn";

    @Override
    protected ShareMySchedule.SocialNetwork getSocialNetwork() {
        return ShareMySchedule.SocialNetwork.LINKEDIN;
    }

    @Override
    public void login(FragmentActivity activity, OnFinishListener onFinishListener) {
        LinkedIn.getLinkedInEmailAndId(activity, getOnSocialNetworkIdAndEmailListener(activity, onFinishListener));
    }

    @Override
    protected void importProfile(Activity activity, OnProgressListener onProgressListener, OnFinishListener onFinishListener) {
        LinkedIn.getLinkedInProfile(activity, getOnSocialNetworkProfileListener(activity, onProgressListener, onFinishListener));
    }

}
