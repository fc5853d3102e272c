package com.selbero.azimov.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds the broadcast PendingIntent of an event reminder.
 */
public class Notifications {

	public static final String EXTRA_EVENT_SERIAL = "com.selbero.azimov.util.Notifications.EXTRA_EVENT_SERIAL";
	public static final String EXTRA_TITLE = "com.selbero.azimov.util.Notifications.EXTRA_TITLE";
	public static final String EXTRA_SUBTITLE = "com.selbero.azimov.util.Notifications.EXTRA_SUBTITLE";

	/**
	 * The serial, title and subtitle are carried as extras and also in the intent data, so the
	 * same values give back the same PendingIntent (to cancel it) while another reminder does
	 * not replace it.
	 */
	public static PendingIntent preparePendingIntent(Context context, int eventSerial, String title, String subtitle,
			Class<?> receiver) {
		Intent intent = new Intent(context, receiver);
		intent.setData(new Uri.Builder().scheme("reminder").authority(String.valueOf(eventSerial))
				.appendQueryParameter("title", title).appendQueryParameter("subtitle", subtitle).build());
		intent.putExtra(EXTRA_EVENT_SERIAL, eventSerial);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_SUBTITLE, subtitle);
		return PendingIntent.getBroadcast(context, eventSerial, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
