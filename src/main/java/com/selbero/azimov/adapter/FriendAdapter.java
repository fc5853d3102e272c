/*
 * Binds friend rows from a cursor into the two-line rounded-thumbnail layout. Each row becomes a
 * ShareMySchedule.Friend stored as the view's tag. The name fills the title, the subtitle and
 * favorite views are hidden, and the thumbnail URL is loaded with the attendee placeholder. The
 * adapter is created with a null cursor.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.ViewUtil;

/**
 * Lists social network friends with name and picture. Each row's tag is its
 * ShareMySchedule.Friend, for the click listener.
 */
public class FriendAdapter extends RowAdapter {

	public FriendAdapter(Context context, View.OnClickListener onItemClickListener) {
		super(context, null, onItemClickListener);
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_2lines_rounded_thumb;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		// Columns: 0 social network id, 1 name, 2 thumbnail URL, 3 picture URL.
		ShareMySchedule.Friend friend = new ShareMySchedule.Friend(cursor.getString(0), cursor.getString(1),
				cursor.getString(2), cursor.getString(3));

		// The tag is set on every bind, so a recycled row view always carries the friend of the
		// row it now shows.
		setViewTag(view, friend);

		populateTextView((TextView) view.findViewById(R.id.title), friend.name);
		populateVisibleView(view.findViewById(R.id.subtitle), false);
		populateVisibleView(view.findViewById(R.id.favorite), false);

		ImageView thumbnailIV = (ImageView) view.findViewById(R.id.thumbnail);
		populateVisibleView(thumbnailIV, true);
		populateImageView(context, thumbnailIV, friend.thumbnailUrl,
				ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.ATTENDEE));
	}
}
