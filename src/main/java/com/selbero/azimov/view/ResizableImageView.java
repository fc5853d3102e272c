package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that fills its width and takes the height given by a fixed ratio, or else by the
 * drawable's own aspect ratio.
 */
public class ResizableImageView extends ImageView {

	/**
	 * Width divided by height; 0 when no fixed ratio is set.
	 */
	private float mFixedRatio = 0;

	public ResizableImageView(Context context) {
		super(context);
	}

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Takes a "width:height" string such as "16:9". Any other form clears the fixed ratio.
	 */
	public void setFixedRatioFromString(String ratio) {
		mFixedRatio = 0;
		if (ratio != null && ratio.matches("\\d+:\\d+")) {
			String[] wh = ratio.split(":");
			int height = Integer.parseInt(wh[1]);
			if (height > 0) {
				mFixedRatio = ((float) Integer.parseInt(wh[0])) / height;
			}
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		Drawable d = getDrawable();
		if (mFixedRatio > 0) {
			setMeasuredDimension(width, Math.round(width / mFixedRatio));
		} else if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			setMeasuredDimension(width, Math.round((float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth()));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
