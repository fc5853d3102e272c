// Stand-in for Google Play services location (not served in the version the app uses).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
