/*
 * Signs an attendee in with a username and password checked by SyncLoginRequest. login reuses
 * credentials stored in PrefsGlobal when both are present. Otherwise it shows a dialog built by
 * getAttendeeAuthenticationView and wired by populateAttendeeAuthenticationView, where the login
 * button or the keyboard's go or enter key runs onLogin. onLogin validates the fields, shows a
 * progress dialog and calls doLogin. Results reach the caller through OnFinishListener as true,
 * false, or null when the user dismisses the dialog.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AttendeeApiWithUsernamePassword extends AttendeeApi {

    @Override
    public void login(final FragmentActivity activity, final OnFinishListener onFinishListener) {
        final PrefsGlobal prefs = PrefsGlobal.getInstance(activity);
        // Both keys must be present, so the empty-string defaults are never used, and the stored
        // pair is sent without showing any dialog.
        if (prefs.contains("external_username") && prefs.contains("external_password")) {
            doLogin(activity, prefs.get("external_username", ""), prefs.get("external_password", ""), onFinishListener);
        } else {
            // Building the dialog touches views, so it runs on the UI thread. The activity must be
            // an ActionBarActivity, because its action bar supplies the themed context for the
            // dialog.
            Util.runOnUiThread(activity, new Runnable() {
                @Override
                public void run() {
                    final View attendeeAuthView = getAttendeeAuthenticationView(LayoutInflater.from(activity), null);

                    final Context themedContext = ((ActionBarActivity) activity).getSupportActionBar().getThemedContext();
                    final AlertDialog loginDialog = new AlertDialog.Builder(themedContext).setView(attendeeAuthView).create();
                    loginDialog.setCancelable(true);
                    // A dismissal by the user (a cancel) reports null to the caller.
                    loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            onFinishListener.onFinish(null);
                        }
                    });

                    // On success the dismiss listener is removed before dismissing, so the caller
                    // gets true and not a trailing null. On false the dialog stays open for
                    // another try, and the caller still hears false.
                    populateAttendeeAuthenticationView(activity, attendeeAuthView, new OnFinishListener() {
                        @Override
                        public void onFinish(Boolean success) {
                            if (success != null && success) {
                                loginDialog.setOnDismissListener(null);
                                loginDialog.dismiss();
                            }
                            onFinishListener.onFinish(success);
                        }
                    });

                    // The dialog is handed to Navigation_Activity through addAttachedDialog; other
                    // activities only show it.
                    if (activity instanceof Navigation_Activity) {
                        ((Navigation_Activity) activity).addAttachedDialog(loginDialog);
                    }

                    loginDialog.show();
                }
            });
        }
    }

    @Override
    protected void importProfile(Activity activity, OnProgressListener onProgressListener, OnFinishListener onFinishListener) {
        // No outside network supplies profile data here, so an empty map goes down the profile
        // listener's success path.
        Map<String, String> attendeeDataMap = Collections.emptyMap();
        getOnSocialNetworkProfileListener(activity, onProgressListener, onFinishListener).onSocialNetworkProfileSuccess(attendeeDataMap);
    }

    @Override
    protected String getProfileCreatedPopupSubtitle(Activity activity) {
        // nothing relevant to show for this.
        return null;
    }

    /**
     * Subclasses override this to inflate another layout. Whatever is returned must hold the
     * username, password, account_help and login ids, because populateAttendeeAuthenticationView
     * looks them up.
     */
    public View getAttendeeAuthenticationView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_attendee_authentication, container, false);
    }

    public void populateAttendeeAuthenticationView(final FragmentActivity activity, final View attendeeAuthView, final OnFinishListener onFinishListener) {
        final EditText usernameET = (EditText) attendeeAuthView.findViewById(R.id.username);
        final EditText passwordET = (EditText) attendeeAuthView.findViewById(R.id.password);
        // allow login by pressing enter on password field
        passwordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The action id catches the keyboard's go action, and a non-null key event
                // carrying ENTER catches an enter key press.
                if (actionId == EditorInfo.IME_ACTION_GO || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    onLogin(activity, attendeeAuthView, usernameET, passwordET, onFinishListener);
                }
                // return false in order to trigger default behavior (popup keyboard closed)
                return false;
            }
        });

        //Hints from Settings
        usernameET.setHint(Settings.getString("SEMANTICS_login_hint_username", R.string.attendee_auth_username));
        passwordET.setHint(Settings.getString("SEMANTICS_login_hint_password", R.string.attendee_auth_password));

        final Button accountHelpView = (Button) attendeeAuthView.findViewById(R.id.account_help);

        // Each pair links a label resource to the Settings key that holds its URL. The order here
        // fixes the order of the help chooser's items.
        List<Pair<Integer, String>> accountHelpPairListInit = new ArrayList<Pair<Integer, String>>(3);
        accountHelpPairListInit.add(new Pair<Integer, String>(R.string.sync_forgot_password, "CONFIG_favorite_sync_forgot_password"));
        accountHelpPairListInit.add(new Pair<Integer, String>(R.string.sync_email_support, "CONFIG_favorite_sync_email_support"));
        accountHelpPairListInit.add(new Pair<Integer, String>(R.string.sync_new_user_sign_up, "CONFIG_favorite_sync_new_account"));

        final List<Pair<Integer, String>> accountHelpPairList = new ArrayList<Pair<Integer, String>>(accountHelpPairListInit.size());

        // Entries whose configured URL is empty or missing are dropped, and each kept pair carries
        // the URL itself in place of the key.
        for (Pair<Integer, String> pair : accountHelpPairListInit) {
            String url = Settings.getString(pair.second);
            if (!TextUtils.isEmpty(url)) {
                accountHelpPairList.add(new Pair<Integer, String>(pair.first, url));
            }
        }

        // Two or more entries open a chooser, exactly one makes the button act directly under that
        // entry's label, and none hides the button. For example, with only the support address
        // configured, the button reads the uppercased support label and starts an email.
        if (accountHelpPairList.size() > 1) {
            accountHelpView.setText(activity.getString(R.string.sync_account_help).toUpperCase());
            accountHelpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHelpDialog(activity, accountHelpPairList);
                }
            });
        } else if (accountHelpPairList.size() == 1) {
            Pair<Integer, String> pair = accountHelpPairList.get(0);
            final int textResId = pair.first;
            final String url = pair.second;
            accountHelpView.setText(activity.getString(textResId).toUpperCase());
            accountHelpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    accountHelpAction(activity, textResId, url);
                }
            });
        } else {
            accountHelpView.setVisibility(View.GONE);
        }

        Button loginBtn = (Button) attendeeAuthView.findViewById(R.id.login);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogin(activity, attendeeAuthView, usernameET, passwordET, onFinishListener);
            }
        });
    }

    private void accountHelpAction(FragmentActivity activity, int textResId, String url) {
        // Only the support entry is treated as an email address; every other entry opens as a web
        // page in a dialog with the login check disabled.
        if (textResId == R.string.sync_email_support) {
            Util.email(activity, new String[] { url }, null, null, null, null);
        } else {
            Util.OpenWebSite.with(activity, url).openAsDialog().disableLoginCheck().open();
        }
    }

    private void showHelpDialog(final FragmentActivity activity, final List<Pair<Integer, String>> accountHelpPairList) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.sync_account_help);
        // construct the array from the pairs
        ArrayList<String> items = new ArrayList<String>(3);
        // Items are added in list order, so the index that the dialog passes to the click listener
        // points at the matching pair.
        for (Pair<Integer, String> pair : accountHelpPairList) {
            items.add(activity.getString(pair.first));
        }

        final DialogInterface.OnClickListener share_listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Pair<Integer, String> pair = accountHelpPairList.get(item);
                accountHelpAction(activity, pair.first, pair.second);
            }
        };
        builder.setItems(items.toArray(new String[items.size()]), share_listener);
        // A null listener means Cancel only closes the chooser.
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    protected void onLogin(final Activity activity, final View attendeeAuthView, EditText userNameET, EditText passwordET, final OnFinishListener onFinishListener) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is closed first, whether or not the input passes the checks below.
        imm.hideSoftInputFromWindow(attendeeAuthView.getWindowToken(), 0);

        // Both values are trimmed, so a password made only of spaces counts as empty, and any
        // leading or trailing space is never sent.
        final String username = userNameET.getText().toString().trim();
        final String password = passwordET.getText().toString().trim();

        // Each field is checked on its own, so an empty username and an empty password both show
        // their errors at once. The error texts can be replaced through Settings.
        if (TextUtils.isEmpty(username)) {
            userNameET.setError(Settings.getString("SEMANTICS_login_error_mandatory_username", R.string.attendee_signin_mandatory_username));
        }
        if (TextUtils.isEmpty(password)) {
            passwordET.setError(Settings.getString("SEMANTICS_login_error_mandatory_password", R.string.attendee_signin_mandatory_password));
        }

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            // The progress dialog is dismissed on the UI thread because the login callback may
            // arrive on another thread. The caller's listener is then called directly on that
            // callback's thread.
            final ProgressDialog progressDialog = ViewUtil.showLoadingProgressDialog(activity);
            doLogin(activity, username, password, new OnFinishListener() {
                @Override
                public void onFinish(Boolean success) {
                    Util.runOnUiThread(activity, new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                    onFinishListener.onFinish(success);
                }
            });
        }
    }

    /**
     * Maps the request's outcome to a Boolean and drops the error code. A network error also shows
     * a long toast before reporting false.
     */
    protected void doLogin(final Activity activity, String username, String password, final OnFinishListener onFinishListener) {

        SyncLoginRequest.run(activity, new SyncLoginRequest.OnSyncLoginRequest() {
            @Override
            public void onFullyFinished(boolean success, int errorCode) {
                onFinishListener.onFinish(success);
            }

            @Override
            public void onNetworkError() {
                Toast.makeText(activity, R.string.login_failed_generic_msg, Toast.LENGTH_LONG).show();
                onFinishListener.onFinish(false);
            }
        }, username, password, false);

    }

}
