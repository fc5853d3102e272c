/*
 * Builds spinner rows, each pairing a label from the names array with an icon whose drawable is
 * looked up by name from a parallel icons array. The closed spinner view (getView) colours the
 * label and the icon with the action-bar text colour. It shows a fixed title icon instead when the
 * logo flag is set, and leaves the icon unset after showIconInDropDownViewOnly() is called.
 * Drop-down rows always show the per-position icon untinted, with the drop-down text colour. Both
 * views inflate a new row on every call and never reuse convertView.
 */
package com.selbero.azimov.adapter;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Reflect;

public class SpinnerAdapterWithIcons extends ArrayAdapter<String>{
	// CONFIG: spinner should show icon in drop down view only
	private boolean showIconInDropDownViewOnly = false;
	
	/**
	 * Read at the same position as the names given to the superclass, so it must be at least as
	 * long as that array.
	 */
	private String[] mListIcons;
	private Activity mActivity;
	/**
	 * Set only by the five-argument constructor and false otherwise. When true, the closed view
	 * ignores mListIcons entirely.
	 */
	private boolean bShowLogo;
 
	public SpinnerAdapterWithIcons(Activity activity,int textViewResourceId,String[] listNames,String[] listIcons) {
		super(activity.getBaseContext(), R.layout.row_spinner_with_icon,textViewResourceId,listNames);
		mActivity = activity;
		mListIcons = listIcons;
	}
	
	public SpinnerAdapterWithIcons(Activity activity,int textViewResourceId,String[] listNames,String[] listIcons, boolean showLogo) {
		this(activity, textViewResourceId, listNames, listIcons);
		bShowLogo = showLogo;
	}
	
	
	 
	/**
	 * Affects only getView, and nothing here sets the flag back to false. Call it before the
	 * spinner draws, or the rows already shown keep their icons.
	 */
	public void showIconInDropDownViewOnly() {
		showIconInDropDownViewOnly = true;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = mActivity.getLayoutInflater().inflate(R.layout.row_spinner_with_icon, parent, false);
		
		// The same colour tints both the icon and the label in the closed view.
		int color = mActivity.getResources().getColor(R.color.actionbar_textColor);
		
		if(!showIconInDropDownViewOnly) {
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			if(bShowLogo) {
				icon.setImageResource(R.drawable.title_icon);
			}
			else {
				int iconResourceId = Reflect.getResourceId(mActivity,"drawable", mListIcons[position]);
				icon.setImageResource(iconResourceId);
				// MULTIPLY scales each icon pixel by the text colour, so the icon matches the
				// label; the logo branch is left untinted.
				icon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
			}
		}
		TextView label = (TextView) row.findViewById(R.id.label);
		label.setText(getItem(position));
		label.setTextColor(color);

		return row;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		
		View row = mActivity.getLayoutInflater().inflate(R.layout.row_spinner_with_icon_dropdown, parent, false);
		
		ImageView icon = (ImageView) row.findViewById(R.id.icon);
				
		int iconResourceId = Reflect.getResourceId(mActivity,"drawable", mListIcons[position]);
		icon.setImageResource(iconResourceId);
		
		TextView label = (TextView) row.findViewById(R.id.label);
		label.setText(getItem(position));
		label.setTextColor(mActivity.getResources().getColor(R.color.spinner_dropdown_textColor));
		
		return row;
	}
	
}
