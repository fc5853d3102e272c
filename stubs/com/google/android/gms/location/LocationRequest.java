// Stand-in for Google Play services location (not served in the version the app uses): a request
// for location updates, with the default settings only.
package com.google.android.gms.location;

public class LocationRequest {
}
