package com.elrozo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the CloudService retry alarm: wakes the CloudService to check its queue again.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Without a flush (message_type 2) the CloudService only processes the queue.
		context.startService(new Intent(context, CloudService.class).putExtra("message_type", intent.getIntExtra("message_type", 0)));
	}
}
