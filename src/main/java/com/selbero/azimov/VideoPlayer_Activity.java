/*
 * Hosts a VideoPlayer_F in R.id.layout and hands it the launching intent's extras as arguments.
 * The activity is also a media completion listener, but its callback does nothing.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.VideoPlayer_F;

public class VideoPlayer_Activity extends Azimov_Activity implements
		MediaPlayer.OnCompletionListener {

	public static final String TAG = "VideoPlayer_Activity";

	@Override
	public void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		// Skipped on restore, when the fragment manager already brings back the player fragment.
		if (savedInstanceState == null) {
			final FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			VideoPlayer_F f = new VideoPlayer_F();
			Intent intent = getIntent();
			if (intent != null) {
				// With no intent the fragment is added without arguments.
				f.setArguments(intent.getExtras());
			}

			ft.add(R.id.layout, f);
			ft.commit();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}
}
