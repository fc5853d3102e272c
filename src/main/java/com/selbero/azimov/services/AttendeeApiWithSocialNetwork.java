/*
 * Shared flow for attendee sign-in through a social network. A subclass fetches the network id and
 * email, then the listener from getOnSocialNetworkIdAndEmailListener runs the server
 * authentication. The name returned by the subclass's getSocialNetwork fills the profile-created
 * popup subtitle.
 */
package com.selbero.azimov.services;

import android.app.Activity;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;

public abstract class AttendeeApiWithSocialNetwork extends AttendeeApi {

    private static final String TAG = "AttendeeApiWithSocialNetwork";

    /**
     * Reduces the request's outcome to a Boolean: the error code is dropped and a network error
     * becomes false.
     */
    protected void authenticateWithSocialNetwork(final Activity activity, final OnFinishListener onFinishListener) {
        SocialNetworkAuthRequest.run(activity, new SyncLoginRequest.OnSyncLoginRequest() {

            @Override
            public void onFullyFinished(boolean success, int errorCode) {
                onFinishListener.onFinish(success);
            }

            @Override
            public void onNetworkError() {
                onFinishListener.onFinish(false);
            }

        });
    }

    protected OnFinishListener getOnSocialNetworkIdAndEmailListener(final Activity activity, final OnFinishListener onFinishListener) {
        return new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                // A null or false from the id-and-email step goes to the caller unchanged; only
                // true starts server authentication, whose result then replaces it.
                if (success == null || !success) {
                    onFinishListener.onFinish(success);
                } else {
                    authenticateWithSocialNetwork(activity, onFinishListener);
                }
            }
        };
    }

    protected abstract ShareMySchedule.SocialNetwork getSocialNetwork();

    @Override
    protected String getProfileCreatedPopupSubtitle(Activity activity) {
        // The enum constant's name is the format argument, so for Facebook the subtitle receives
        // the text FACEBOOK exactly as the constant is spelled.
        return activity.getString(R.string.attendee_profile_created_popup_subtitle, getSocialNetwork().name());
    }

}
