/*
 * Binds attendee category rows into a one-line layout with the category name and a thumbnail. The
 * cursor columns are serial, name and picture URL.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.ViewUtil;

/**
 * Adapter for attendee categories
 *
 */
public class AttendeeCategoryAdapter extends RowAdapter {
	
	public AttendeeCategoryAdapter(Context context, View.OnClickListener itemClickListener) {
		super(context, null, itemClickListener);
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_1line;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
				
		// The serial is set as the row tag through setViewTag, so the click listener passed to the
		// constructor can identify the row.
		long serial = cursor.getLong(0);
		String name = cursor.getString(1);
		String picture_url = cursor.getString(2);	
		

		// set row view tag
		setViewTag(view, serial);
		
		// set basic display
		populateTextView((TextView) view.findViewById(R.id.title), name);
		

		ImageView thumbnailIV = (ImageView) view.findViewById(R.id.thumbnail);
		populateVisibleView(thumbnailIV, true);
		
		// The attendee placeholder is passed to populateImageView as the fallback image for this
		// row.
		Drawable drawableDefault = ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.ATTENDEE);		
		populateImageView(context, thumbnailIV, picture_url, drawableDefault);		
		
	}

}
