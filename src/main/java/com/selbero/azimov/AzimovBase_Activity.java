package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.Util;

/**
 * Generic Base class that is widely applied across the framework. This class should not be used to
 * expose functionality from the application as it do not contain any defalt navigation or
 * implementations of these navigation elements. All custom implementation should go in
 * {@link Azimov_Activity}
 * 
 */
public class AzimovBase_Activity extends ActionBarActivity {

	/** Time the user left the activity, 0 while an activity is in the foreground */
	protected static long sActivityLeft = -1;

	/** Flag to inducate if activity is now creating */
	protected static boolean sActivityCreating = false;

	/** Store how many indicators we have started */
	private int mActivityIndicators = 0;

	/**
	 * Checing if the activity is in the foreground, or was in the foreground previous to this
	 * method being called
	 * 
	 * @return
	 */
	public static boolean isForeground() {
		// sActivityLeft starts at -1, so this is false until the first onPostResume unless a
		// create or new intent is in progress.
		return sActivityCreating || sActivityLeft == 0;
	}

	/**
	 * Set the base layout
	 */
	public void setContentView() {
		super.setContentView(R.layout.activity_base);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so isForeground is already true while the activity is built.
		sActivityCreating = true;
		// make sure that debug is having the debug theme
		if (Model.DEBUG_MODE) {
			setTheme(R.style.Theme_AzimovThemeDebug);
		} else {
			// use light or dark theme depending on the configuration
			setTheme(getThemeResId(this));
		}
		// Runs after setTheme so the chosen theme applies when the base class sets up the window.
		super.onCreate(savedInstanceState);

	}

	/**
	 * Get the theme for the app depending on if light or dark theme
	 * {@link R.bool#use_dark_theme}
	 * 
	 * @param context
	 * @return
	 */
	public static int getThemeResId(Context context) {
		return context.getResources().getBoolean(R.bool.use_dark_theme) ? R.style.Theme_AzimovTheme : R.style.Theme_AzimovTheme_Light;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent to a live activity counts as creating until the next resume.
		sActivityCreating = true;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// 0 marks an activity in the foreground, and resuming ends the creating state.
		sActivityLeft = 0;
		sActivityCreating = false;
	}

	@Override
	protected void onUserLeaveHint() {
		// A non-zero time means the user left, so isForeground turns false.
		sActivityLeft = System.currentTimeMillis();
	}

	protected FragmentTransaction getFragmentTransaction() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		return ft;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:

				onHomeAsUpSelected(item);
				break;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Add extra behaviour to the "home as up" selected in ActionBar for this activity
	 * 
	 * @param item
	 */
	protected boolean onHomeAsUpSelected(MenuItem item) {
		// Default Up just finishes. Subclasses override this for other navigation.
		this.finish();
		return true;
	}

	/**
	 * Hide the keybaord
	 * 
	 * @param windowToken
	 */
	public void hideKeyboard(IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);

	}

	/**
	 * Show activity indicator (spinner)
	 */
	public void showActivityIndicator() {
		showActivityIndicators(1);
	}

	/**
	 * Activity indicator can support multiple indicators at one time
	 * 
	 * @param nbIndicators
	 */
	public void showActivityIndicators(int nbIndicators) {
		addActivityIndicators(nbIndicators);
	}

	/**
	 * Hide activities indicators
	 */
	public void hideActivityIndicators() {
		// 0 is the reset value: it clears the count and hides the spinner at once.
		addActivityIndicators(0);
	}

	/**
	 * Hide an activity indicator (decrement one)
	 */
	public void hideActivityIndicator() {
		addActivityIndicators(-1);
	}

	/**
	 * Increments number of activity indicators on screen or remove them based on the value of
	 * activityIndicators
	 * 
	 * @param activityIndicators
	 */
	private synchronized void addActivityIndicators(int activityIndicators) {

		// if we should start a progress indicator
		if (activityIndicators > 0) {
			// if we have 0 current indicators we need to show the progress UI indicator
			if (mActivityIndicators == 0) {
				// The spinner is shown only on the step up from zero. For example, 0 plus 2 shows
				// it once and leaves a count of 2.
				this.setSupportProgressBarIndeterminateVisibility(true);
			}
			// add the indicators to the counter
			mActivityIndicators += activityIndicators;
		} else if (activityIndicators < 0) {
			// remove number of indicators from mActivityIndicators
			if (mActivityIndicators > -activityIndicators) {
				// Subtracts only while something remains. 3 with -1 gives 2, but 1 with -1 or 1
				// with -5 clamps to 0 and hides.
				mActivityIndicators += activityIndicators;
			} else {
				// indicators become 0, hide
				mActivityIndicators = 0;
				this.setSupportProgressBarIndeterminateVisibility(false);
			}

		} else {
			// if number of indicators is 0 we should remove all indicators
			mActivityIndicators = 0;
			this.setSupportProgressBarIndeterminateVisibility(false);
		}

	}

	@Override
	public void setSupportProgressBarIndeterminateVisibility(final boolean visible) {
		// The visibility change is posted to the UI thread, so the synchronized counter can be
		// updated from any thread.
		Util.runOnUiThread(this, new Runnable() {
			@Override
			public void run() {
				// On SDK 10 and below the spinner visibility is never changed.
				if (Build.VERSION.SDK_INT > 10) {
					getSupportActionBar();
					AzimovBase_Activity.super.setSupportProgressBarIndeterminateVisibility(visible);
				}
			}
		});
	}

	/**
	 * Get the arguments from intent, if no arguments could be found then a new bundle is returned
	 * 
	 * @return
	 */
	public Bundle getActivityArgsBundle() {

		Bundle args = null;
		final Intent intent = getIntent();
		if (intent != null) {
			args = intent.getExtras();
		}

		// Never returns null, so callers can read from it directly.
		if (args == null) {
			args = new Bundle();
		}

		return args;
	}

}
