// Stand-in for the Urban Airship push SDK (not served in the version the app uses). No analytics
// service is reached here, so activity start and stop are only accepted.
package com.urbanairship.analytics;

import android.app.Activity;

public class Analytics {

	public void activityStarted(Activity activity) {
	}

	public void activityStopped(Activity activity) {
	}
}
