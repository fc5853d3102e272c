/*
 * Extends the username and password sign-in with a Facebook button. It inflates a layout that has
 * that extra button and keeps all of the parent's wiring. On a click it fetches the Facebook id
 * and email, then passes the stored id to doLoginWithFacebook, whose listener closes the progress
 * dialog and forwards the result to the caller.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

public class AttendeeApiWithUsernamePasswordOrFacebook extends AttendeeApiWithUsernamePassword {

    /**
     * This layout must still hold every id that the parent's populate method looks up, plus
     * login_with_facebook.
     */
    @Override
    public View getAttendeeAuthenticationView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_attendee_authentication_or_facebook, container, false);
    }

    @Override
    public void populateAttendeeAuthenticationView(final FragmentActivity activity, final View attendeeAuthView, final OnFinishListener onFinishListener) {
        // The parent wiring runs first, so the password field, help button and login button behave
        // exactly as in the username and password flow.
        super.populateAttendeeAuthenticationView(activity, attendeeAuthView, onFinishListener);

        // Facebook button
        attendeeAuthView.findViewById(R.id.login_with_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ProgressDialog progressDialog = ViewUtil.showLoadingProgressDialog(activity);
                // retrieve facebook social network id first ...
                FacebookApi.getInstance().getFacebookIdAndEmail(activity, new OnFinishListener() {
                    @Override
                    public void onFinish(final Boolean success) {
                        // Only a true result goes on. The id is then read back from the
                        // Sync_social_network_id preference rather than taken from the callback,
                        // with an empty string if it is absent.
                        if (success != null && success) {
                            // and if we have it login with it using attendee API to fetch the necessary data ...
                            String facebookId = PrefsGlobal.getInstance(activity).get("Sync_social_network_id", "");
                            doLoginWithFacebook(activity, facebookId, new OnFinishListener() {
                                @Override
                                public void onFinish(Boolean loginSuccess) {
                                    // The callback may arrive off the UI thread, so only the
                                    // dismissal is posted there, and the caller hears the login
                                    // result directly.
                                    Util.runOnUiThread(activity, new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                        }
                                    });
                                    onFinishListener.onFinish(loginSuccess);
                                }
                            });
                        } else {
                            // On null or false the progress dialog is closed and that same value
                            // goes to the caller unchanged.
                            Util.runOnUiThread(activity, new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                            onFinishListener.onFinish(success);
                        }
                    }
                });
            }
        });
    }

    protected void doLoginWithFacebook(Activity activity, String facebookId, final OnFinishListener onFinishListener) {
    }
}
