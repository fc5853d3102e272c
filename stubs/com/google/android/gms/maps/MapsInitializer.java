// Stand-in for the Google Maps Android API v2 (Play services, not served in the version the app uses):
// nothing needs initialising here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static void initialize(Context context) {
	}
}
