/*
 * Lists map regions as checkable rows showing the name, an optional subtitle, and a checkmark on
 * the row whose serial equals MapRegion.getCurrentMapRegionSerial. Each bind gives the row its own
 * click listener. That listener sends the chosen serial in a local broadcast with the map refresh
 * action and then passes the click on to the listener given to the constructor.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.MapRegion;

public class MapRegionAdapter extends RowAdapter {

	public MapRegionAdapter(Context context, Cursor c, View.OnClickListener onItemClickListener) {
		super(context, c, onItemClickListener);
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_1or2lines_checkable;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		
		// The position of each column comes by name from PROJECTION_MAP_REGION_LIST, so the cursor
		// must use that projection.
		long serial = cursor.getLong(MapRegion.PROJECTION_MAP_REGION_LIST.index("_id"));
		
		// hide the thumbnail
		view.findViewById(R.id.thumbnail).setVisibility(View.GONE);
		
		// title
		String name = cursor.getString(MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.name"));
		TextView titleTV = (TextView) view.findViewById(R.id.title);
		titleTV.setText(name);

		// subtitle
		String subtitle = cursor.getString(MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.subtitle"));
		TextView subtitleTV = (TextView) view.findViewById(R.id.subtitle);
		// Visibility is set in both branches so that a reused row view does not keep the previous
		// row's subtitle state. Null or empty subtitles hide the view.
		if (!TextUtils.isEmpty(subtitle)) {
			subtitleTV.setText(subtitle);
			subtitleTV.setVisibility(View.VISIBLE);
		} else {
			subtitleTV.setVisibility(View.GONE);
		}

		// checkmark
		ImageButton checkmarkImageButton = (ImageButton) view.findViewById(R.id.checkmark);
		// The current region is read again on every bind, so rebinding after a change moves the
		// checkmark.
		if (serial == MapRegion.getCurrentMapRegionSerial(context)) {
			checkmarkImageButton.setVisibility(View.VISIBLE);
			checkmarkImageButton.setImageResource(R.drawable.checkmark_regular);
		} else {
			checkmarkImageButton.setVisibility(View.GONE);
		}
		
		// configure rows
		view.setOnClickListener(getOnItemClickListener(context, serial));
	}
	
	private View.OnClickListener getOnItemClickListener(final Context context, final long serial) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// notify the changed region
				Intent refreshData = new Intent("com.selbero.azimov.fragments.MapExtended_F.REFRESH_DATA_INTENT");
				refreshData.putExtra("EXTRA_MAP_REGION_SERIAL", serial);
				LocalBroadcastManager.getInstance(context).sendBroadcast(refreshData);

				// The broadcast is sent before the listener held by the base class runs.
				mItemClickListener.onClick(v);
			}
		};
	}
}
