// Stand-in for Google Play services (not served in the version the app uses): the outcome of
// connecting to the services.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
