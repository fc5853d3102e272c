/*
 * Rotates a list of banners inside a ViewFlipper. Each banner's picture is downloaded the first
 * time that banner is due, and one child view is added per banner in index order. A
 * java.util.Timer fires once per interval and posts MSG_LOADNEXTBANNER to mHandler, which calls
 * loadNextBanner; each step schedules the next tick, so rotation is a chain of one-shot timers.
 * Once every banner has a child, later ticks only slide between existing children. Clicking a
 * banner opens its link, and the first draw of a displayed child logs an impression.
 */
package com.selbero.azimov.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.IBanner;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AdGallery extends ViewFlipper {
	
	private final static int MSG_LOADNEXTBANNER = 1;
	
	/**
	 * Slide duration in milliseconds. The four-argument constructor overwrites it after the first
	 * load has started, and the new value still applies because animations are built anew at each
	 * slide.
	 */
	private long animationDuration = 500;
	
	private FragmentActivity mActivity;
	
	private Fragment mFragment;
	
	private boolean mIsLandscape;
	private boolean mIsTabletDualPane;
	
	protected Timer mTimer;
	/**
	 * Kept so pauseTimer can cancel the pending tick without discarding mTimer.
	 */
	private TimerTask mTimerTask;
	
	private Runnable mOnFirstImageDownloadedListener;
	
	/**
	 * Children are appended in this same order, so a child's index equals its banner's index.
	 */
	protected ArrayList<IBanner> mBanners;
	
	protected long mTimeInterval;
	
	/**
	 * Both indexes are -1 until something is shown. mPrevAdIndex lets slideToNextBanner pick a
	 * direction and lets a failed load roll back.
	 */
	protected int mPrevAdIndex = -1;
	protected int mCurrentAdIndex = -1;
	
	/**
	 * True while a picture request is outstanding. It is written by the load callback and read by
	 * the handler, so ticks that arrive mid-load are dropped instead of starting a second load.
	 */
	private volatile boolean mLoadingBanner;
	
	/**
	 * Child whose impression was last logged, so onDraw logs each display only once.
	 */
	private View mImpressionView;
	
	private static AdGallery mInstance;
	
	/**
	 * Bound to the thread that constructs the view, so ticks move from the Timer thread onto that
	 * looper before any view work.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case MSG_LOADNEXTBANNER:
					// A dropped tick schedules nothing; rotation then resumes from the load
					// callback or from a later attach.
					if (AdGallery.this.getWindowToken() != null && !mLoadingBanner)
						loadNextBanner();
					break;

				default:
					break;
			}
		}
	};
	
	private OnClickListener mOnBannerClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag is the banner index stored when the child was created.
			int adIndex = (Integer) v.getTag();
			String link = mBanners.get(adIndex).url_link();
			if (!TextUtils.isEmpty(link)) {
				AnalyticsUtils.getInstance(AdGallery.this.getContext()).trackEvent(Model.getPid(AdGallery.this.getContext()) + "/Advertising Banner Whatson", "Click", link, 0);
				Util.OpenWebSite.with(mActivity, link)
					.open();
			}
		}
	};
	
	public AdGallery(Fragment fragment, ArrayList<IBanner> ads, long timeInterval) {
		super(fragment.getActivity());
		
		mActivity = fragment.getActivity();
		mFragment = fragment;
		mBanners = ads;
		mTimeInterval = timeInterval;
		mIsLandscape = Util.isLandscape(mActivity);
		mIsTabletDualPane = Util.isTabletDualPane(mActivity);
		
		// With an empty list nothing loads and both indexes stay -1.
		if (ads.size() > 0)
			loadNextBanner();
	}
	
	public AdGallery(Fragment fragment, ArrayList<IBanner> ads, long timeInterval, long animationDuration) {
		this(fragment, ads, timeInterval);
		
		this.animationDuration = animationDuration;
	}

	/**
	 * A cancelled java.util.Timer can't schedule again, so a fresh one replaces it, leaving one
	 * pending tick from this path.
	 */
	protected void scheduleNextBannerLoad() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		
		mTimer = new Timer();
		startTimer();
	}
	
	/**
	 * Only the task is cancelled; mTimer stays usable, so startTimer can schedule on it again.
	 */
	public void pauseTimer() {
		if (mTimerTask != null)
			mTimerTask.cancel();
	}
	
	public void startTimer() {
		TimerTask tt = new TimerTask() {
			
			@Override
			public void run() {
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_LOADNEXTBANNER;
				mHandler.sendMessage(msg);
			}
		};
		mTimerTask = tt;
		if (mTimer == null) {
			mTimer = new Timer();
		}
		// This is a single tick after mTimeInterval ms, not a repeating one; the task only posts
		// to mHandler.
		mTimer.schedule(tt, mTimeInterval);
	}
	
	/**
	 * Load the next image in the sequence, when all the images are already in the gallery,
	 * simply slide to the next image.
	 */
	protected void loadNextBanner() {
		// Example with 3 banners: the first load creates child 0 with no slide. The next ticks add
		// children 1 and 2 with showNext. The following tick wraps the index to 0, and since all 3
		// children exist it only slides back to child 0.
		mPrevAdIndex = mCurrentAdIndex;
		mCurrentAdIndex++;
		if (mCurrentAdIndex >= mBanners.size()) {
			mCurrentAdIndex = 0;
		}
		
		// Every banner already has a child, so the next tick is scheduled and the view slides
		// without loading.
		if (getChildCount() == mBanners.size()) {
			scheduleNextBannerLoad();
			slideToNextBanner();
		}
		else {
			IBanner banner = mBanners.get(mCurrentAdIndex);
			// Set before the request, so handler ticks are skipped until the callback clears it.
			mLoadingBanner = true;
			
			banner.loadPicture(mActivity, mIsLandscape, mIsTabletDualPane, new FileCache.ListenerBitmap() {
				
				@Override
				public void resourceLoaded(final String path, final Bitmap fileDownloaded, boolean fromDownload) {
					// A null bitmap leaves the current banner in place; the same banner is tried
					// again at the next interval.
					if (fileDownloaded != null)
						Util.runOnUiThread(mActivity, new Runnable() {
							
							@Override
							public void run() {
								mLoadingBanner = false;
								// The index was just advanced past the existing children, so this
								// call normally creates and appends the child for it.
								final ImageView imageView = getCurrentBannerImageView();
								
								imageView.setImageBitmap(fileDownloaded);
								slideToNextBanner();
								if (AdGallery.this.getWindowToken() != null)
									scheduleNextBannerLoad();
								
								// Index 0 takes this path only on its first successful load;
								// afterwards it has a child and takes the slide-only branch.
								if (mOnFirstImageDownloadedListener != null && mCurrentAdIndex == 0)
									mOnFirstImageDownloadedListener.run();
							}
						});
					else {
						// Rolls back, so the next loadNextBanner advances onto the same banner
						// again.
						mCurrentAdIndex = mPrevAdIndex;
						mLoadingBanner = false;
						scheduleNextBannerLoad();
					}
				}
			});
		}
	}
	
	public void setOnFirstImageDownloadedListener(Runnable onFirstImageDownloadedListener) {
		mOnFirstImageDownloadedListener = onFirstImageDownloadedListener;
	}
	
	protected void slideToNextBanner() {
		// No slide for the very first banner (prev -1), or when the index didn't change, as with a
		// single banner.
		if (mPrevAdIndex != -1 && mPrevAdIndex != mCurrentAdIndex) {
			if (mPrevAdIndex < mCurrentAdIndex) {
				if (Settings.getBoolean("CONFIG_whatson_banner_sliding", true)) {
					setInAnimation(inFromRightAnimation());
					setOutAnimation(outToLeftAnimation());
				}
				showNext();
			}
			else {
				// A backward step happens only on the wrap from the last banner to 0, so the view
				// jumps to child 0 with a mirrored slide.
				if (Settings.getBoolean("CONFIG_whatson_banner_sliding", true)) {
					setInAnimation(inFromLeftAnimation());
					setOutAnimation(outToRightAnimation());
				}
				setDisplayedChild(0);
			}
		}
	}
	
	protected ImageView getCurrentBannerImageView() {
		// Children are appended in banner order, so an index at or past the child count means this
		// banner has no view yet, and the new view lands at position mCurrentAdIndex.
		if (mCurrentAdIndex >= getChildCount()) {
			ImageView imageView = new ResizableImageView(getContext(), null){
				@Override
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					
					// This fires once per display of the current child.
					if (isShown() && mFragment.getUserVisibleHint() && getCurrentView() == this && mImpressionView != this) {
						mImpressionView = this;
						trackImpression();
					}
				};
			};
			imageView.setBackgroundColor(Theme.getColor(getContext(), R.color.whatson_banner_bg));
			imageView.setOnClickListener(mOnBannerClickListener);
			imageView.setTag(mCurrentAdIndex);
			
			addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return imageView;
		}
		return (ImageView) getChildAt(mCurrentAdIndex);
	}
	
	public void trackImpression() {
		// Logs the banner at the current index, which is the displayed child when called from
		// onDraw.
		IBanner banner = mBanners.get(mCurrentAdIndex);
		AnalyticsUtils.getInstance(AdGallery.this.getContext()).trackEvent(Model.getPid(AdGallery.this.getContext()) + "/Advertising Banner Whatson", "Impression", banner.pictureUrl(), 0);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A single banner has nothing to rotate to, so attaching alone does not start its timer.
		if (mBanners.size() >= 2) {
			scheduleNextBannerLoad();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Stopping the timer prevents new advances from being posted while detached. Messages
		// already queued on mHandler are removed.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mHandler.removeMessages(MSG_LOADNEXTBANNER);
		// Cleared so the first draw after reattaching logs an impression again.
		mImpressionView = null;
		
		// Any exception from ViewFlipper's own detach handling is caught, and stopFlipping runs
		// instead.
		try{
			super.onDetachedFromWindow();
        }catch(Exception e){
            stopFlipping();
        }
	}
	
	
	private Animation inFromRightAnimation() {

		// With RELATIVE_TO_PARENT, 1.0 is one parent width, so the view travels from a full width
		// right of its place to its place. The other three builders mirror this for the remaining
		// directions.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f
				);
		inFromRight.setDuration(animationDuration);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	private Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f
				);
		outtoLeft.setDuration(animationDuration);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	private Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f
				);
		inFromLeft.setDuration(animationDuration);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	private Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f
				);
		outtoRight.setDuration(animationDuration);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}
}
