// Stand-in for the Urban Airship push SDK (not served in the version the app uses). Nothing is
// sent: recordCurrentLocation keeps the last known location of the best provider for the criteria.
package com.urbanairship.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.RemoteException;

import com.urbanairship.UAirship;

public class UALocationManager {

	private static final UALocationManager sShared = new UALocationManager();

	private Location lastRecordedLocation;

	public static UALocationManager shared() {
		return sShared;
	}

	public void recordCurrentLocation(Criteria criteria) throws RemoteException {
		LocationManager lm = (LocationManager) UAirship.shared().getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
		String provider = lm.getBestProvider(criteria, true);
		if (provider != null) {
			lastRecordedLocation = lm.getLastKnownLocation(provider);
		}
	}

	public Location getLastRecordedLocation() {
		return lastRecordedLocation;
	}
}
