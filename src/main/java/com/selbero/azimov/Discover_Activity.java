/*
 * Shows the discover screen and, while the packaged database is still in use, runs its replacement
 * download. The main pane is either a top-filter tab pager or a single content fragment. Nearly
 * every override checks Database.isDbPackaged and, while it is true, swaps in a custom action bar
 * with a spinner, disables the menu drawer and ignores home/up. A one-time dialog may also appear,
 * and download progress and errors go to the dialog or the action bar. When the new database is
 * ready, the database is reopened and the standard action bar and drawer come back.
 */
package com.selbero.azimov;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selbero.azimov.fragments.AbsTopFiltersPager_F;
import com.selbero.azimov.fragments.Discover_F;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;

import de.keyboardsurfer.android.widget.crouton.Crouton;

@Deprecated
public class Discover_Activity extends Azimov_Activity {

    /**
     * Prefs key that is set true as soon as the download dialog is first shown, so the dialog
     * appears at most once across launches.
     */
    public static final String PREF_DB_DOWNLOAD_DIALOG_SHOWN = "PREF_DB_DOWNLOAD_DIALOG_SHOWN";
    /**
     * Dialog and its inflated view are created only in downloadDatabase and stay null until then.
     * setDatabaseDownloadProgress sends progress to the dialog view while the dialog is showing.
     */
    private Dialog mDownloadDialog;
    private View mDownloadDialogView;

    /**
     * The fragment class name comes from the "class_fragment_discover" setting, and Discover_F is
     * passed as the default class.
     */
    public static Fragment getContentFragment() {
        return Util.getFragmentFromString(Settings.getString("class_fragment_discover"), Discover_F.class);
    }

    /**
     * The pager is used only when the top-filter setting is on and more than one name is returned.
     * For example, a null array or one with a single name falls through to the plain content
     * fragment.
     */
    public static Fragment getFullContentFragment(Context ctx) {
        Fragment f = null;
        if (Settings.getBoolean("CONFIG_enable_discover_top_filter", false)) {
            final String[] topFilterNames = TopFilter.getTopFilterNames(ctx, true);
            if (topFilterNames != null && topFilterNames.length > 1) {
                f = new TopFiltersPager_F();

                Bundle args = new Bundle();
                args.putStringArray("KEY_ARRAY_NAMES", topFilterNames);
                f.setArguments(args);
            }
        }
        if (f == null) {
            f = getContentFragment();
        }
        return f;
    }

