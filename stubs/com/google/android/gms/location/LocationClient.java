// Stand-in for Google Play services location (not served in the version the app uses). There is
// no location device here: reportLocation(Location) is the location source. It goes to every
// connected client's listeners, and crossing a registered geofence sends that fence's
// PendingIntent, whose intent the static getters read. Callbacks arrive on the main thread, later.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

	public interface OnAddGeofencesResultListener {
		void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
	}

	private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
	private static final String EXTRA_IDS = "com.google.android.location.intent.extra.geofence_list";

	private static final List<LocationClient> sConnected = new ArrayList<LocationClient>();
	private static Location sLastLocation;

	private final Context context;
	private final ConnectionCallbacks connectionCallbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<LocationListener> listeners = new ArrayList<LocationListener>();
	private final Map<Geofence.Fence, PendingIntent> fences = new HashMap<Geofence.Fence, PendingIntent>();
	private final Map<Geofence.Fence, Boolean> inside = new HashMap<Geofence.Fence, Boolean>();

	/**
	 * The failure listener is ignored, since connecting never fails in this stub.
	 */
	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
			OnConnectionFailedListener connectionFailedListener) {
		this.context = context;
		this.connectionCallbacks = connectionCallbacks;
	}

	/** Stand-in only: the device is now at this location. */
	public static void reportLocation(Location location) {
		sLastLocation = location;
		// Geofences belong to each client here and fire only while it is connected, whereas Play
		// services keeps them registered after the client disconnects.
		for (LocationClient client : new ArrayList<LocationClient>(sConnected)) {
			client.onLocation(location);
		}
	}

	public static int getGeofenceTransition(Intent intent) {
		return intent.getIntExtra(EXTRA_TRANSITION, -1);
	}

	public static List<Geofence> getTriggeringGeofences(Intent intent) {
		List<Geofence> list = new ArrayList<Geofence>();
		String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
		if (ids != null) {
			for (String id : ids) {
				list.add(new Geofence.Builder().setRequestId(id).build());
			}
		}
		return list;
	}

	public void connect() {
		synchronized (sConnected) {
			if (!sConnected.contains(this)) {
				sConnected.add(this);
			}
		}
		handler.post(new Runnable() {
			public void run() {
				if (isConnected()) {
					connectionCallbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		synchronized (sConnected) {
			sConnected.remove(this);
		}
	}

	public boolean isConnected() {
		synchronized (sConnected) {
			return sConnected.contains(this);
		}
	}

	/**
	 * Unlike Play services, which throws IllegalStateException when a client that is not connected
	 * is used, no method here checks isConnected.
	 */
	public Location getLastLocation() {
		return sLastLocation;
	}

	/**
	 * The request's settings are ignored, so every reportLocation reaches the listener.
	 */
	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		listeners.add(listener);
	}

	public void removeLocationUpdates(LocationListener listener) {
		listeners.remove(listener);
	}

	public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent,
			final OnAddGeofencesResultListener listener) {
		final String[] ids = new String[geofences.size()];
		for (int i = 0; i < ids.length; i++) {
			Geofence fence = geofences.get(i);
			ids[i] = fence.getRequestId();
			if (fence instanceof Geofence.Fence) {
				fences.put((Geofence.Fence) fence, pendingIntent);
			}
		}
		handler.post(new Runnable() {
			public void run() {
				// 0 is LocationStatusCodes.SUCCESS.
				listener.onAddGeofencesResult(0, ids);
			}
		});
	}

	private void onLocation(final Location location) {
		for (Map.Entry<Geofence.Fence, PendingIntent> entry : new HashMap<Geofence.Fence, PendingIntent>(fences).entrySet()) {
			Geofence.Fence fence = entry.getKey();
			if (fence.expiresAt < System.currentTimeMillis()) {
				continue;
			}
			float[] distance = new float[1];
			Location.distanceBetween(fence.latitude, fence.longitude, location.getLatitude(),
					location.getLongitude(), distance);
			boolean in = distance[0] <= fence.radius;
			Boolean wasIn = inside.put(fence, in);
			int transition = in ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
			if ((wasIn == null ? in : wasIn != in) && (fence.transitionTypes & transition) != 0) {
				Intent intent = new Intent().putExtra(EXTRA_TRANSITION, transition)
						.putExtra(EXTRA_IDS, new String[] { fence.requestId });
				try {
					entry.getValue().send(context, 0, intent);
				} catch (PendingIntent.CanceledException e) {
					fences.remove(fence);
				}
			}
		}
		handler.post(new Runnable() {
			public void run() {
				for (LocationListener listener : new ArrayList<LocationListener>(listeners)) {
					listener.onLocationChanged(location);
				}
			}
		});
	}
}
