package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.model.Database;

import java.util.ArrayList;

/**
 * An adapter that shows an arbitrary number of Views,
 * added via addLayoutView().
 * <p>
 * Implementation detail: an internal phantom cursor is 
 * toggled to toggle the "should-show-views-or-not".
 */
public class ViewAdapter extends RowAdapter {
	
	/**
	 * List position n shows the view stored at index n.
	 */
	private ArrayList<View> mLayoutViews = new ArrayList<View>();
	
	public ViewAdapter(Context context) {
		// invisible by default
		super(context, getHideShowQuery(context, false), null);
	}

	@Override
	protected int getLayoutResId(Cursor c) {
		// No layout is inflated; getView hands back the stored views.
		return 0;
	}
	
	/**
	 * Adds a already configured layout view to the bottom of the list.
	 * by default at the end of the call, the adapter is made visible.
	 * @param layoutView, can be null
	 */
	public void addLayoutView(View layoutView) {
		addLayoutView(layoutView, true);
	}
	
	
	/**
	 * Adds a already configured layout view to the bottom of the list.
	 * @param layoutView, can be null
	 * @param showAdapterAfterAdd, if true, the adapter is made visible after the layout view is added.
	 */
	public void addLayoutView(View layoutView, boolean showAdapterAfterAdd) {
		if(layoutView != null) {
			mLayoutViews.add(layoutView);
			// Null views are ignored and never make the adapter visible.
			if(showAdapterAfterAdd) showAdapter();
		}
		
	}
	
	public void removeAllView() {
		mLayoutViews.clear();
	}
	
	public View getFirstLayoutView() {
		return getLayoutView(0);
	}
	
	
	
	/**
	 * Gets a particular layout view.
	 */
	public View getLayoutView(int position) {
		return mLayoutViews.get(position);
	}
	
	/**
	 * Replace the layout view and refresh.
	 */
	public void replaceLayoutView(int position, View newView) {
		mLayoutViews.set(position, newView);
		notifyDataSetChanged();
	}
	
	public void showAdapter() {
		// changeCursor notifies observers, so the list refreshes with the new row count, and
		// closes the old cursor.
		changeCursor(getHideShowQuery(this.mContext, true));
	}
	
	public void hideAdapter() {
		changeCursor(getHideShowQuery(this.mContext, false));
	}
	
	/*
	 * builds a toggleable "phantom" cursor
	 * showOrNot: whether query returns 1 or 0 rows.
	 */
	private static Cursor getHideShowQuery(Context context, boolean showOrNot) {
		// "SELECT 1 AS _id WHERE 1" yields one row and "WHERE 0" yields none. Only whether a row
		// exists matters.
		return Database.getDB(context).query("SELECT 1 AS " +
				BaseColumns._ID +
				" WHERE " +
				(showOrNot ? "1" : "0" ));
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Always returns the stored view and ignores convertView.
		return mLayoutViews.get(position);
		
	}
	
	@Override
	public int getCount() {
		//return 0 if empty
		return (super.getCount() > 0? mLayoutViews.size() : 0);
	}
	
	/**
	 * Get the number of View we have saved.
	 * @return The number of saved views.
	 */
	public int getCountViews(){
		return mLayoutViews.size();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
	}
	
}