    @Override
    protected void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the fragment it already had.
        if (savedInstanceState == null) {
            final Fragment f = getFullContentFragment(getApplicationContext());
            getFragmentTransaction().add(R.id.layout, f).commit();
        }
    }

    @Override
    protected boolean enableFooterAds() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so the download is started again each time the activity
        // returns while the database is still packaged.
        downloadDatabase();
    }

    /**
     * Does nothing once the database is no longer packaged. Otherwise it may show the first-run
     * dialog, then starts the download whether or not the dialog was shown.
     */
    private void downloadDatabase() {
        if (Database.isDbPackaged(getApplicationContext())) {
            if (!Prefs.getInstance(this).get(PREF_DB_DOWNLOAD_DIALOG_SHOWN, false)) {

                mDownloadDialogView = View.inflate(this, R.layout.discover_db_download_dialog, null);
                // With no connection, the dialog's progress spinner is hidden, since no progress
                // can arrive.
                if (!NetworkUtil.isInternetConnected(Discover_Activity.this)) {
                    mDownloadDialogView.findViewById(R.id.circular_progress).setVisibility(View.GONE);
                }
                mDownloadDialog = new Dialog(this, R.style.DiscoverDbDownloadDialog);
                mDownloadDialog.setContentView(mDownloadDialogView);
                // Clearing the dim flag keeps the activity behind the dialog undimmed.
                mDownloadDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                mDownloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // After the dialog closes, the action bar spinner takes over, and later
                        // progress updates target it because the dialog is no longer showing.
                        getSupportActionBar().getCustomView().findViewById(R.id.circular_progress).setVisibility(View.VISIBLE);
                    }
                });
                mDownloadDialog.show();
                // The flag is written right after show(), so a dialog dismissed straight away
                // still counts as shown.
                Prefs.getInstance(this).put(PREF_DB_DOWNLOAD_DIALOG_SHOWN, true);
            }

            // The activity is passed both as the Context and as the third argument.
            Database.downloadDb(this, true, this);
        }
    }

    @Override
    public void refreshMenuDrawer() {
        // The drawer stays disabled for as long as the packaged database is in use.
        if (Database.isDbPackaged(getApplicationContext())) {
            disableMenuDrawer();
        } else {
            super.refreshMenuDrawer();
        }
    }

    @Override
    public void setupActionBar(boolean isMainActivity) {
        if (!Database.isDbPackaged(getApplicationContext())) {
            super.setupActionBar(isMainActivity);
        } else {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            View view = View.inflate(this, R.layout.packaged_db_actionbar, null);
            // INVISIBLE rather than GONE keeps the spinner's space in the custom bar until the
            // dialog is dismissed and the spinner is revealed.
            view.findViewById(R.id.circular_progress).setVisibility(View.INVISIBLE);
            getSupportActionBar().setCustomView(view);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setBackgroundDrawable(Theme.DrawableBuilder.with(this).res(R.drawable.actionbar_bg).build());
        }
    }

    @Override
    public void setDatabaseDownloadProgress(final int progress) {
        // Updates are dropped while finishing. Otherwise the work is posted to the UI thread,
        // because the views below must be touched there.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Database.isDbPackaged(getApplicationContext())) {
                        View view;
                        // Picks the dialog's spinner while the dialog is open, and the action
                        // bar's spinner otherwise. A view without a circular_progress child is
                        // skipped by the null check.
                        if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
                            view = mDownloadDialogView;
                        } else {
                            view = getSupportActionBar().getCustomView();
                        }
                        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.circular_progress);
                        if (progressBar != null) {
                            progressBar.setProgress(progress);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void checkDatabaseUpdate() {
        // While the packaged database is in use, no update check runs.
        if (!Database.isDbPackaged(getApplicationContext())) {
            super.checkDatabaseUpdate();
        }
    }

    @Override
    public void onNewDatabaseReady() {
        if (Database.isDbPackaged(getApplicationContext())) {
            // The packaged flag is cleared before the database is closed and reopened, so the
            // reopen and every later isDbPackaged check take the normal path.
            Database.setIsDbPackaged(false);
            Database.close();
            Database.openAvailableDatabase(this);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog stays open, but only its spinner is hidden.
                    if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
                        if (mDownloadDialogView != null) {
                            mDownloadDialogView.findViewById(R.id.circular_progress).setVisibility(View.GONE);
                        }
                    }
                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                    // Calls the parent implementations directly, restoring the normal drawer and
                    // action bar without going through this class's packaged-database overrides.
                    Discover_Activity.super.refreshMenuDrawer();
                    enableMenuDrawer();
                    Discover_Activity.super.setupActionBar(true);
                }
            });
        } else {
            super.onNewDatabaseReady();
        }
    }

    @Override
    public void onDatabaseDownloadError(final String msg) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On failure the dialog is cancelled, the spinner is hidden, a retry icon is
                    // shown in the action bar and the message appears as a crouton.
                    if (Database.isDbPackaged(getApplicationContext())) {
                        if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
                            mDownloadDialog.cancel();
                        }

                        final View circularProgress = getSupportActionBar().getCustomView().findViewById(R.id.circular_progress);
                        ImageView iconImageView = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_icon);

                        iconImageView.setVisibility(View.VISIBLE);
                        // Tapping the icon hides it, shows the spinner and calls downloadDatabase
                        // again. Because the Prefs flag is already set, the dialog is not shown
                        // again.
                        iconImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.setVisibility(View.GONE);
                                circularProgress.setVisibility(View.VISIBLE);
                                downloadDatabase();
                            }
                        });

                        circularProgress.setVisibility(View.GONE);

                        showGreyCrouton(msg);
                    }
                }
            });
        }
    }

    private void showGreyCrouton(final String msg) {
        showCrouton(R.drawable.tooltip_bubble_top_left_grey, msg);
    }

    /**
     * Inflates the crouton layout and uses its button as a bubble, with the given drawable as
     * background and the message as text.
     */
    private void showCrouton(final int drawable, final String msg) {
        ViewGroup view = (ViewGroup) View.inflate(this, R.layout.discover_crouton, null);
        Button button = (Button) view.findViewById(R.id.discover_crouton_button);
        button.setBackgroundResource(drawable);
        button.setText(msg);
        Crouton.make(this, view).show();
    }

    @Override
    public void setupActionBarTitle() {
        if (getSupportActionBar() != null) {
            final String discoverTitle = Settings.getString("CONFIG_discover_title");
            final String title;
            if (!TextUtils.isEmpty(discoverTitle)) {
                title = discoverTitle;
            } else {
                title = mTitle;
            }

            if (!TextUtils.isEmpty(title)) {
                if (Database.isDbPackaged(getApplicationContext())) {
                    View view = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
                    if (view != null && view instanceof TextView) {
                        TextView titleTV = (TextView) view;
                        titleTV.setText(title);
                        // The custom title TextView is given the standard action bar title size,
                        // in pixels, and white text.
                        titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_action_bar_title_text_size));
                        titleTV.setTextColor(getResources().getColor(R.color.white));
                    }
                } else {
                    getSupportActionBar().setTitle(title);
                }
            }
        }
    }

    @Override
    protected boolean onHomeAsUpSelected(MenuItem item) {
        // While the packaged database is in use, home/up is reported as not handled and the parent
        // implementation is skipped.
        if (Database.isDbPackaged(getApplicationContext())) {
            return false;
        }
        return super.onHomeAsUpSelected(item);
    }

    public static class TopFiltersPager_F extends AbsTopFiltersPager_F {

        @Override
        protected Fragment getNewFragment() {
            // Each tab gets a fresh instance of the configured discover content fragment.
            return Discover_Activity.getContentFragment();
        }

        @Override
        protected void initDataset(Bundle savedInstanceState) {
            super.initDataset(savedInstanceState);
            mTabHost.setBackgroundColor(getResources().getColor(R.color.discover_top_bar_bg));
            // Adds 5 dp of horizontal padding, converted to pixels, around the tab widget.
            final int pad = Util.dpToPixel(getActivity(), 5);
            mTabHost.getTabWidget().setPadding(pad, 0, pad, 0);
        }

    }

}
