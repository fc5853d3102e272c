package com.selbero.azimov.util;

import android.content.Context;
import android.graphics.RectF;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.Settings;
import com.selbero.azimov.services.LocationService;

import java.util.Locale;

/**
 * Distances between the device and places, in the units of the device's country.
 */
public class LocationUtil {

	/** Set at app start by Model.step1_initApp. */
	public static LocationService LOCATION_SERVICE;

	private static final double KM_PER_DEGREE = 111.32;
	private static final double KM_PER_MILE = 1.609344;

	/**
	 * Miles in the countries that use them (US, UK, Liberia, Myanmar), kilometres elsewhere.
	 */
	public static boolean useMiles() {
		String country = Locale.getDefault().getCountry();
		return "US".equals(country) || "GB".equals(country) || "LR".equals(country) || "MM".equals(country);
	}

	/**
	 * Distance from the device to the location, e.g. "1.2 km" or "0.7 mi"; empty when either
	 * position is unknown.
	 */
	public static String distance(Context context, Location location) {
		Location here = LOCATION_SERVICE == null ? null : LOCATION_SERVICE.getLocation();
		if (here == null || location == null)
			return "";
		double km = here.distanceTo(location) / 1000.0;
		if (useMiles())
			return String.format(Locale.getDefault(), "%.1f mi", km / KM_PER_MILE);
		return String.format(Locale.getDefault(), "%.1f km", km);
	}

	/**
	 * The box of about km around the location: left/right are longitudes, top/bottom latitudes
	 * (top is north).
	 */
	public static RectF boundingBoxForLocation(Location location, double km) {
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		double dLat = km / KM_PER_DEGREE;
		double dLon = km / (KM_PER_DEGREE * Math.cos(Math.toRadians(lat)));
		return new RectF((float) (lon - dLon), (float) (lat + dLat), (float) (lon + dLon), (float) (lat - dLat));
	}

	/**
	 * The event's location from settings INFO_gps_lat and INFO_gps_long.
	 */
	public static LatLng getFestivalCenter() {
		return new LatLng(Settings.getDouble("INFO_gps_lat", 0.0), Settings.getDouble("INFO_gps_long", 0.0));
	}
}
