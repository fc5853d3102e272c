/*
 * Binds sponsor cursor rows into row_sponsors. Column 1 is the title, column 2 the image passed to
 * ImageUtil, and column 3 an optional link that opens in the browser when the thumbnail is tapped.
 * The header stored by setDefaultHeader is handed to displayDefaultHeader on every bind.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;

public class SponsorAdapter extends RowAdapter {
	private String mDefaultHeader;
	
	public SponsorAdapter(Context context) {
		// Starts with no cursor and no item click listener.
		super(context, null, null);
	}
	
	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_sponsors;
	}
		
	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		
		displayDefaultHeader(context, view, cursor, mDefaultHeader);
		
		TextView titletv = (TextView) view.findViewById(R.id.title);
		titletv.setText(cursor.getString(1));
		
		ImageView iv = (ImageView) view.findViewById(R.id.thumbnail);
		ImageUtil.populateImageView(context, iv, cursor.getString(2));
		
		final String url = cursor.getString(3);
		if(!TextUtils.isEmpty(url)) {
			iv.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					Util.browser_intent(context, url, context.getString(R.string.sponsors) + "...");
				}
				
			});
		} else {
			// Clearing the listener matters if this row view is reused. A view that last showed a
			// sponsor with a link would otherwise still open that link.
			iv.setOnClickListener(null);
		}
	}
	
	public void setDefaultHeader(String defaultHeader) {
		mDefaultHeader = defaultHeader;
	}
}
