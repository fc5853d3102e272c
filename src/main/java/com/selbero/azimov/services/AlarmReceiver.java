/*
 * Shows an event's reminder when the alarm fires. It reads the serial and texts from the intent,
 * builds a PendingIntent that opens Event_Activity, and posts a notification keyed by the serial.
 */
package com.selbero.azimov.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.selbero.azimov.Event_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.util.Notifications;

/**
 * Shows the reminder notification of an event when its alarm fires. Tapping it opens the event.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Defaults to 0 when the extra is missing.
		int serial = intent.getIntExtra(Notifications.EXTRA_EVENT_SERIAL, 0);
		String title = intent.getStringExtra(Notifications.EXTRA_TITLE);
		String subtitle = intent.getStringExtra(Notifications.EXTRA_SUBTITLE);

		Intent eventIntent = new Intent(context, Event_Activity.class);
		eventIntent.putExtras(Event.getEventDetailBundle(serial));
		// Required because this starts an activity from a receiver context, not from an activity.
		eventIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Using the serial as the request code gives each event its own PendingIntent.
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing one for the same event.
		PendingIntent contentIntent = PendingIntent.getActivity(context, serial, eventIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Auto-cancel removes the notification once it is tapped.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.app_icon)
				.setContentTitle(title)
				.setContentText(subtitle)
				.setDefaults(Notification.DEFAULT_ALL)
				.setAutoCancel(true)
				.setContentIntent(contentIntent);

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification per event, so a later reminder of the same event replaces it.
		notificationManager.notify(serial, builder.build());
	}
}
