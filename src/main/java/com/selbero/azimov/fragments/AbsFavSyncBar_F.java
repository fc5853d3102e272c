/*
 * Base for a favorites bar with login, logout and sync buttons. initDataset looks up the buttons
 * and wires them to the abstract login, logout and sync hooks. It also builds a progress dialog
 * that subclasses show and hide around login, and schedules a one-time tooltip over the login
 * button. onResume sets button visibility from isLoggedIn. The login dialog collects credentials,
 * can clear a previous user's favorites after confirmation, and then calls login.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.TooltipUtil;
import com.selbero.azimov.util.ViewUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public abstract class AbsFavSyncBar_F extends Azimov_F {
    private static String TAG = "AbsFavoriteBar_F";

    /**
     * Set to the activity in initDataset; the dialogs below are built with it, so they need
     * initDataset to have run.
     */
    protected Context mContext;

    /**
     * Created in initDataset; startProgressIndicator and stopProgressIndicator depend on it
     * existing.
     */
    protected ProgressDialog mLoginProgressDialog;

    protected Button mLoginBtn;

    protected Button mLogoutBtn;

    protected Button mSyncBtn;

    /**
     * Shown and hidden together with the sync button.
     */
    protected View mSeparator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favoritesbar, container,
                false);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {

        // Called before the views are looked up, so the page URI is ready even if later setup
        // fails.
        initGA();

        mContext = getActivity();

        mLoginBtn = (Button) getView().findViewById(R.id.login_btn);
        mLoginBtn.setOnClickListener(getLoginListener());

        mLogoutBtn = (Button) getView().findViewById(R.id.logout_btn);
        mLogoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        mSyncBtn = (Button) getView().findViewById(R.id.sync_btn);
        mSyncBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sync();
            }
        });

        mSeparator = getView().findViewById(R.id.separator);

        // Built once here and reused by every login attempt.
        mLoginProgressDialog = new ProgressDialog(mContext);
        mLoginProgressDialog.setMessage(getString(R.string.login)
                + "...");
        mLoginProgressDialog.setIndeterminate(true);

        // Show bubble
        mLoginBtn.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Removes itself first, so the check runs on the first layout pass only.
                        mLoginBtn.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                        // isShown is false if the button or any ancestor is hidden; the preference
                        // key's presence, not its value, records that the tooltip was already
                        // shown.
                        if (mLoginBtn.isShown()
                        // Ensure bubble was not previously shown
                                && !Prefs.getInstance(getActivity())
                                        .contains(
                                                PREF_TOOLTIP_SHOWN_LOGIN_TO_SYNC)) {

                            String message = getActivity().getString(
                                    R.string.favorites_tooltip_login_to_sync);
                            // The button's measured height is passed for placing the tooltip,
                            // which is valid only after layout.
                            TooltipUtil.showTooltipGoldBottomCenter(
                                    getActivity(),
                                    mLoginBtn.getMeasuredHeight(), message);
                            // Writing the key makes the check above fail from now on, so the
                            // tooltip appears at most once.
                            Prefs.getInstance(getActivity()).put(
                                    PREF_TOOLTIP_SHOWN_LOGIN_TO_SYNC, 1);
                        }
                    }
                });
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // Re-checked on every resume so a login state changed elsewhere is reflected.
        if (isLoggedIn()) {
            updateBtnsOnLoggedIn();
        } else {
            updateBtnsOnLoggedOut();
        }
    }

    /**
     * Returns the click listener used to display the login dialog
     * 
     * @return
     */
    protected android.view.View.OnClickListener getLoginListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                showLoginDialog();
            }
        };
    }

    /**
     * Create the Alert dialog to get data off the user and login
     */
    protected void showLoginDialog() {
        final AlertDialog loginDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.login_to_your_account)
                .setView(getLoginDialogView())
                .setPositiveButton(R.string.login,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // Fields are read by id from the dialog itself, so the view from
                                // getLoginDialogView must contain sync_userId and sync_password.
                                final String username = ((EditText) ((Dialog) dialog)
                                        .findViewById(R.id.sync_userId))
                                        .getText().toString();
                                final String password = ((EditText) ((Dialog) dialog)
                                        .findViewById(R.id.sync_password))
                                        .getText().toString();

                                // If either field is empty, a notice is shown and the dialog still
                                // closes, so the user must reopen it.
                                if (TextUtils.isEmpty(username)
                                        || TextUtils.isEmpty(password)) {
                                    Crouton.showText(getActivity(),
                                            R.string.login_password_error,
                                            Style.INFO, R.id.crouton_place);
                                } else {
                                    // Check if it is a new user.
                                    if (needToRemoveFavForNewUser(username)) {
                                        // Confirming clears local favorites, posts a list refresh
                                        // and then logs in, in that order; cancel aborts the
                                        // login.
                                        new AlertDialog.Builder(mContext)
                                                .setTitle(
                                                        R.string.multiple_accounts_title)
                                                .setMessage(
                                                        R.string.multiple_accounts_text)
                                                .setPositiveButton(
                                                        R.string.multiple_accounts_positive,
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                removeFavForNewUser();

                                                                updateList();

                                                                login(username,
                                                                        password);
                                                            }
                                                        })
                                                .setNegativeButton(
                                                        R.string.cancel, null)
                                                .show();
                                    } else
                                        // This is not a new user, so simply
                                        // login
                                        login(username, password);
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null).create();

        // Shown before configuring because an AlertDialog's content views exist only once it is
        // created, which show() triggers; findViewById would otherwise return null.
        loginDialog.show();

        configureLoginDialog(loginDialog);
    }

    /**
     * Returns true if it is a new user and previous user's favorites need to be
     * removed from local data
     * 
     * @param username
     * @return
     */
    protected boolean needToRemoveFavForNewUser(String username) {
        // The default never asks, so removeFavForNewUser runs only if a subclass overrides this.
        return false;
    }

    /**
     * Returns the login dialog view. By default, loads the sync_login
     * layout
     * 
     * @return
     */
    protected View getLoginDialogView() {
        LayoutInflater factory = LayoutInflater.from(mContext);
        // Inflated without a parent; the dialog supplies the container.
        final View loginLayout = factory.inflate(R.layout.sync_login, null);

        return loginLayout;
    }

    /**
     * Configure the dialog shown at login time
     * 
     * @param dialog
     */
    protected void configureLoginDialog(Dialog dialog) {
        // Setup the sign up for new account link
        final String signUpUrl = Settings
                .getString("CONFIG_favorite_sync_new_account");
        // The dialog view must contain signup and forgotPassword TextViews; each is linked to a
        // URL from settings.
        final TextView signUpTv = (TextView) dialog
                .findViewById(R.id.signup);

        ViewUtil.linkTextViewToWebsite(getActivity(), signUpTv, signUpUrl,
                R.string.sync_new_user_sign_up);

        final String forgotPwdUrl = Settings
                .getString("CONFIG_favorite_sync_forgot_password");
        final TextView forgotPwdTv = (TextView) dialog
                .findViewById(R.id.forgotPassword);

        ViewUtil.linkTextViewToWebsite(getActivity(), forgotPwdTv,
                forgotPwdUrl, R.string.sync_forgot_password);
    }

    /**
     * Returns true if the user is logged in and sync is possible
     * 
     * @return
     */
    protected abstract boolean isLoggedIn();

    /**
     * Perform the login
     * 
     * @param username
     * @param password
     */
    protected abstract void login(String username, String password);

    /**
     * Perform the logout
     */
    protected abstract void logout();

    /**
     * Performs the sync
     */
    protected abstract void sync();

    public void updateBtnsOnLoggedIn() {
        mLoginBtn.setVisibility(View.GONE);
        mLogoutBtn.setVisibility(View.VISIBLE);

        // When the flag is off, the sync button and separator keep their current visibility.
        if (Settings.getBoolean("CONFIG_show_favorite_sync_button",
                false)) {
            mSeparator.setVisibility(View.VISIBLE);
            mSyncBtn.setVisibility(View.VISIBLE);
        }
    }

    public void updateBtnsOnLoggedOut() {
        mLoginBtn.setVisibility(View.VISIBLE);
        mLogoutBtn.setVisibility(View.GONE);
        // Sync requires a login, so it is hidden along with its separator.
        mSyncBtn.setVisibility(View.GONE);
        mSeparator.setVisibility(View.GONE);
    }

    protected void updateList() {
        // Posts a favorite-changed event on the shared bus so subscribers reload their lists.
        BusProvider.getInstance()
                .post(new UserData.OnFavoriteChanged("event", 0, 1, this, true));

    }

    protected void startProgressIndicator() {
        mLoginProgressDialog.show();
    }

    protected void stopProgressIndicator() {
        mLoginProgressDialog.dismiss();
    }

    /**
     * No-op by default; called only from the new-user confirmation path.
     */
    protected void removeFavForNewUser() {
        // To implement in child class

    }

    /**
     * Preference key whose presence marks the login tooltip as already shown.
     */
    private static final String PREF_TOOLTIP_SHOWN_LOGIN_TO_SYNC = "pref_tooltip_shown_login_to_sync";

    /**
     * Initialise GA
     * <p>
     * Override in child Fragments
     */
    @Override
    protected void initGA() {
        // Page URI is the pid followed by the activity's title, e.g. "p1/Favorites".
        mGAPageUri = Model.getPid(getActivity()) + "/"
                + ((Azimov_Activity) getActivity()).getAzimovTitle();
    }
}
