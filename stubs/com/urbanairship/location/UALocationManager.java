// Stand-in for the Urban Airship push SDK (not served in the version the app uses). There is no
// push service here, so recording the location sends nothing.
package com.urbanairship.location;

import android.location.Criteria;
import android.os.RemoteException;

public class UALocationManager {

	private static final UALocationManager sShared = new UALocationManager();

	public static UALocationManager shared() {
		return sShared;
	}

	public void recordCurrentLocation(Criteria criteria) throws RemoteException {
	}
}
