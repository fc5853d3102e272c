/*
 * Tells the user about a database download on the discover screen, but only when
 * Database.isDbPackaged reports a packaged database. On resume, the first time it shows a dialog
 * that closes after a timeout or on touch. On later resumes it goes straight to a spinner in the
 * action bar's custom view, or to a retry state when offline. Download progress, readiness and
 * error events arrive on the bus. Their handlers run on the UI thread and update the dialog when
 * it is showing, otherwise the action bar. The dialog and its view are shared by the resume path,
 * the timer and these handlers.
 */
package com.selbero.azimov.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Discover_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.Timer;
import java.util.TimerTask;

public class Discover_Activity_Fragment extends Navigation_Activity_Fragment {

    /**
     * Preference key, set to true right after the dialog first shows, so later calls to
     * downloadDatabase skip the dialog.
     */
    public static final String PREF_DB_DOWNLOAD_DIALOG_SHOWN = "PREF_DB_DOWNLOAD_DIALOG_SHOWN";
    /**
     * Delay in milliseconds, 8000 being eight seconds, before the timer dismisses the dialog if it
     * is still up.
     */
    public static final int DOWNLOADING_DIALOG_TIMER_MILLI = 8000;

    /**
     * The handlers check isShowing on this to choose between updating the dialog and updating the
     * action bar.
     */
    private Dialog mDownloadDialog;

    /**
     * Inflated dialog content, kept so the progress and readiness handlers can reach its
     * circular_progress view.
     */
    private View mDownloadDialogView;

    private Fragment mFragment;

    /**
     * Bus event whose progress value is set directly on the circular_progress ProgressBar.
     */
    public static class SetDatabaseDownloadProgress {

        public int progress;

    }

    public static class OnNewDatabaseReady {

    }

    public static class OnDatabaseDownloadError {

        /**
         * Text shown in the crouton when a download fails.
         */
        public String message;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once per creation and returned by getFragment.
        mFragment = Discover_Activity.getFullContentFragment(getApplicationContext());
    }

    @Override
    protected boolean useDualPane() {
        return false;
    }

    @Override
    public boolean registerBusProviderOnResumeOnPause() {
        // Returning true has the @Subscribe methods below receive bus events only between resume
        // and pause.
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing also fires the dismiss listener from downloadDatabase, so stopping with the
        // dialog open still moves on to the spinner or the retry state.
        if (mDownloadDialog != null) mDownloadDialog.dismiss();
    }

    @Override
    public Fragment getFragment() {
        return mFragment;
    }

    @Override
    protected void initActionBarTitle() {
        super.initActionBarTitle();

        String titleString = Settings.getString("CONFIG_discover_title");
        // An empty or missing config string leaves the title chosen by the superclass.
        if (!TextUtils.isEmpty(titleString)) ((Azimov_Activity) getActivity()).mTitle = titleString;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, and the stored preference decides between the dialog and the
        // action bar.
        downloadDatabase();
    }

    private void downloadDatabase() {

        Prefs
                .getInstance(getApplicationContext())
                .get(PREF_DB_DOWNLOAD_DIALOG_SHOWN, false);

        // With no packaged database nothing is shown at all.
        if (Database.isDbPackaged(getApplicationContext())) {

            // Read once and captured as final, so the dismiss listener acts on connectivity as it
            // was when the dialog opened.
            final boolean internetConnected = NetworkUtil.isInternetConnected(getApplicationContext());

            if (!Prefs.getInstance(getApplicationContext()).get(PREF_DB_DOWNLOAD_DIALOG_SHOWN, false)) {

                mDownloadDialogView = View.inflate(getApplicationContext(), R.layout.discover_db_download_dialog, null);

                // Offline there is no download to track, so the text changes and the dialog's
                // spinner is hidden.
                if (!internetConnected) {
                    ((TextView) mDownloadDialogView.findViewById(R.id.discover_download_db_dialog_text))
                            .setText(R.string.discover_db_download_dialog_text1_offline);

                    mDownloadDialogView.findViewById(R.id.circular_progress).setVisibility(View.GONE);
                }

                // Any touch on the dialog closes it
                mDownloadDialog = new Dialog(getActivity(), R.style.DiscoverDbDownloadDialog) {
                    @Override
                    public boolean dispatchTouchEvent(MotionEvent ev) {
                        dismiss();
                        return false;
                    }
                };
                mDownloadDialog.setContentView(mDownloadDialogView);
                // Without this flag the screen behind the dialog would be dimmed.
                mDownloadDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                mDownloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // Reached on every dismissal: a touch, the timer, onStop, or the cancel in
                        // the error handler.
                        if (internetConnected)
                            showProgressInActionBar();
                        else
                            showDbErrorRetry();

                    }
                });

                mDownloadDialog.show();

