package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AzimovTextView;

/**
 * Display an interstitial message. Contains Clickable area for viewing video
 * and options
 */
public class Interstitial_F extends Azimov_F {

	private static final String TAG = "Interstitial_F";

	private OnSkipListener mOnSkipListener;

	/**
	 * Bitmap displayed
	 */
	private Bitmap mBitmap;

	/**
	 * Constructor
	 */
	public Interstitial_F() {
	}

	/**
	 * Constructor
	 * 
	 * @param bmp
	 *            the bitmap to display, so we do no reload it
	 */
	public Interstitial_F(Bitmap bmp) {
		mBitmap = bmp;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the activity does not implement OnSkipListener, the error is only printed and
			// mOnSkipListener stays null.
			mOnSkipListener = (OnSkipListener) activity;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_interstitial, container, false);
	}

	@Override
	protected void initDataset(final Bundle savedInstanceState) {

		initGA();

		// skip text view
		TextView skipTextView = new AzimovTextView(getApplicationContext());
		skipTextView.setBackgroundColor(Theme.getColor(getApplicationContext(),
				R.color.interstitial_skip_bgColor));
		skipTextView.setText(Theme.getString(getApplicationContext(), "interstitial_skip_text"));
		skipTextView.setTextSize(
				Theme.getDimensionSp(getApplicationContext(), "interstitial_skip_textSize",
						R.dimen.interstitial_skip_textSize));
		skipTextView.setTypeface(null, Theme.getDimensionIntRes(getApplicationContext(),
				"interstitial_skip_textStyle",
				R.integer.interstitial_skip_textStyle));
		skipTextView.setTextColor(Theme.getColor(getApplicationContext(),
				R.color.interstitial_skip_textColor));
		// 10dp vertical and 14dp horizontal, used both as text padding and as layout margins.
		final int paddingTopBottom = Util.dpToPixel(getApplicationContext(),
				10);
		final int paddingRightLeft = Util.dpToPixel(getApplicationContext(),
				14);
		skipTextView.setPadding(paddingRightLeft, paddingTopBottom,
				paddingRightLeft, paddingTopBottom);

		// layoutparam
		RelativeLayout.LayoutParams layoutP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutP.setMargins(paddingRightLeft, paddingTopBottom, paddingRightLeft,
				paddingTopBottom);
		layoutP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The theme-supplied alignment rule is added alongside ALIGN_PARENT_RIGHT.
		layoutP.addRule(Theme.getDimensionIntRes(
				getApplicationContext(),
				"interstitial_skip_textAlign",
				R.integer.interstitial_skip_textAlign));

		// listener for skip
		skipTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mOnSkipListener.onSkip();
			}
		});

		// add the skip textview to our layout
		final RelativeLayout rel = (RelativeLayout) getView().findViewById(
				R.id.interstitial_layout);
		rel.addView(skipTextView, layoutP);
	}

	/**
	 * @return Imageview used to display interstitial picture
	 */
	private ImageView getInterstitialView() {
		return (ImageView) getView().findViewById(R.id.interstitial_image);
	}

	/**
	 * Get interstitial bitmap from the configured url. Otherwise, use the
	 * predefined photo
	 * @param activity
	 *            context to get screen dimensions from when loading interstitial bitmap
	 * @return bitmap to use with interstitial
	 */
	public static Bitmap getInterstitialBitmap(final Activity activity) {

		Bitmap bmp = null;

		// A null or finishing activity yields null and nothing is loaded.
		if (activity == null || activity.isFinishing()) {
			return bmp;
		}

		final String url = Settings.getString(
				"info_interstitial_picture_url", null);
		// The configured URL is tried first, requested at the screen width.
		if (!TextUtils.isEmpty(url)) {
			// get a version optimized for screen's width.
			int targetWidthInPx = ImageUtil
					.getScreenWidth(activity);
			String optimizedUrl = ImageUtil
					.getOptimizedBitmapUrl(url, targetWidthInPx);
			bmp = ImageUtil.getBitmapFromUrl(activity,
					optimizedUrl, null);
		}

		// The fallback runs when there is no URL or the download gave nothing. Landscape tries the
		// landscape picture first, and any orientation then falls back to the tall picture. A
		// Throwable is logged and null is returned.
		if (bmp == null) {
			try {
				// if we failed to download the interstitial, use defaults
				final int orientation = activity.getResources()
						.getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					bmp = Settings
							.getBitmap("INFO_interstitial_picture_ipad");

				}

				if (bmp == null) {
					bmp = Settings.getBitmap("info_interstitial_picture_tall");
				}
			} catch (Throwable t) {
				Logger.e("Interstitial_F.getInterstitialBitmap()", t);
			}
		}
		return bmp;
	}

	/**
	 * Displays interstitial and verify validity
	 */
	private void displayInterstitial() {
		// A bitmap passed to the constructor is used as is. After onPause has recycled it, the
		// next resume loads a fresh one off the main thread and shows it if still resumed.
		if (mBitmap == null) {
			final Activity activity = getActivity();
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = getInterstitialBitmap(activity);
					Util.runOnUiThread(activity, new Runnable() {
						@Override
						public void run() {
							if (bitmap != null && isResumed() && mBitmap == null) {
								mBitmap = bitmap;
								displayInterstitial();
							}
						}
					});
				}
			}).start();
		}

		// Without a bitmap, no impression is tracked and the image gets no click handler.
		if (mBitmap != null) {

			// track impression
			GATrackEvent("Ad Impression", Settings.getString("INFO_interstitial_picture_link"), 0);

			getInterstitialView().setImageBitmap(mBitmap);
			getInterstitialView().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// if there is a video, priority to the video
					// else, use the link
					String url = Settings.getString("INFO_interstitial_picture_video");
					// A video URL takes priority over the link. The click is tracked even when
					// both are empty, but the browser opens only for a non-empty URL.
					if (TextUtils.isEmpty(url)) {
						url = Settings.getString("INFO_interstitial_picture_link");
					}
					GATrackEvent("Ad Click Through", url, 0);
					if (!TextUtils.isEmpty(url)) {
						Util.browser_intent(getActivity(), url, getActivity()
								.getString(
										R.string.open_in_browser_question));
					}
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		displayInterstitial();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The image is detached before the bitmap is recycled, so the view never holds a recycled
		// bitmap. Nulling mBitmap makes onResume load it again.
		getInterstitialView().setImageBitmap(null);

		// recycle memory if we no longer need it
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	@Override
	protected void initGA() {
		mGAPageUri = Model.getPid(getActivity()) + "/Advertising Interstitial";
	}

	/**
	 * Callback to listen for skip interaction
	 */
	public interface OnSkipListener {

		/**
		 * Called when user skips the interstitial
		 */
		void onSkip();
	}
}
