/*
 * Lets the user turn on Share My Schedule by connecting the chosen social network. The connect
 * button starts a chain: check connectivity, show a spinner, log the attendee in through
 * AttendeeApi if needed, then ask ShareMySchedule to activate. On success, a status-change event
 * is posted on the otto bus. The first time, as tracked by a Prefs flag, a dialog then offers to
 * post the schedule through the Facebook or LinkedIn API. Layouts and one button label are looked
 * up by name for the chosen network.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.FacebookApi;
import com.selbero.azimov.services.LinkedIn;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

/**
 * Fragment displayed when users try to use the Share My Schedule feature
 * without being connected to their social network
 */
public class ShareMyScheduleActivate_F extends Azimov_F {

    /**
     * A single dialog, created lazily in showLoadingSpinner and reused on later attempts.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Prefs key whose presence means the post prompt has already been shown.
     */
    private static final String PREF_POST_POPUP_SHOWN = "pref_post_popup_shown";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout is resolved by name for the chosen network, and that layout must contain a
        // button with id connect.
        final View activateView = inflater.inflate(ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "layout",
                "fragment_share_my_sched_activate"), null);

        final Button connect = (Button) activateView.findViewById(R.id.connect);
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectSocialNetwork();
            }
        });
        return activateView;
    }

    private void connectSocialNetwork() {
        // When the connectivity check fails, nothing else runs and no spinner is shown.
        if (NetworkUtil.internetConnectedOrCrouton(getActivity())) {
            showLoadingSpinner();
            // Activation needs a logged-in attendee. Without one, login comes first and activate
            // runs from its success callback, while fail or cancel only hides the spinner.
            if (!AttendeeApi.getInstance().isLoggedIn(getApplicationContext())) {
                AttendeeApi.getInstance().activate(getActivity(), null, new AttendeeApi.OnAttendeeActivatedListener() {

                    @Override
                    public void onAttendeeActivated(boolean profileJustCreated) {
                        // Runs activate on the UI thread, as the logged-in path does directly from
                        // the click handler.
                        Util.runOnUiThread(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                activate();
                            }
                        });
                    }

                    @Override
                    public void onFail() {
                        hideLoadingSpinner();
                    }

                    @Override
                    public void onCancel() {
                        hideLoadingSpinner();
                    }
                });
            }
            else {
                activate();
            }
        }
    }

    private void activate() {
        ShareMySchedule.getInstance(getActivity()).activate(getActivity(), new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                // The spinner is hidden on every outcome. A null result shows neither a success
                // state nor an error.
                hideLoadingSpinner();
                if (success != null) {
                    if (success) {
                        onShareMyScheduleEnabled();
                    }
                    else {
                        // The error message names the chosen social network.
                        ViewUtil.displayAlertMsgOnUI(getActivity(), getString(R.string.Error_access_x_account,
                                ShareMySchedule.getChosenSocialNetwork()));
                    }
                }
            }
        });
    }
    private void hideLoadingSpinner() {
        // Called from activation callbacks, so the dismissal is posted to the UI thread. It does
        // nothing if the dialog was never created.
        Util.runOnUiThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    private void showLoadingSpinner() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getString(R.string.loading));
            // Not cancelable, so only hideLoadingSpinner closes it while a request is pending.
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
    }

    private void onShareMyScheduleEnabled() {
        final FragmentActivity activity = getActivity();
        ViewUtil.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                // The enabled status is announced before the prompt check, so it is posted whether
                // or not the prompt appears.
                BusProvider.getInstance().post(new ShareMySchedule.OnShareMyScheduleStatusChanged(true));
                // Prompt the user to post the schedule
                final Prefs prefs = Prefs.getInstance(activity);
                // The prompt appears only while the flag is absent. The flag is written right
                // after showing, so later activations skip it even if the user chose skip.
                if (!prefs.contains(PREF_POST_POPUP_SHOWN)) {
                    final View promptView = View.inflate(activity, ShareMySchedule.getResourceIdForChosenSocialNetwork(
                        getActivity(), "layout",
                        "share_my_sched_activated_prompt"), null);
                    AlertDialog.Builder prompt = new AlertDialog.Builder(activity);
                    prompt.setView(promptView);
                    prompt.setPositiveButton(getString(R.string.skip), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // The posting action sits on the negative button, with its label resolved by
                    // name for the chosen network; the positive button only dismisses.
                    prompt.setNegativeButton(ShareMySchedule.getResourceIdForChosenSocialNetwork(
                            getActivity(), "string", "share_my_sched_activated_post_to"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final OnFinishListener onFinishListener = new OnFinishListener() {
                                @Override
                                public void onFinish(Boolean success) {
                                    // A null result shows no message, and true and false show the
                                    // success and failure messages.
                                    if (success != null) {
                                        if (success) {
                                            ViewUtil.displayInfoMsgOnUI(getActivity(),
                                                    R.string.share_my_sched_post_success);
                                        } else {
                                            ViewUtil.displayAlertMsgOnUI(getActivity(),
                                                    R.string.share_my_sched_post_fail);
                                        }
                                    }
                                }
                            };
                            // Only FACEBOOK and LINKEDIN post anything. Any other value posts
                            // nothing, but the dialog still closes.
                            switch (ShareMySchedule.getChosenSocialNetwork()) {
                                case FACEBOOK:
                                    FacebookApi.getInstance().postShareMySchedule(activity, onFinishListener);
                                    break;
                                case LINKEDIN:
                                    LinkedIn.postShareMySchedule(activity, onFinishListener);
                                    break;
                            }
                            dialog.dismiss();
                        }
                    });
                    prompt.create();
                    prompt.show();
                    // The flag is stored with the value 1; only its presence is checked.
                    prefs.put(PREF_POST_POPUP_SHOWN, 1);
                }
            }
        });
    }
}
