/*
 * Shows three thumbnails side by side and keeps replacing them with photos from a provider class
 * that is found by name at runtime. Each slot asks the provider for a URL and loads the bitmap
 * through ImageUtil. The bitmap then goes in a message to mHandler, which fades it in and stores
 * the provider's position as the view's tag, so a tap opens that item's detail view. A repeating
 * task refreshes one slot every few seconds in turn; onResume starts it and onPause stops it.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.GalleryHeaderThumbsListener;
import com.selbero.azimov.interfaces.GalleryHeaderThumbsProvider;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GalleryThumbsView extends RelativeLayout {

	private static final int MSG_UPDATE_THUMB = 0;
	private static String TAG = "HeaderThumbs";
	private static int FADE_DURATION = 1000;
	private static int TOTAL_THUMBS = 3;
	private static int CHANGE_INTERVAL = 3;  // seconds.

	/**
	 * The array's runtime type is AzimovImageView[], so every view stored in it, including those
	 * found in the inflated layout, must be an AzimovImageView or the store throws
	 * ArrayStoreException.
	 */
	private ImageView[] mImageViews = new AzimovImageView[TOTAL_THUMBS];
	private GalleryHeaderThumbsProvider mImageProvider;
	/**
	 * Held weakly so the cached view does not keep itself or its context from being collected;
	 * getInstance builds a new one once this is cleared.
	 */
	private static WeakReference<GalleryThumbsView> mInstance = null;
	private Runnable mUpdateTask;
	/**
	 * Slot the next scheduled refresh replaces; it cycles 0, 1, 2, 0.
	 */
	private int mIndex;

	/**
	 * Returns one view shared by callers passing the same context. The index and class name are used
	 * only when a view is created; later calls with that context get the same view back.
	 */
	public synchronized static GalleryThumbsView getInstance(Context context, int parentActivityIndex,
		String className) {
		GalleryThumbsView instance = mInstance != null ? mInstance.get() : null;
		if (instance == null || instance.getContext() != context) {
			instance = new GalleryThumbsView(context, className, parentActivityIndex);
			mInstance = new WeakReference<GalleryThumbsView>(instance);
		}
		return instance;
	}

	private GalleryThumbsView(Context context, String className, final int parentActivityIndex) {
		super(context);
		Class provider = Util.getClassFromString(className);

		if (provider != null) {

			try {
				Class[] partypes = new Class[] { Context.class };
				Method m;
				// The provider class must declare a public getInstance(Context), which is invoked
				// as a static method with this view's context. Any failure here returns before
				// inflation, leaving the view empty, the provider null and mUpdateTask null, so
				// onResume then schedules nothing.
				m = provider.getMethod("getInstance", partypes);

				mImageProvider = (GalleryHeaderThumbsProvider) m.invoke(provider, context);

			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				return;
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				return;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return;
			}

		} else {
			Log.e("GalleryThumbsView", "Class not found: " + className);
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(context);
		View thumbs = inflater.inflate(R.layout.gallery_thumbs, null, false);
		mImageViews[0] = (ImageView) thumbs.findViewById(R.id.gallery_thumb_left);
		mImageViews[1] = (ImageView) thumbs.findViewById(R.id.gallery_thumb_center);
		mImageViews[2] = (ImageView) thumbs.findViewById(R.id.gallery_thumb_right);
		LayoutParams relativeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(thumbs, relativeParams);

		for (int i = 0; i < TOTAL_THUMBS; i++) {
			mImageViews[i].setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The tag is the provider position set by mHandler; until the first photo
					// arrives a slot has no tag and taps on it are ignored.
					if (v.getTag() != null && v.getTag() instanceof Integer) {
						mImageProvider.launchDetailView((Integer) v.getTag(), parentActivityIndex);
					}

				}
			});
			// Each slot is filled once at construction; later refreshes come from mUpdateTask.
			updatePhoto(i);
		}
		// Runs on mHandler: it refreshes slot mIndex, advances the index and wraps after the last
		// slot, then reposts itself CHANGE_INTERVAL * 1000 = 3000 ms later.
		mUpdateTask = new Runnable() {

			public void run() {
				updatePhoto(mIndex);
				mIndex++;
				if (mIndex >= TOTAL_THUMBS) {
					mIndex = 0;
				}
				// Removing first keeps at most one pending run, even if onResume already posted
				// one.
				mHandler.removeCallbacks(mUpdateTask);
				mHandler.postDelayed(mUpdateTask, CHANGE_INTERVAL * 1000);
			}
		};

	}

	/**
	 * Carries the slot index, the provider's position and the bitmap from the loader callbacks to
	 * mHandler.
	 */
	private class ThumbUpdater {
		int index;
		int position;
		Bitmap thumb;
		public ThumbUpdater(int i, int p, Bitmap bp) {
			index = i;
			position = p;
			thumb = bp;
		}
	}

	private void updatePhoto(final int index) {

		mImageProvider.getNextPhotoUrl(new GalleryHeaderThumbsListener() {

			public void onPhotoUrl(final String url, final int position) {
				// An empty or null URL leaves the slot unchanged.
				if (!TextUtils.isEmpty(url)) {
					// A non-null result is posted at once; separately, when resourceLoaded fires,
					// the bitmap is read again without a listener and that one is posted too.
					Bitmap thumb = ImageUtil.getBitmapFromUrl(url, new FileCache.Listener() {

						public void resourceLoaded(String uri, File fileDownloaded, String errorMsg,
							boolean newThread) {

							// Going through mHandler moves the view update onto the thread of
							// mHandler's looper, whichever thread calls resourceLoaded.
							Message msg = mHandler.obtainMessage();
							msg.what = MSG_UPDATE_THUMB;
							msg.obj = new ThumbUpdater(index, position, ImageUtil.getBitmapFromUrl(url, null));
							mHandler.sendMessage(msg);
						}
					});

					if (thumb != null) {
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_UPDATE_THUMB;
						msg.obj = new ThumbUpdater(index, position, thumb);
						mHandler.sendMessage(msg);
					}
				}
			}
		});
	}

	private void addAnimation(ImageView imageView) {

		// Fades from 30% to full opacity over FADE_DURATION (1000 ms); fill-after keeps the final
		// opacity once the animation ends.
		AlphaAnimation fadeIn = new AlphaAnimation(0.3f, 1.0f);
		fadeIn.setDuration(FADE_DURATION);
		fadeIn.setFillAfter(true);
		imageView.startAnimation(fadeIn);
	}

	/**
	 * Created by a field initializer, so it exists before the constructor body calls updatePhoto;
	 * the no-argument Handler binds to the looper of the thread that constructs the view.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_UPDATE_THUMB: {

					ThumbUpdater tUpdater = (ThumbUpdater) msg.obj;
					addAnimation(mImageViews[tUpdater.index]);
					// This tag is the value the click listener passes to launchDetailView.
					mImageViews[tUpdater.index].setTag(tUpdater.position);
					mImageViews[tUpdater.index].setImageBitmap(tUpdater.thumb);
					break;
				}
				default:
					break;
			}
		}
	};

	/**
	 * Restarts the rotation with a full 3000 ms delay; calling this twice still leaves only one
	 * pending run.
	 */
	public void onResume() {
		if (mUpdateTask != null) {
			mHandler.removeCallbacks(mUpdateTask);
			mHandler.postDelayed(mUpdateTask, CHANGE_INTERVAL * 1000);
		}

	}

	/**
	 * Stops further scheduled refreshes; photo messages already requested can still arrive and
	 * update slots.
	 */
	public void onPause() {
		mHandler.removeCallbacks(mUpdateTask);
	}

}
