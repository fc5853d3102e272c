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
	private boolean mRowsChanged;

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
		// pages are rebuilt after a cursor swap that changed the rows (column 0)
		return mRowsChanged ? POSITION_NONE : POSITION_UNCHANGED;
	}

	/**
	 * Sets the new cursor and returns the old one, which is not closed.
	 */
	public Cursor swapCursor(Cursor newCursor) {
		if (newCursor == mCursor) {
			return null;
		}
		Cursor oldCursor = mCursor;
		mRowsChanged = !sameRows(oldCursor, newCursor);
		mCursor = newCursor;
		notifyDataSetChanged();
		return oldCursor;
	}

	private static boolean sameRows(Cursor a, Cursor b) {
		if (a == null || b == null || a.isClosed() || a.getCount() != b.getCount()) {
			return false;
		}
		for (int i = 0; i < a.getCount(); i++) {
			a.moveToPosition(i);
			b.moveToPosition(i);
			if (a.getLong(0) != b.getLong(0)) {
				return false;
			}
		}
		return true;
	}
}
