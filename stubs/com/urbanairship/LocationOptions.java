// Stand-in for the Urban Airship push SDK (not served in the version the app uses): location
// options, off unless set.
package com.urbanairship;

public class LocationOptions {

	public boolean locationServiceEnabled;
}
