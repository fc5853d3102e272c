/*
 * Lists the groups of one data-extension section, each with its item count, under a header showing
 * the section name in upper case. No adapter-wide click listener is given. Instead each bind sets
 * a listener on the row that opens DataExtensionList_Activity with the section and the group name
 * as extras.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.DataExtensionList_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.util.ViewUtil;

public class DataExtensionCategoryAdapter extends RowAdapter {

	// section
	private final String mSection;

	public DataExtensionCategoryAdapter(Context context, Cursor cursor,
			String section) {
		super(context, cursor, null);

		// section
		mSection = section;
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_1line;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		ImageView thumbnail_iv = (ImageView) view.findViewById(R.id.thumbnail);
		thumbnail_iv.setVisibility(View.VISIBLE);
		thumbnail_iv.setImageDrawable(ViewUtil.getPlaceholderDrawable(context,
				ViewUtil.PLACEHOLDER_TYPE.GENERIC));

		// section header
		super.displayDefaultHeader(context, view, cursor,
				mSection.toUpperCase());
		
		// group name
		TextView groupNameTV = (TextView) view.findViewById(R.id.title);
		// Column 0 is the group name and column 1 its count. It is final so the click listener
		// below can capture it.
		final String categoryName = cursor.getString(0);
		// For example, a group "Posters" with 12 items shows "Posters (12)".
		groupNameTV.setText(categoryName + " (" + cursor.getInt(1) + ")");

		// on click
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// The receiving activity reads these two extra keys to know which section and
				// group to list.
				Intent i = new Intent(context, DataExtensionList_Activity.class);
				i.putExtra("key_section", mSection);
				i.putExtra("key_group", categoryName);
				context.startActivity(i);
				
			}
			
		});
		
	}

}
