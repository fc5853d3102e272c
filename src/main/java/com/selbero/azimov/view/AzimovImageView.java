package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selbero.azimov.util.Logger;

public class AzimovImageView extends ImageView {

	private int mRequestId;

	public AzimovImageView(Context context) {
		super(context);
	}

	public AzimovImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AzimovImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The resource may take a while to load so we run this on 
	 * a separate thread and notify the UI thread of completion
	 */
	@Override
	public void setImageResource(final int resId) {
		// The handler binds to the calling thread, which needs a Looper. Decoding runs on a new
		// thread and the result is posted back to the calling thread.
		final Handler handler = new Handler();
		final int requestId = ++mRequestId;
		new Thread(new Runnable() {
			public void run() {
				try {
					final Drawable d = getResources().getDrawable(resId);
					handler.post(new Runnable() {
						public void run() {
							if (requestId == mRequestId) {
								setImageDrawable(d);
							}
						}
					});
				} catch (OutOfMemoryError e) {
					// On OutOfMemoryError the current image is left unchanged. When several calls
					// overlap, only the most recently requested image is set.
					System.gc();
					Logger.e(getClass().getSimpleName(), "", e);
				}
			}
		}).start();
	}
}
