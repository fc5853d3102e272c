/*
 * Shows the splash image and tells the hosting activity when the splash is on screen. The activity
 * must implement OnSplashAttachedListener, which onAttach checks. The image is set once the
 * activity is created and again on each configuration change, and the listener fires on every
 * resume.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.R;
import com.selbero.azimov.view.AzimovImageView;

public class Splash_F extends Azimov_F {

	public interface OnSplashAttachedListener {
		public void OnSplashAttached();
	}

	private OnSplashAttachedListener mListener = null;

	/*
	 * Overriding onAttach in order to get an interface on the parent Activity
	 */
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnSplashAttachedListener) activity;
		} catch (final ClassCastException e) {
			// The failed cast is rethrown with a message naming the interface the activity must
			// implement.
			throw new ClassCastException(activity.toString()
					+ " must implement OnSplashAttachedListener");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_splash, container, false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		final AzimovImageView splashImage = (AzimovImageView) getView()
				.findViewById(R.id.splash_image);

		// Setting the image again after a configuration change, such as rotation, makes the
		// drawable be resolved under the new configuration.
		splashImage.setImageResource(R.drawable.splash_xomo);

	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// add the drawables
		final AzimovImageView splashImage = (AzimovImageView) getView()
				.findViewById(R.id.splash_image);
		splashImage.setImageResource(R.drawable.splash_xomo);

	}

	@Override
	public void onResume() {
		super.onResume();

		// The callback fires on every resume, not only the first, so the activity must tolerate
		// repeated calls.
		if (mListener != null) {
			mListener.OnSplashAttached();
		}
	}
}
