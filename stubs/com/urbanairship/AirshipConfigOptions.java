// Stand-in for the Urban Airship push SDK (not served in the version the app uses): the options
// the app reads.
package com.urbanairship;

public class AirshipConfigOptions {

	public String hostURL = "https://device-api.urbanairship.com/";

	public LocationOptions locationOptions = new LocationOptions();
}
