// Stand-in for the Urban Airship push SDK (not served in the version the app uses). There is no
// push service here: the singleton keeps the application context and options it takes off with.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.analytics.Analytics;

public class UAirship {

	private static final UAirship sShared = new UAirship();

	private Context applicationContext;
	private AirshipConfigOptions options = new AirshipConfigOptions();
	private final Analytics analytics = new Analytics();

	public static UAirship shared() {
		return sShared;
	}

	public static void takeOff(Application application, AirshipConfigOptions options) {
		sShared.applicationContext = application.getApplicationContext();
		if (options != null) {
			sShared.options = options;
		}
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public AirshipConfigOptions getAirshipConfigOptions() {
		return options;
	}

	public Analytics getAnalytics() {
		return analytics;
	}
}
