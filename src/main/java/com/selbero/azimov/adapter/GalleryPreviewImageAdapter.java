/*
 * Shows gallery thumbnails for a list of RSS items. getView inflates or reuses a thumbnail cell
 * and takes the image URL from the item's thumbnail_url tag. When that tag is missing, it builds
 * the URL from the item's id tag. A new ViewHolderListener is made on each call to fetch the
 * bitmap and display it in the cell's ImageView.
 */
package com.selbero.azimov.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selbero.azimov.GalleryImage_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.ViewHolderListener;
import com.selbero.azimov.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

import org.raltanix.rss.RSSItem;

/**
 * Adapter for gallery thumbnails
 * 
 */
public class GalleryPreviewImageAdapter extends BaseAdapter {

	private ArrayList<RSSItem> mItems;
	private LayoutInflater mInflater;
	private Activity mActivity;

	public GalleryPreviewImageAdapter(Activity activity, List<RSSItem> items) {
		super();
		// Copies the list, so later changes to the caller's list do not change what the adapter
		// shows.
		mItems = new ArrayList<RSSItem>(items);
		mActivity = activity;
		mInflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		// There is no bounds check; position must lie in the range from 0 up to getCount() minus
		// 1.
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Recycled cells are reused; only a null convertView causes a new inflation.
		if (view == null)
			view = mInflater.inflate(R.layout.gallery_preview_thumb, parent,
					false);

		final RSSItem item = (RSSItem) getItem(position);
		ImageView img = (ImageView) view.findViewById(R.id.thumbImage);
		String thumbUrl = item.getCustomTag("thumbnail_url");

		// Items without a thumbnail_url tag fall back to a URL built from their id; false is
		// passed as the third argument.
		if (thumbUrl == null) {
			String imageId = item.getCustomTag("id");
			thumbUrl = GalleryImage_Activity.buildGalleryImageUrl(mActivity,
					imageId, false);

		}
        // The holder is not stored on the view. A new one is created on every getView call.
        ViewHolderListener viewHolder = new ViewHolderListener(mActivity);
        viewHolder.imageView = img;
        // The holder is handed to the loader with the URL, and the bitmap that comes back is
        // stored on it before displayImage shows it.
        viewHolder.bitmap = ImageUtil.getBitmapFromUrl(thumbUrl, viewHolder);
        viewHolder.displayImage();

		return view;
	}
}
