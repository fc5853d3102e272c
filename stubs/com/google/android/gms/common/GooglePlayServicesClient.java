// Stand-in for Google Play services (not served in the version the app uses): a client that
// connects to the services and reports through these callbacks.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	void connect();

	void disconnect();

	boolean isConnected();
}
