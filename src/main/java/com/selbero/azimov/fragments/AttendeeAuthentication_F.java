/*
 * Shows and runs a login form supplied by the shared AttendeeApi instance, which must be the
 * username-and-password kind. The api builds the view, then fills it in and reports the outcome
 * through a finish callback. On success the fragment broadcasts a login action locally. If the
 * user may see the attendee list, it also syncs that list and posts a ready event on the bus.
 */
package com.selbero.azimov.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeApiWithUsernamePassword;
import com.selbero.azimov.util.ViewUtil;

public class AttendeeAuthentication_F extends Azimov_F {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getAttendeeApi().getAttendeeAuthenticationView(inflater, container);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {

        initGA();

        // The callback gets a Boolean with three outcomes. Null does nothing at all, while true
        // and false both record a login event first. True then goes on to broadcast and sync;
        // false shows a generic failure alert.
        getAttendeeApi().populateAttendeeAuthenticationView(getActivity(), getView(), new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                if (success != null) {
                    // track
                    GATrackEvent("Login", "", 0);

                    if (success) {
                        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(getApplicationContext());
                        // The login action is sent through LocalBroadcastManager, so only
                        // receivers inside this app get it.
                        Intent intent = new Intent(
                                "com.selbero.azimov.AttendeeAuthentication_Activity.INTENT_ACTION_LOGIN");
                        instance.sendBroadcast(intent);

                        AttendeeApi attendeeApi = AttendeeApi.getInstance();
                        if (attendeeApi.hasAttendeeListPermission(getApplicationContext())) {
                            // Sync progress is ignored. Only a successful finish posts
                            // OnAttendeeDbReady; a failed or null result posts nothing.
                            attendeeApi.sync(getActivity(), new OnProgressListener() {
                                @Override
                                public void onProgressChange(long progressSize, long totalSize) {
                                }
                            }, new OnFinishListener() {
                                @Override
                                public void onFinish(Boolean success) {
                                    if (success != null && success) {
                                        BusProvider.getInstance().post(new AttendeeApi.OnAttendeeDbReady());
                                    }
                                }
                            });
                        }
                    } else {
                        ViewUtil.displayAlertMsgOnUI(getActivity(), R.string.login_failed_generic_msg);
                    }
                }
            }
        });
    }

    /**
     * The cast throws ClassCastException if the singleton is another kind of AttendeeApi.
     */
    private AttendeeApiWithUsernamePassword getAttendeeApi() {
        return (AttendeeApiWithUsernamePassword) AttendeeApi.getInstance();
    }

    @Override
    public void initGA() {
        mGAPageUri = "Multi-Event Picker";
    }
}
