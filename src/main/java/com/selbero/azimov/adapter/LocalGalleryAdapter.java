/*
 * Supplies gallery pages, each decoding one picture from the app's assets. getView reuses or
 * creates a full-size ImageView scaled to fit, opens the asset at that position and sets the
 * decoded drawable. Items are the asset paths and ids are the positions; a null path array gives
 * zero pages.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.selbero.azimov.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Full screen gallery pages, one per picture of the app's assets.
 */
public class LocalGalleryAdapter extends BaseAdapter {

	private final Context mContext;
	private final String[] mAssetPaths;

	/**
	 * @param assetPaths paths inside the assets, e.g. "gallery/a.jpg"; null for no picture
	 */
	public LocalGalleryAdapter(Context context, String[] assetPaths) {
		mContext = context;
		mAssetPaths = assetPaths;
	}

	@Override
	public int getCount() {
		return mAssetPaths == null ? 0 : mAssetPaths.length;
	}

	@Override
	public Object getItem(int position) {
		return mAssetPaths[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		// A new view is configured once; a recycled one keeps its scale type and layout params.
		if (imageView == null) {
			imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		try {
			InputStream is = mContext.getAssets().open(mAssetPaths[position]);
			imageView.setImageDrawable(Drawable.createFromStream(is, mAssetPaths[position]));
			is.close();
		} catch (IOException e) {
			Logger.e("LocalGalleryAdapter", e);
			imageView.setImageDrawable(null);
		}
		return imageView;
	}
}
