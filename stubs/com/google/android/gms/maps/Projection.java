// Stand-in for the Google Maps Android API v2 (Play services, not served in the version the app uses):
// maps the camera onto the screen (Web Mercator, 256 dp tiles, no tilt or bearing).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	private final double worldSize;
	private final double centerX;
	private final double centerY;
	private final double halfWidth;
	private final double halfHeight;

	Projection(CameraPosition camera, float widthDp, float heightDp) {
		worldSize = 256 * Math.pow(2, camera.zoom);
		centerX = (camera.target.longitude + 180) / 360 * worldSize;
		double sin = Math.sin(Math.toRadians(camera.target.latitude));
		centerY = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
		halfWidth = widthDp / 2.0;
		halfHeight = heightDp / 2.0;
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(toLatLng(centerX - halfWidth, centerY + halfHeight),
				toLatLng(centerX + halfWidth, centerY - halfHeight)));
	}

	private LatLng toLatLng(double x, double y) {
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
		return new LatLng(lat, x / worldSize * 360 - 180);
	}
}
