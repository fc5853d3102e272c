package com.selbero.azimov.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.model.Prefs;

/**
 * Receives the welcome-video geofence transitions registered by Navigation_Activity. The
 * geofences are registered only for the configured transition, so each delivery allows the
 * video: the "play_video" pref is set and Navigation_Activity is told to check it.
 */
public class VideoReceiveTransitionsIntentService extends IntentService {

	public VideoReceiveTransitionsIntentService() {
		super("VideoReceiveTransitionsIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Prefs.getInstance(this).put("play_video", true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Navigation_Activity.BROADCAST_PLAY_VIDEO));
	}
}
