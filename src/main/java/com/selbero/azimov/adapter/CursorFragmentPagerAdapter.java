package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pager adapter with one fragment page per cursor row. Subclasses build the page for the row the
 * cursor is moved to.
 */
public abstract class CursorFragmentPagerAdapter extends FragmentStatePagerAdapter {

	protected final Context mContext;
	protected Cursor mCursor;

	public CursorFragmentPagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
		super(fm);
		mContext = context;
		mCursor = cursor;
	}

	/**
	 * @param cursor moved to the page's row
	 */
	public abstract Fragment getItem(Context context, Cursor cursor);

	@Override
	public Fragment getItem(int position) {
		mCursor.moveToPosition(position);
		return getItem(mContext, mCursor);
	}

	@Override
	public int getCount() {
		return mCursor == null ? 0 : mCursor.getCount();
	}

	@Override
	public int getItemPosition(Object object) {
		// pages are rebuilt after a cursor swap
		return POSITION_NONE;
	}

	/**
	 * Sets the new cursor and returns the old one, which is not closed.
	 */
	public Cursor swapCursor(Cursor newCursor) {
		if (newCursor == mCursor) {
			return null;
		}
		Cursor oldCursor = mCursor;
		mCursor = newCursor;
		notifyDataSetChanged();
		return oldCursor;
	}
}
