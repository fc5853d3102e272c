// Stand-in for the Urban Airship push SDK (not served in the version the app uses). There is no
// push service here: the singleton keeps its options and analytics.
package com.urbanairship;

import com.urbanairship.analytics.Analytics;

public class UAirship {

	private static final UAirship sShared = new UAirship();

	private final AirshipConfigOptions options = new AirshipConfigOptions();
	private final Analytics analytics = new Analytics();

	public static UAirship shared() {
		return sShared;
	}

	public AirshipConfigOptions getAirshipConfigOptions() {
		return options;
	}

	public Analytics getAnalytics() {
		return analytics;
	}
}
