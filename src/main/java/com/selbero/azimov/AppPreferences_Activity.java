/*
 * Settings screen built from R.xml.app_preferences that turns push notifications on or off as soon
 * as the matching preference changes, and tags each switch through Elrozo.
 */
package com.selbero.azimov;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.urbanairship.push.PushManager;
import com.selbero.azimov.util.Elrozo;

/**
 * Settings screen for the application
 * 
 */
public class AppPreferences_Activity extends PreferenceActivity {

	// preferences hold their listeners weakly
	private SharedPreferences.OnSharedPreferenceChangeListener mListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.app_preferences);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Keeping the listener in a field ties its lifetime to the activity, so it keeps receiving
		// changes while the screen is open.
		prefs.registerOnSharedPreferenceChangeListener(mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				// Only the push-enabled preference is handled; changes to every other key are
				// ignored.
				if (key.equals(getString(R.string.pref_airmail_enabled))) {
					// A missing value counts as false, which takes the disable branch.
					if (!prefs.getBoolean(key, false)) {
						// Any Throwable from the push library or the tagging is only logged, so
						// the stored preference stays changed even when push could not be
						// switched.
						try {
							PushManager.disablePush();

							Elrozo.getInstance(getApplicationContext()).tag(new String[] { "Push notification", "Disable" });

						} catch (final Throwable t) {
							Log.w("AppPreferences_Activity", t);
						}

					} else {
						try {
							PushManager.enablePush();

							Elrozo.getInstance(getApplicationContext()).tag(new String[] { "Push notification", "Enable" });

						} catch (final Throwable t) {
							Log.w("AppPreferences_Activity", t);
						}
					}
				}
			}
		});

	}

}
