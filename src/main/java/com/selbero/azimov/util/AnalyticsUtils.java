package com.selbero.azimov.util;

import android.content.Context;
import android.util.Log;

import com.selbero.azimov.model.PrefsGlobal;

/**
 * Page-view and event tracking. No analytics provider is bundled, so tracked hits are written to
 * the log while the user has not opted out (PrefsGlobal "analytics_enabled", default on).
 */
public class AnalyticsUtils {

	private static final String TAG = "AnalyticsUtils";
	private static final String PREF_ANALYTICS_ENABLED = "analytics_enabled";

	public static final String EVENT_CATEGORY_ERRORS = "Errors";

	private static AnalyticsUtils sInstance;

	private final Context mContext;

	private AnalyticsUtils(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized AnalyticsUtils getInstance(Context context) {
		if (sInstance == null)
			sInstance = new AnalyticsUtils(context);
		return sInstance;
	}

	/**
	 * Drops the instance, e.g. when the event (pid) changes.
	 */
	public static synchronized void clearAnalyticsInstance() {
		sInstance = null;
	}

	public static boolean isAnalyticsEnabled(Context context) {
		return PrefsGlobal.getInstance(context).get(PREF_ANALYTICS_ENABLED, true);
	}

	public static void enableAnalytics(Context context) {
		PrefsGlobal.getInstance(context).put(PREF_ANALYTICS_ENABLED, true);
	}

	public static void disableAnalytics(Context context) {
		PrefsGlobal.getInstance(context).put(PREF_ANALYTICS_ENABLED, false);
	}

	public void trackEvent(String category, String action, String label, int value) {
		if (isAnalyticsEnabled(mContext))
			Log.i(TAG, "event: " + category + " / " + action + " / " + label + " / " + value);
	}

	public void trackPageView(String page) {
		if (isAnalyticsEnabled(mContext))
			Log.i(TAG, "page view: " + page);
	}
}