                // The task cancels its own Timer first, so the timer's background thread ends
                // after this single run.
                final Timer dialogTimer = new Timer();
                TimerTask timerTask = new TimerTask() {

                    public void run() {
                        dialogTimer.cancel();
                        if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
                            mDownloadDialog.dismiss();
                        }
                    }
                };

                dialogTimer.schedule(timerTask, DOWNLOADING_DIALOG_TIMER_MILLI);

                // Stored only after the dialog is shown, which makes the dialog a first-time-only
                // step.
                Prefs.getInstance(getApplicationContext()).put(PREF_DB_DOWNLOAD_DIALOG_SHOWN, true);

            } else {

                // While the dialog is still up, its dismiss listener will make this same switch
                // later, so it is skipped here.
                if (mDownloadDialog == null || !mDownloadDialog.isShowing()) {
                    if (internetConnected)
                        showProgressInActionBar();
                    else
                        showDbErrorRetry();
                }

            }

        }
    }

    /**
     * Builds an error event and calls the handler directly rather than posting it on the bus.
     */
    private void showDbErrorRetry() {

        OnDatabaseDownloadError onDatabaseDownloadError = new OnDatabaseDownloadError();

        onDatabaseDownloadError.message = getString(R.string.discover_click_to_retry);

        onDatabaseDownloadError(onDatabaseDownloadError);
    }

    private void showProgressInActionBar() {

        // Guards against a detached fragment or an action bar without a custom view, in which case
        // nothing is shown.
        if (getActivity() != null
                && ((ActionBarActivity) getActivity()).getSupportActionBar() != null
                && ((ActionBarActivity) getActivity()).getSupportActionBar().getCustomView() != null
                ) {

            View circularProgress = ((ActionBarActivity) getActivity())
                    .getSupportActionBar()
                    .getCustomView()
                    .findViewById(R.id.circular_progress);

            if (circularProgress != null)
                circularProgress.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Subscribe
    public void setDatabaseDownloadProgress(SetDatabaseDownloadProgress setProgress) {

        // Copied into a final local so the UI-thread runnable can read it.
        final int progress = setProgress.progress;

        Util.runOnUiThread(getActivity(), new Runnable() {
            @Override
            public void run() {

                if (Database.isDbPackaged(getApplicationContext())) {

                    View currentView;

                    // For example, progress 40 arriving while the dialog is open moves the
                    // dialog's bar; after the dialog closes, it moves the action bar's bar
                    // instead.
                    if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
                        currentView = mDownloadDialogView;
                    } else {
                        currentView = ((ActionBarActivity) getActivity()).getSupportActionBar().getCustomView();
                    }

                    // A missing custom view or spinner quietly drops the update.
                    ProgressBar circularProgress = currentView == null ? null
                            : (ProgressBar) currentView.findViewById(R.id.circular_progress);

                    if (circularProgress != null)
                        circularProgress.setProgress(progress);

                }

            }
        });

    }

    @Subscribe
    public void onNewDatabaseReady(OnNewDatabaseReady onNewDatabaseReady) {

        Util.runOnUiThread(getActivity(), new Runnable() {

            @Override
            public void run() {

                // Hides only the dialog's spinner; the action bar spinner is left as it is.
                if (mDownloadDialog != null && mDownloadDialog.isShowing() && mDownloadDialogView != null)
                    mDownloadDialogView.findViewById(R.id.circular_progress).setVisibility(View.GONE);

            }
        });
    }

    @Subscribe
    public void onDatabaseDownloadError(OnDatabaseDownloadError onDatabaseDownloadError) {

        final String message = onDatabaseDownloadError.message;

        Util.runOnUiThread(getActivity(), new Runnable() {

            @Override
            public void run() {

                if (Database.isDbPackaged(getApplicationContext())) {

                    if (mDownloadDialog != null && mDownloadDialog.isShowing()) {

                        // Cancelling also runs the dialog's dismiss listener before the action bar
                        // is changed below.
                        mDownloadDialog.cancel();

                    }

                    ActionBar supportActionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();

                    // Without a custom view there is no retry button, so only the message is
                    // shown.
                    if (supportActionBar == null || supportActionBar.getCustomView() == null) {
                        showGreyCrouton(message);
                        return;
                    }

                    final View circularProgress = supportActionBar.getCustomView().findViewById(R.id.circular_progress);

                    // The action bar icon becomes a retry button
                    ImageView actionBarIcon = (ImageView) supportActionBar.getCustomView().findViewById(R.id.action_bar_icon);
                    actionBarIcon.setVisibility(View.VISIBLE);
                    // A click hides the icon, shows the spinner and reruns downloadDatabase, which
                    // now takes the branch without the dialog because the preference is already
                    // set.
                    actionBarIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setVisibility(View.GONE);
                            circularProgress.setVisibility(View.VISIBLE);
                            downloadDatabase();
                        }
                    });

                    // Spinner hidden while the error and retry icon are shown.
                    circularProgress.setVisibility(View.GONE);

                    showGreyCrouton(message);

                }

            }
        });

    }


    private void showGreyCrouton(String message) {
        // Grey bubble background for error messages.
        showCrouton(R.drawable.tooltip_bubble_top_left_grey, message);
    }

    private void showCrouton(int drawableResourceId, String message) {

        ViewGroup croutonView = (ViewGroup) View.inflate(
                getApplicationContext(),
                R.layout.discover_crouton, null);

        Button button = (Button) croutonView.findViewById(R.id.discover_crouton_button);

        button.setBackgroundResource(drawableResourceId);
        button.setText(message);

        // The crouton is placed inside the activity's crouton_place container.
        Crouton.make(getActivity(), croutonView, R.id.crouton_place).show();
    }
}
