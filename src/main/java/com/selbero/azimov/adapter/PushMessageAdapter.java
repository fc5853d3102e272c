/*
 * Shows push messages as two-line rows: the message text, the receive time as a relative date
 * string, and a read or unread mail icon taken from the state column. Column positions are
 * resolved once in the constructor from the cursor passed there, so every cursor bound later must
 * have the same column layout. Each row view's tag holds the message id as an Integer.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.util.DateUtil;

public class PushMessageAdapter extends RowAdapter {
	
	Context mContext;
	LayoutInflater mInflater;
	int mDateColIndex;
	int mTextColIndex;
	int mStateColIndex;
	int mMessageIdColIndex;

	public PushMessageAdapter(Context context, Cursor c) {
		// The cursor must not be null, because its column indexes are read right away. A missing
		// column name yields -1.
		super(context, c, null);
		
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mMessageIdColIndex = c.getColumnIndex("messageId");
		mTextColIndex = c.getColumnIndex("message");
		mDateColIndex = c.getColumnIndex("date_received");
		mStateColIndex = c.getColumnIndex("state");		
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_2lines;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		view.setTag(cursor.getInt(mMessageIdColIndex));
		
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(cursor.getString(mTextColIndex));
		
		TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
		// The receive time is parsed from ISO text. The string counts in minutes and switches to
		// an absolute date for times more than a week old, with FORMAT_SHOW_TIME adding the time
		// of day.
		subtitle.setText(DateUtils.getRelativeDateTimeString(context, DateUtil.datetime_from_iso(cursor.getString(mDateColIndex)).getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_SHOW_TIME));
		subtitle.setVisibility(View.VISIBLE);
		
		ImageView thumb = (ImageView) view.findViewById(R.id.thumbnail);
		// set read icon if push message was read
		int state = cursor.getInt(mStateColIndex);
		// The state column holds enum ordinals, so a message reads as read only when it equals
		// READ's ordinal; any other value shows the unread icon.
		if (state == PersistentStorage.PushMessageState.READ.ordinal()) {
			thumb.setImageResource(R.drawable.ic_mail_read);
		} else {
			thumb.setImageResource(R.drawable.ic_mail_unread);
		}
		thumb.setVisibility(View.VISIBLE);
	}
}
