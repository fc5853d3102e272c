package com.selbero.azimov.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.Map_F;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.util.MapUtil;

/**
 * The user's own map pins ("my pins"): their markers, and the dialog to share, rename or remove
 * one. A shared pin is the link [app_url_scheme]://pin/[lat]_[lng]_[url-encoded label], which
 * Loader opens on the map (MapExtended_F.displaySharedPin).
 */
public class ShareMarkerUtil {

	/**
	 * The snippet of a user pin marker, as Map_F.getMarkerObject parses it: "USER_PIN-serial-icon",
	 * with a blank icon when there is none.
	 */
	public static String makeUserMarkerSnippet(long serial, String iconName) {
		return Map_F.MarkerObject.TYPE.USER_PIN.name() + "-" + serial + "-"
				+ (iconName == null || iconName.length() == 0 ? " " : iconName);
	}

	/**
	 * The drawable names of the pin icons (array resource my_pin_marker_resources), none when the
	 * app has no such array.
	 */
	public static String[] getMyPinMarkerResources(Context context) {
		int id = Reflect.getResourceId(context, "array", "my_pin_marker_resources");
		return id > 0 ? context.getResources().getStringArray(id) : new String[0];
	}

	public static MarkerOptions getMarkerOptions(Context context, LatLng position, String icon, String label,
			long serial) {
		MarkerOptions mo = new MarkerOptions().position(position).title(label)
				.snippet(makeUserMarkerSnippet(serial, icon)).draggable(true);
		int iconId = icon == null ? 0 : Reflect.getResourceId(context, "drawable", icon);
		if (iconId > 0) {
			mo.icon(BitmapDescriptorFactory.fromResource(iconId));
		}
		return mo;
	}

	/**
	 * Offers to share, rename or remove the user pin of the given serial.
	 */
	public static void showShareMarkerDialog(final Activity activity, final Marker marker, final long serial,
			GoogleMap map) {
		String[] options = { activity.getString(R.string.Share), activity.getString(R.string.option_rename_pin),
				activity.getString(R.string.option_remove_pin) };
		new AlertDialog.Builder(activity).setTitle(marker.getTitle())
				.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							sharePin(activity, marker);
						} else if (which == 1) {
							renamePin(activity, marker, serial);
						} else {
							MapUtil.eraseMyPin(activity, serial);
							marker.remove();
						}
					}
				}).show();
	}

	private static void sharePin(Activity activity, Marker marker) {
		LatLng p = marker.getPosition();
		String link = activity.getString(R.string.app_url_scheme) + "://pin/" + p.latitude + "_" + p.longitude + "_"
				+ Uri.encode(marker.getTitle());
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, marker.getTitle());
		intent.putExtra(Intent.EXTRA_TEXT, marker.getTitle() + "\n" + link);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.Share)));
	}

	private static void renamePin(final Activity activity, final Marker marker, final long serial) {
		final EditText input = new EditText(activity);
		input.setText(marker.getTitle());
		new AlertDialog.Builder(activity).setTitle(R.string.rename_pin_prompt).setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String title = input.getText().toString();
						PersistentStorage storage = new PersistentStorage();
						storage.open(activity);
						storage.renameUserLocationTitle(serial, title);
						storage.close();
						marker.setTitle(title);
						marker.showInfoWindow();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
